/*
 * Lets the user create or edit a face-recognition profile, which is a name plus photos stored
 * through FacesManager, with one photo marked primary and shown in the header. The fragment
 * arguments pick the mode: a JSON profile opens an existing identity, and a new name starts an
 * empty profile that opens the photo-source picker once the read-permission step has settled.
 * Photos from the camera or the document picker come back through onActivityResult, are rotated
 * and scaled into one pending model, and are then handed to saveProfileAndPhoto. That method
 * creates the identity, renames it and uploads, or only uploads. Success calls refreshIdentity,
 * which replaces the model and rebuilds the grid, downloading any bitmaps not yet cached.
 * mIdentModel being null means no identity exists yet, and showWaitProgressBar locks the controls
 * while a request is in flight.
 */
package com.elmevel.tendsecure.fragment.FaceRecognitionUI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renriza.mobilesdk.FaceIdentity;
import com.renriza.mobilesdk.FacesManager;
import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;
import com.elmevel.tendsecure.adapter.FacePhotosAdapter;
import com.elmevel.tendsecure.fragment.Tutorials.TutorialFragment;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.model.FaceIdentityModel;
import com.elmevel.tendsecure.model.FacePhotoModel;
import com.elmevel.tendsecure.model.TendFontType;
import com.elmevel.tendsecure.util.CameraOrientationHelper;
import com.elmevel.tendsecure.util.Constants;
import com.elmevel.tendsecure.util.GsonUtils;
import com.elmevel.tendsecure.util.PermissionManager;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ManagePhotosFragment extends Fragment implements FragmentOnBackPressedListener {

    private static final String TAG = ManagePhotosFragment.class.getCanonicalName();
    /**
     * Image id of the add-photo cell that refreshPhotoGrid always appends last; the grid click
     * handler compares ids against it to tell this cell from real photos.
     */
    private static final String CAMERA_ICON_ID = "-99";
    /**
     * The three activity request codes are consecutive (4097, 4098, 4099), and onActivityResult
     * switches on them to choose how to read the returned image.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 4097;
    private static final int REQUEST_IMAGE_CHOOSE_FROM_GALLERY = REQUEST_IMAGE_CAPTURE + 1;
    private static final int REQUEST_IMAGE_CHOOSE_FROM_GALLERY_KIKAT = REQUEST_IMAGE_CHOOSE_FROM_GALLERY + 1;
    private static final String EXTENSION_JPG = ".jpg";
    public static final String PROFILE_JSON = "profileJson";
    public static final String NEW_PROFILE_NAME = "newProfileName";
    /**
     * Upper bound on grid columns; refreshPhotoGrid uses the item count as the span count, capped
     * at this value.
     */
    private static final int MAX_SPAN_COUNT = 6;
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    /**
     * This is the request code that onRequestPermissionsResult matches for the storage permission
     * asked for in onCreateView.
     */
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = PERMISSION_REQUEST_CAMERA + 1;
    private static final String[] PERMISSIONS_READ_EXTERNAL_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private GridLayoutManager mGridLayoutManager;
    private FacePhotosAdapter mFacePhotosAdapter;
    /**
     * The adapter is given this same list instance, so refreshPhotoGrid clears and refills it in
     * place rather than replacing it.
     */
    private List<FacePhotoModel> mGridList;
    /**
     * Cache of photo models keyed by image id that survives grid rebuilds, so a bitmap downloaded
     * once is reused and loadRemotePhotos only fetches entries whose bitmap is still null.
     */
    private Map<String, FacePhotoModel> mSavedPhotoMap;

    private EditText mProfileNameEditTxt;
    private TextView mAddProfiePicText;
    private View mSetupNotificationsBtn;
    private View mProgressDialog;
    /**
     * Last state applied by showWaitProgressBar; a repeated call with the same value returns
     * before toggling the overlay and controls again.
     */
    private boolean isShowing;
    private TextView mProgressTextView;
    private TextView mValidationTxt;
    private TextView titleView;
    private TextView mRightIconView;
    /**
     * Null until an identity exists on the server; several click handlers and saveProfileAndPhoto
     * branch on this to decide between creating and updating.
     */
    private FaceIdentityModel mIdentModel;
    /**
     * At most one photo waiting to be uploaded; it is cleared right before its upload starts.
     */
    private FacePhotoModel mUnsavePhotoModel;
    private AlertDialog mConfirmPhotoDlg;
    /**
     * Controls whether selectImage offers the gallery option.
     */
    private boolean hasReadExternalStoragePermission = false;
    private ImageView mFaceImage;
    private ImageView mConfirmImageView;
    private AlertDialog mChangeListDlg;
    private String deviceId;
    /**
     * Target file the camera app writes into; takePhoto sets it and the REQUEST_IMAGE_CAPTURE
     * branch of onActivityResult reads it back.
     */
    private File mNewImageFile;
    /**
     * Decides whether the picker opens on entry and whether the tutorial or the created toast
     * follows a successful refresh.
     */
    private boolean isNewProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            deviceId = arguments.getString("deviceId", null);
        }

        View view = inflater.inflate(R.layout.fragment_face_recognition_manage_photos, container, false);
        initViews(view);
        initConfirmPhotoDialog(inflater, container);
        // The first rebuild runs with no model, so the grid holds only the add-photo cell even
        // when no profile argument is given.
        refreshPhotoGrid();

        if (arguments != null) {
            String profileJson = arguments.getString(PROFILE_JSON, null);
            String newProfileName = arguments.getString(NEW_PROFILE_NAME, null);
            if (profileJson != null) {
                mIdentModel = GsonUtils.getGson().fromJson(profileJson, FaceIdentityModel.class);
                mProfileNameEditTxt.setText(mIdentModel.getLabel());
                // Rebuilt again now that the model is set; this places the primary photo in the
                // header and starts downloading the stored images.
                refreshPhotoGrid();

                isNewProfile = false;
            }
            else if (newProfileName != null) {
                mProfileNameEditTxt.setText(newProfileName);

                isNewProfile = true;
            }
        }

        // A false return is treated as the permission already being held, so the picker opens at
        // once for a new profile. Otherwise the answer arrives in onRequestPermissionsResult,
        // which opens it instead.
        if(!PermissionManager.requestPermissions(PERMISSION_REQUEST_READ_EXTERNAL_STORAGE, this, PERMISSIONS_READ_EXTERNAL_STORAGE)) {
            hasReadExternalStoragePermission = true;
            if (isNewProfile) {
                selectImage();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initActionBar();
        setTitleFont(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setTitleFont(false);
    }

    private void setTitleFont(boolean isExceptionFont) {
        if (titleView != null) {
            TendFontType tendFontType = isExceptionFont ? Constants.FONT_H1_EXCEPTION : Constants.FONT_H1;
            //set font type
            Typeface font = Utils.getTendTypeface(getActivity(), tendFontType);
            titleView.setTypeface(font);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRightIconView == null) {
            return;
        }
        mRightIconView.setVisibility(View.GONE);

        try {
            Fragment fragment = getFragmentManager().findFragmentByTag("TutorialFragment");
            if (fragment != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(fragment).commit();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_READ_EXTERNAL_STORAGE) {
            // The picker still opens for a new profile when the permission is denied. selectImage
            // then offers only the camera, or shows a no-source message.
            if (PermissionManager.isFullyGranted(PERMISSIONS_READ_EXTERNAL_STORAGE, permissions, grantResults)) {
                hasReadExternalStoragePermission = true;                
            }
            if (isNewProfile) {
                selectImage();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (!Utils.isActivityAlive(getActivity())) {
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_IMAGE_CAPTURE: {
                        // The media scanner is told about the captured file so it shows up in the
                        // device's media index.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(mNewImageFile);
                        mediaScanIntent.setData(contentUri);
                        getActivity().sendBroadcast(mediaScanIntent);

                        // The camera wrote a full-size image to mNewImageFile. It is decoded,
                        // rotated using the orientation the helper reads from that file, and
                        // scaled by 0.6 before being previewed and saved.
                        Bitmap bitmap = BitmapFactory.decodeFile(mNewImageFile.getAbsolutePath());
                        int orientation = CameraOrientationHelper.resolveBitmapOrientation(mNewImageFile);
                        bitmap = CameraOrientationHelper.applyOrientation(bitmap, orientation);
                        bitmap = CameraOrientationHelper.resize(bitmap, 0.6f);

                        // A captured photo takes the temp file's name as its id; createTempFile
                        // puts random characters between the timestamp prefix and ".jpg".
                        String imageId = mNewImageFile.getName();
                        mUnsavePhotoModel = new FacePhotoModel(imageId, bitmap, 0);
                        onProfileImageCreated(bitmap);

                        break;
                    }
                    case REQUEST_IMAGE_CHOOSE_FROM_GALLERY:
                    case REQUEST_IMAGE_CHOOSE_FROM_GALLERY_KIKAT: {
                        if (data != null) {
                            try {
                                Uri uri = data.getData();
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);

                                // Each request code has its own path lookup. A null path, such as
                                // a document id with no colon, gives orientation 0 to
                                // applyOrientation.
                                String filePath = requestCode == REQUEST_IMAGE_CHOOSE_FROM_GALLERY ? getRealPath(uri) : getDocmentRealPath(uri);
                                int orientation = filePath == null ? 0 : CameraOrientationHelper.resolveBitmapOrientation(filePath);
                                bitmap = CameraOrientationHelper.applyOrientation(bitmap, orientation);
                                bitmap = CameraOrientationHelper.resize(bitmap, 0.6f);

                                // Gallery picks have no file name of their own, so the id is a
                                // timestamp to the second in the same pattern takePhoto uses for
                                // file prefixes.
                                String imageId = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                                mUnsavePhotoModel = new FacePhotoModel(imageId, bitmap, 0);
                                onProfileImageCreated(bitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.println(Log.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Does nothing unless the model has a label, which the tutorial shows as "profileName". Page 4
     * matches the isTutorialPageShown check in refreshIdentity. The overlay replaces
     * android.R.id.content under the tag that onDestroy looks up.
     */
    private void showFaceIdentityTutorialOverlay() {

        Bundle bundleData = new Bundle();
        if(mIdentModel != null && mIdentModel.getLabel() != null) {
            bundleData.putString("profileName", mIdentModel.getLabel());
        } else {
            return;
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        TutorialFragment tutorialFragment = TutorialFragment.newInstance(4, bundleData);
        if(tutorialFragment != null) {
            transaction.replace(android.R.id.content, tutorialFragment, "TutorialFragment");
            transaction.commit();
        }
    }

    private void showNewProfileCreatedMsg(){
        // The profile label is substituted into the string resource's format placeholder.
        String toastMsg = String.format(getString(R.string.new_profile_toast_msg), mIdentModel.getLabel());
        Toast toast = Toast.makeText(getContext(), toastMsg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Reads the DATA column of the first row returned for a content URI. The finally block closes
     * the cursor even when the lookup throws.
     */
    public String getRealPath(Uri uri){
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContext().getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint("NewApi")
    private String getDocmentRealPath(Uri uri) {
        String wholeID = DocumentsContract.getDocumentId(uri);

        // Use the part after the colon; an id without one is not a MediaStore id
        int colon = wholeID.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String id = wholeID.substring(colon + 1);

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = getContext().getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        String filePath = null;

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    /**
     * The header previews the new bitmap only when the profile has no stored images yet. The photo
     * is then saved straight away without leaving the screen.
     */
    private void onProfileImageCreated(Bitmap bitmap){
        hideValidation();

        if (mIdentModel == null || mIdentModel.getImageIds() == null || mIdentModel.getImageIds().size() == 0) {
            mFaceImage.setImageBitmap(bitmap);
            mAddProfiePicText.setVisibility(View.INVISIBLE);
        }
        saveProfileAndPhoto(false);
    }

    @Override
    public void onBackPressed() {
        if (mProgressDialog.getVisibility() != View.VISIBLE){
            saveProfileAndPhoto(true);
        }
    }

    /**
     * Turns the right-hand text of the activity's custom action bar into a delete button for the
     * whole profile, behind a confirmation dialog.
     */
    private void initActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if (activity.getSupportActionBar() != null) {
                View view = activity.getSupportActionBar().getCustomView();
                titleView = (TextView) view.findViewById(R.id.custom_action_bar_title);
                refreshActionBarTitle(titleView);

                mRightIconView = (TextView) view.findViewById(R.id.actionbar_right_text);
                mRightIconView.setEnabled(true);
                mRightIconView.setVisibility(View.VISIBLE);
                mRightIconView.setText(R.string.icon_delete);
                mRightIconView.setOnClickListener(v -> {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage(R.string.face_remove_manage_profile_dialog_message);
                    alertDialog.setPositiveButton(R.string.continue_text, (dialog, which) -> {
                        // With no identity on the server there is nothing to delete, so the screen
                        // simply closes.
                        if (mIdentModel == null) {
                            back();
                            return;
                        }
                        // The second argument hides the progress text, so only the overlay shows
                        // during deletion. On failure the error is shown and the controls are
                        // re-enabled.
                        showWaitProgressBar(true, true);

                        FacesManager.getInstance().deleteFaceIdentity(mIdentModel.getId(), new FacesManager.OnDeleteFaceIdentityListener() {
                            @Override
                            public void onDeleteFaceIdentitySucceeded() {
                                back();
                            }

                            @Override
                            public void onDeleteFaceIdentityFailed(int errorCode, String errorMessage) {
                                showValidation(errorMessage);
                                showWaitProgressBar(false, false);
                            }
                        });
                    });
                    alertDialog.setNegativeButton(R.string.cancel_txt, null);
                    alertDialog.show();
                });
            }
        }
    }

    private void refreshActionBarTitle(TextView textView) {
        if (mIdentModel != null && mIdentModel.getLabel() != null) {
            textView.setText(mIdentModel.getLabel());
        } else {
            textView.setText(R.string.face_new_protile_title);
        }
    }

    final void back() {
        // With a single back-stack entry the activity is finished, because popping would remove
        // this screen from the activity. Otherwise the top entry is popped.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            getActivity().finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    public void initViews(View view) {
        mGridList = new ArrayList<>();
        mSavedPhotoMap = new HashMap<>();

        mFaceImage = (ImageView) view.findViewById(R.id.face_image);

        RecyclerView photoGrid = (RecyclerView) view.findViewById(R.id.photoRecyclerView);

        mGridLayoutManager = new GridLayoutManager(getActivity(), MAX_SPAN_COUNT);
        photoGrid.setLayoutManager(mGridLayoutManager);

        mFacePhotosAdapter = new FacePhotosAdapter(getActivity(), mGridList);
        // A tap on the add-photo cell while no profile exists but a photo is pending shows the
        // confirm dialog for that photo again. Any other tap on the add-photo cell opens the
        // picker, and a real photo opens the make-primary or delete menu.
        mFacePhotosAdapter.setPhotoItemListener((view1, imageId) -> {
            if (CAMERA_ICON_ID.equals(imageId)) {
                if (mIdentModel == null && (mUnsavePhotoModel != null)){
                    mConfirmImageView.setImageBitmap(mUnsavePhotoModel.getBitmap());
                    mConfirmPhotoDlg.show();
                } else {
                    selectImage();
                }
            } else {
                managePhoto(imageId);
            }
        });
        photoGrid.setAdapter(mFacePhotosAdapter);

        mProfileNameEditTxt = (EditText) view.findViewById(R.id.profile_name_edit_txt);
        mProgressDialog = view.findViewById(R.id.progress_layout_find_a_face);
        mProgressTextView = (TextView) view.findViewById(R.id.progress_text_view);
        mValidationTxt = (TextView) view.findViewById(R.id.validation_txt);

        mAddProfiePicText = (TextView) view.findViewById(R.id.add_profie_pic_text);
        mAddProfiePicText.setOnClickListener(v -> selectImage());
        mSetupNotificationsBtn = view.findViewById(R.id.setup_notifications_button);
        mSetupNotificationsBtn.setOnClickListener(v -> setupNotifications());
    }

    /**
     * Opens the camera settings activity in mode 5 for the device id taken from the arguments.
     * Both values go in a bundle under the "CAMERA_OPTION" extra.
     */
    private void setupNotifications() {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 5);
        bundle.putString("deviceId", deviceId);
        Intent startIntent = new Intent(getActivity(), CameraSettingsOptionActivity.class);
        startIntent.putExtra("CAMERA_OPTION", bundle);
        startActivity(startIntent);
    }

    /**
     * Built once and reused. Save creates the profile when none exists and otherwise uploads to
     * the existing one. Cancel without a profile reopens the picker and keeps the pending photo;
     * with a profile it drops the pending photo.
     */
    private void initConfirmPhotoDialog(LayoutInflater inflater, ViewGroup container) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        View dialogView = inflater.inflate(R.layout.face_confirm_photo_dialog, container, false);
        mConfirmImageView = (ImageView) dialogView.findViewById(R.id.confirm_face_image);
        alertDialog.setView(dialogView);
        alertDialog.setPositiveButton(R.string.face_save_button,
                (dialog, which) -> {
                    if (mIdentModel == null) {
                        saveProfileAndPhoto(false);
                    } else {
                        savePhoto(false);
                    }
                });
        alertDialog.setNegativeButton(R.string.cancel_txt,
                (dialog, which) -> {
                    if (mIdentModel == null) {
                        selectImage();
                    } else {
                        mUnsavePhotoModel = null;
                    }
                });

        mConfirmPhotoDlg = alertDialog.create();
    }

    private boolean isValidInput(String name) {
        // A name that Utils.isEmpty rejects shows the error and stops the save before any request
        // is sent.
        if (Utils.isEmpty(name)) {
            showValidation(getString(R.string.error_photo_name_cannot_be_empty));
            return false;
        }
        return true;
    }

    final void showValidation(String txt) {
        mValidationTxt.setText(txt);
        mValidationTxt.setVisibility(View.VISIBLE);
    }

    private void hideValidation() {
        mValidationTxt.setText("");
        mValidationTxt.setVisibility(View.INVISIBLE);
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (getContext() == null) {
            return;
        }

        // Runs only when some app can handle the capture intent. The camera writes into a fresh
        // temp file through a FileProvider URI, and this authority must match the provider the app
        // declares.
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // Create the File where the photo should go
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

            mNewImageFile = createNewJpgFile(timeStamp);
            if (mNewImageFile == null) {
                return;
            }

            // Continue only when the File was successfully created
            String authority = "com.elmevel.Tend.fileprovider".toLowerCase();
            Uri photoURI = FileProvider.getUriForFile(getContext(), authority, mNewImageFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT returns a document URI, which is why this uses the KITKAT request code
     * and onActivityResult resolves the path with getDocmentRealPath.
     */
    private void choosePhotoFromGallery() {
        Intent intent  = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_IMAGE_CHOOSE_FROM_GALLERY_KIKAT);
    }

    private void selectImage() {
        String takePhotoStr = getString(R.string.face_take_photo);
        String chooseGalleryStr = getString(R.string.face_choose_from_gallery);
        CharSequence[] items = null;
        // The camera option depends on the device having a camera and the gallery option on the
        // read permission. With neither, items stays null and a message dialog is shown instead.
        if (getContext() != null && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (hasReadExternalStoragePermission) {
                items = new CharSequence[] {takePhotoStr, chooseGalleryStr};
            } else {
                items = new CharSequence[] {takePhotoStr};
            }
        } else if (hasReadExternalStoragePermission) {
            items = new CharSequence[] {chooseGalleryStr};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (items == null) {
            builder.setMessage(R.string.face_add_profile_photo_dialog_no_source);
            builder.setPositiveButton(getString(R.string.ok_txt), (dialog, which) -> dialog.dismiss());
        } else {
            builder.setTitle(R.string.face_add_profile_photo_dialog_title);
            // The offset maps a tapped index to an action. With both items, index 0 is the camera
            // and 1 the gallery. With only the gallery, offset 1 turns index 0 into 1. Comparing
            // by reference works because items holds these same String objects.
            int offset = items[0] == takePhotoStr ? 0 : 1;
            builder.setItems(items, (dialog, item) -> {
                if (item + offset == 0) {
                    takePhoto();
                } else if (item + offset == 1) {
                    choosePhotoFromGallery();
                } else {
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    /**
     * Writes the bitmap as JPEG at quality 50 into a new temp file named after the image id, then
     * returns that file for upload. The stream is closed in finally.
     */
    private File obtainUploadJpgFile(String filePrefix, Bitmap bitmap) {
        File image = createNewJpgFile(filePrefix);
        if (image == null) {
            return null;
        }

        // Write the bitmap into the jpg file
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return image;
    }

    private File createNewJpgFile(String filePrefix) {
        // Files go in the app's own external Pictures directory. createTempFile needs a prefix of
        // at least three characters, which both timestamp and file-name ids meet. Returns null on
        // IOException.
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(filePrefix, EXTENSION_JPG, storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private void deleteFile(File file) {
        try {
            // A scan broadcast follows a successful delete so the media index drops the file.
            boolean deleted = file.delete();
            if (deleted) {
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showWaitProgressBar(boolean show) {
        showWaitProgressBar(show, false);
    }

    /**
     * The progress text visibility is set on every call. The overlay and the enabled state of the
     * delete icon, name field and photo adapter change only when the state actually changes.
     */
    final void showWaitProgressBar(boolean show, boolean hideText) {
        if (mProgressTextView != null) {
            if (hideText) {
                mProgressTextView.setVisibility(View.GONE);
            } else {
                mProgressTextView.setVisibility(View.VISIBLE);
            }
        }

        if (isShowing == show) {
            return;
        }

        isShowing = show;
        if (show) {
            mProgressDialog.setVisibility(View.VISIBLE);
        } else if (mProgressDialog != null) {
            mProgressDialog.setVisibility(View.INVISIBLE);
        }

        mRightIconView.setEnabled(!show);
        mProfileNameEditTxt.setEnabled(!show);
        mFacePhotosAdapter.setEnabled(!show);
    }

    /**
     * Rebuilds the grid from the model's image ids and reuses cached models. The primary photo
     * goes to the header instead of the grid, and the add-photo cell always goes last. For
     * example, three non-primary photos plus that cell give four items and four columns, while
     * eight items are capped at six columns.
     */
    private void refreshPhotoGrid(){
        mGridList.clear();
        if (mIdentModel != null && mIdentModel.getImageIds() != null) {

            for (String imageId : mIdentModel.getImageIds()) {

                if (!mSavedPhotoMap.containsKey(imageId)){
                    mSavedPhotoMap.put(imageId, new FacePhotoModel(imageId, 0));
                }

                if (imageId.equals(mIdentModel.getPrimaryImageId())) {
                    mFaceImage.setImageBitmap(mSavedPhotoMap.get(imageId).getBitmap());
                    mAddProfiePicText.setVisibility(View.INVISIBLE);
                } else {
                    mGridList.add(mSavedPhotoMap.get(imageId));
                }
            }
        }
        mGridList.add(new FacePhotoModel(CAMERA_ICON_ID, 1));

        if (mGridList.size() > MAX_SPAN_COUNT) {
            mGridLayoutManager.setSpanCount(MAX_SPAN_COUNT);
        } else if (mGridList.size() == 0) {
            mGridLayoutManager.setSpanCount(1);
        } else {
            mGridLayoutManager.setSpanCount(mGridList.size());
        }

        mFacePhotosAdapter.notifyDataSetChanged();
        loadRemotePhotos();
        hideValidation();
    }

    /**
     * Starts one download for each cached photo with no bitmap yet. Each reply that decodes is
     * stored in its model, shown in the header if it is the primary image, and followed by a grid
     * redraw.
     */
    private void loadRemotePhotos(){
        if (mIdentModel == null || mSavedPhotoMap.keySet().isEmpty()) {
            return;
        }

        for (String imageId : mSavedPhotoMap.keySet()){

            if (mSavedPhotoMap.get(imageId).getBitmap() != null){
                continue;
            }
            FacesManager.getInstance().retrieveFaceIdentityImage(mIdentModel.getId(), imageId, new FacesManager.OnRetrieveFaceIdentityImageListener() {
                @Override
                public void onRetrieveFaceIdentityImageSucceeded(byte[] imageData) {
                    if (imageData == null) {
                        return;
                    }

                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0 ,imageData.length);
                    // The map lookup on reply skips photos that were removed, for example by
                    // deletePhoto, while the download was running.
                    FacePhotoModel photoModel = mSavedPhotoMap.get(imageId);
                    if (photoModel == null) {
                        return;
                    }
                    photoModel.setBitmap(bitmap);
                    if (imageId.equals(mIdentModel.getPrimaryImageId())) {
                        mFaceImage.setImageBitmap(bitmap);
                    }
                    mFacePhotosAdapter.notifyDataSetChanged();
                }

                @Override
                public void onRetrieveFaceIdentityImageFailed(int errorCode, String errorMessage) {
                    LogUtils.println(Log.ERROR, TAG, errorMessage);
                }
            });
        }
    }

    /**
     * Has three paths. Without a profile, the pending photo creates the identity. When the name
     * changed, the label is updated and then the photo is uploaded. Otherwise only the photo is
     * uploaded. With nothing to save it just leaves if exit is set, and the name is validated
     * before any request.
     */
    private void saveProfileAndPhoto(boolean exit) {
        String profileName = mProfileNameEditTxt.getText().toString();

        if (mIdentModel == null && mUnsavePhotoModel == null) {
            if (exit) {
                back();
            }
            return;
        }

        if (!isValidInput(profileName)) {
            return;
        }

        // New
        if (mIdentModel == null) {
            showWaitProgressBar(true);
            isNewProfile = true;
            File savedFile = obtainUploadJpgFile(mUnsavePhotoModel.getImageId(), mUnsavePhotoModel.getBitmap());
            if (savedFile == null) {
                showWaitProgressBar(false);
                if (exit) {
                    back();
                }
                return;
            }
            // The pending photo is cleared before posting, so a second save cannot upload it
            // again. The temp file is deleted on both success and failure.
            mUnsavePhotoModel = null;

            FacesManager.getInstance().postFaceIdentity(profileName, true, savedFile, new FacesManager.OnPostFaceIdentityListener() {
                @Override
                public void onPostFaceIdentitySucceeded(FaceIdentity faceIdentity) {
                    deleteFile(savedFile);

                    if (exit) {
                        back();
                    } else {
                        // A newly created identity is fetched by its id so the model and grid show
                        // what the server stored.
                        refreshIdentity(faceIdentity.getId());
                    }
                }

                @Override
                public void onPostFaceIdentityFailed(int errorCode, String errorMessage) {
                    deleteFile(savedFile);

                    showValidation(getProfileUpdateErrorMessage(errorMessage));
                    showWaitProgressBar(false);
                }
            });
        }
        else if (profileName.equals(mIdentModel.getLabel())) {
            savePhoto(exit);
        }
        else {
            showWaitProgressBar(true);
            // The update carries only the id and new label; the local label changes only after the
            // server accepts it, and the pending photo is then uploaded.
            final FaceIdentity updateIdent = new FaceIdentity(mIdentModel.getId());
            updateIdent.setLabel(profileName);

            FacesManager.getInstance().updateFaceIdentity(updateIdent, new FacesManager.OnUpdateFaceIdentityListener() {
                @Override
                public void onUpdateFaceIdentitySucceeded() {
                    mIdentModel.setLabel(updateIdent.getLabel());
                    savePhoto(exit);
                }

                @Override
                public void onUpdateFaceIdentityFailed(int errorCode, String errorMessage) {
                    showValidation(getProfileUpdateErrorMessage(errorMessage));
                    showWaitProgressBar(false);
                }
            });
        }
    }

    private String getProfileUpdateErrorMessage(String errorMessage) {
        try{
            if (errorMessage == null) {
                return getString(R.string.error_update_face_identity);
            }
            // Only this exact server message maps to the no-face error. Any other message,
            // including null, gets the generic update error, and an exception during lookup yields
            // an empty string.
            if (errorMessage.equals("Unable to detect face in image.")) {
                return getString(R.string.error_no_face_detected);
            }
            return getString(R.string.error_update_face_identity);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Replaces the model with a copy of the server identity and rebuilds the grid. For a new
     * profile it then shows tutorial page 4 the first time, or the created toast after that. A
     * failed fetch leaves the screen.
     */
    private void refreshIdentity(String profileId){
        showWaitProgressBar(true);
        FacesManager.getInstance().retrieveFaceIdentity(profileId, new FacesManager.OnRetrieveFaceIdentityListener() {
            @Override
            public void onRetrieveFaceIdentitySucceeded(FaceIdentity faceIdentity) {
                mIdentModel = FaceIdentityModel.cloneByFaceIndentity(faceIdentity);
                refreshPhotoGrid();
                showWaitProgressBar(false);
                if (isNewProfile && !SharedPrefsHelper.isTutorialPageShown(getContext(), 4)){
                    showFaceIdentityTutorialOverlay();
                } else if(isNewProfile) {
                    showNewProfileCreatedMsg();
                }
            }

            @Override
            public void onRetrieveFaceIdentityFailed(int errorCode, String errorMessage) {
                back();
            }
        });
    }

    /**
     * Uploads the pending photo to the existing identity, so mIdentModel must be set whenever a
     * pending photo reaches here. It follows the same temp-file, clear-before-post and
     * delete-after-reply steps as profile creation.
     */
    private void savePhoto(boolean exit) {
        if (mUnsavePhotoModel == null) {
            if (exit) {
                back();
            }
            return;
        }

        showWaitProgressBar(true);
        File savedFile = obtainUploadJpgFile(mUnsavePhotoModel.getImageId(), mUnsavePhotoModel.getBitmap());
        if (savedFile == null) {
            showWaitProgressBar(false);
            if (exit) {
                back();
            }
            return;
        }
        mUnsavePhotoModel = null;

        FacesManager.getInstance().postFaceIdentityImage(mIdentModel.getId(), savedFile, new FacesManager.OnPostFaceIdentityImageListener(){
            @Override
            public void onPostFaceIdentityImageSucceeded(String uploadImageId) {
                deleteFile(savedFile);

                if (exit){
                    back();
                } else {
                    refreshIdentity(mIdentModel.getId());
                    isNewProfile = false;
                }
            }

            @Override
            public void onPostFaceIdentityImageFailed(int errorCode, String errorMessage) {
                deleteFile(savedFile);

                showValidation(getProfileUpdateErrorMessage(errorMessage));
                showWaitProgressBar(false);
            }
        });
    }

    /**
     * On success the id is removed from both the cache and the model's list before the rebuild, so
     * the photo disappears from the grid.
     */
    private void deletePhoto(final String imageId){
        showWaitProgressBar(true);
        FacesManager.getInstance().deleteFaceIdentityImage(mIdentModel.getId(), imageId, new FacesManager.OnDeleteFaceIdentityImageListener(){
            @Override
            public void onDeleteFaceIdentityImageSucceeded() {
                mSavedPhotoMap.remove(imageId);
                mIdentModel.getImageIds().remove(imageId);
                refreshPhotoGrid();
                showWaitProgressBar(false);
            }

            @Override
            public void onDeleteFaceIdentityImageFailed(int errorCode, String errorMessage) {
                showValidation(errorMessage);
                showWaitProgressBar(false);
            }
        });
    }

    /**
     * The update carries only the id and the new primary image. After success the rebuild moves
     * the old primary into the grid and the new one into the header.
     */
    private void switchProfilePhoto (final String imageId) {
        showWaitProgressBar(true);
        final FaceIdentity newSetting = new FaceIdentity(mIdentModel.getId());
        newSetting.setPrimaryImageId(imageId);
        FacesManager.getInstance().updateFaceIdentity(newSetting, new FacesManager.OnUpdateFaceIdentityListener() {
            @Override
            public void onUpdateFaceIdentitySucceeded() {
                mIdentModel.setPrimaryImageId(imageId);
                refreshPhotoGrid();
                showWaitProgressBar(false);
            }

            @Override
            public void onUpdateFaceIdentityFailed(int errorCode, String errorMessage) {
                showValidation(getProfileUpdateErrorMessage(errorMessage));
                showWaitProgressBar(false);
            }
        });
    }

    /**
     * Opens a bottom-anchored menu built from the manage_photo_items array. Position 0 makes the
     * photo primary, position 1 deletes it, and every tap dismisses the menu. The dialog is shown
     * only when it has a window.
     */
    private void managePhoto(final String imageId){
        Context context = getActivity();
        ListView listView = new ListView(context);
        listView.setBackgroundResource(android.R.color.white);

        ChangePhotoListAdapter dropListAdapter = new ChangePhotoListAdapter(context.getResources().getStringArray(R.array.manage_photo_items));
        listView.setAdapter(dropListAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0: {
                    switchProfilePhoto(imageId);
                    break;
                }
                case 1: {
                    deletePhoto(imageId);
                    break;
                }
            }
            mChangeListDlg.dismiss();
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(listView);
        mChangeListDlg = dialogBuilder.create();

        Window window = mChangeListDlg.getWindow();
        if ( window!= null) {
            window.setGravity(Gravity.BOTTOM);
            mChangeListDlg.show();
        }
    }

    /**
     * Menu adapter over a fixed string array. Each row is built fresh as a centered text view,
     * without reusing convertView.
     */
    private class ChangePhotoListAdapter extends BaseAdapter {

        private String mItems[];

        ChangePhotoListAdapter(String[] items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public String getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("WrongViewCast")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setTag(position);

            lp.setMargins(20, 30, 20, 30);
            TextView textView  = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setLayoutParams(lp);
            textView.setTextSize(16);

            // Only the last row (position count minus one, for example 1 of 2) is tinted red; the
            // rest are dark blue.
            if (getCount() == position + 1) {
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_red));
            } else {
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_dark_blue));
            }

            textView.setText(mItems[position]);
            textView.setTag(mItems[position]);

            row.addView(textView);
            return row;
        }
    }
}
