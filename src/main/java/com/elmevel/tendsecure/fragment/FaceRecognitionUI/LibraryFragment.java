/*
 * Lists the face identities returned by FacesManager and routes to the screens that create and
 * edit them. On each resume it retrieves the identities, skips the one with id "-1", copies the
 * rest into mData for FaceIdentitiesAdapter, and then requests each identity's primary image for
 * its visible row. Tapping a row opens ManagePhotosFragment with the identity as JSON, and the
 * row's delete action removes the identity through FacesManager after a confirmation dialog. When
 * isBipaRestricted comes in through the arguments, the add button is hidden, taps on the tips
 * prompt, create button and rows do nothing, and a text with a learn-more link is shown.
 */
package com.elmevel.tendsecure.fragment.FaceRecognitionUI;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renriza.mobilesdk.FaceIdentity;
import com.renriza.mobilesdk.FacesManager;
import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.FaceIdentitiesAdapter;
import com.elmevel.tendsecure.fragment.CameraSetupUI.CameraPositionTipsFragment;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.model.FaceIdentityModel;
import com.elmevel.tendsecure.util.GsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LibraryFragment extends Fragment implements FragmentOnBackPressedListener {

    static final String TAG = LibraryFragment.class.getName();
    /**
     * Identities with this id are never copied into mData, so they never appear as rows.
     */
    private static final String UNKNOWN_FACES_ID = "-1";

    String deviceId;
    /**
     * Read from the arguments in onCreateView; it stays false when there are no arguments or the
     * key is missing.
     */
    boolean isBipaRestricted=false;

    @BindView(R.id.libray_frame_layout)
    FrameLayout mLibarayLayout;
    @BindView(R.id.empty_libray_layout)
    LinearLayout mEmptyLibarayLayout;
    @BindView(R.id.create_button)
    Button mCreateButton;

    private RecyclerView mRecyclerView;
    private FloatingActionButton mFloatingActionButton;
    private TextView mFace_available;

    /**
     * mData is the list handed to the adapter and is changed in place (cleared, appended, removed
     * at a position), with the adapter notified after each change, so it is not replaced after
     * initViews.
     */
    FaceIdentitiesAdapter mFaceIdentitiesAdapter;
    List<FaceIdentityModel> mData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if(bundle!=null){
            deviceId=  bundle.getString("deviceId");
            isBipaRestricted=  bundle.getBoolean("isBipaRestricted",false);
        }

        View root = inflater.inflate(R.layout.fragment_face_recognition_library, container, false);
        ButterKnife.bind(this,root);

        // Both layouts start hidden, so neither the list nor the empty state shows until
        // loadLibrary's success callback picks one.
        mLibarayLayout.setVisibility(View.INVISIBLE);
        mEmptyLibarayLayout.setVisibility(View.INVISIBLE);

        mFace_available = (TextView) root.findViewById(R.id.mFace_available);
        mFace_available.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is prepared here, and initViews then decides whether it is visible, depending
        // on the restriction.
        linkifyText();
        initViews(root);

        return root;
    }

    /**
     * face_not_available is a format string whose placeholder receives the learn-more text. The
     * result is parsed as HTML, and Linkify then marks each match of the learn-more text as a link
     * with an empty scheme prefix. A tap anywhere on the text view opens WebViewActivity through
     * redirectToCallBack.
     */
    private void linkifyText() {
        String faceNotAvailableText = getString(R.string.face_not_available);
        String learnMoreText = getString(R.string.learn_more);
        String txt = String.format(faceNotAvailableText, learnMoreText);

        // The learn-more string is compiled as a regular expression, so it is matched by pattern
        // rules rather than as literal text.
        Pattern pattern = Pattern.compile(learnMoreText);
        mFace_available.setText(Html.fromHtml(txt));
        Linkify.addLinks(mFace_available, pattern, "");
        mFace_available.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectToCallBack();
            }
        });
    }
    public void redirectToCallBack() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("bundleKey", 6);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActionBarTitle();
        // Reloads on every resume, so coming back from the profile, photos or tips screens shows
        // the current identities.
        loadLibrary();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void refreshActionBarTitle() {
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                View actionBar = activity.getSupportActionBar().getCustomView();
                TextView mTitleView = (TextView) actionBar.findViewById(R.id.custom_action_bar_title);
                mTitleView.setText(R.string.face_recognition_lib_title);
            }
        }
    }

    private void initViews(View root) {

        View cameraPositionTipsLayout = root.findViewById(R.id.camera_position_tips_prompt);
        cameraPositionTipsLayout.setOnClickListener(clickview->{
            // The tips prompt and the create button do nothing when restricted.
            if(!isBipaRestricted){
                showCameraPositionTipsFragment();
            }
        });

        mCreateButton.setOnClickListener(clickView -> {
            if(!isBipaRestricted){
                showCameraPositionTipsFragment();
            }
        });

        mRecyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mFloatingActionButton = (FloatingActionButton) root.findViewById(R.id.add_new_profile_button);
        // This listener is not gated by isBipaRestricted; in restricted mode the button is
        // disabled and hidden below instead.
        mFloatingActionButton.setOnClickListener(e -> {
            nextNewProfileFarg();
        });

        if(isBipaRestricted){
            mFace_available.setVisibility(View.VISIBLE);
            mFloatingActionButton.setEnabled(false);
            mFloatingActionButton.setVisibility(View.GONE);
        }else{
            // The final state in unrestricted mode is GONE, so the text takes no space in the
            // layout.
            mFace_available.setVisibility(View.INVISIBLE);
            mFace_available.setVisibility(View.GONE);
            mFloatingActionButton.setEnabled(true);
        }

        mData = new ArrayList<>();
        mFaceIdentitiesAdapter = new FaceIdentitiesAdapter(getActivity(), mData);
        mFaceIdentitiesAdapter.setProfileItemListener(new FaceIdentitiesAdapter.ProfileItemListener() {
            @Override
            public void onItemClick(FaceIdentityModel profile) {
                // Null profiles are ignored, and in restricted mode a row tap does nothing.
                if (profile == null){
                    return;
                }
                if(!isBipaRestricted){
                    Fragment fragment =new ManagePhotosFragment();
                    Bundle args = new Bundle();
                    // Only view type 0 gets the identity JSON and the device id; for other view
                    // types the new ManagePhotosFragment is opened with an empty argument bundle.
                    if(profile.getViewType()==0){
                        fragment=new ManagePhotosFragment();
                        args.putString("profileJson", GsonUtils.getGson().toJson(profile));
                        args.putString("deviceId",deviceId);
                        fragment.setArguments(args);
                    }
                    fragment.setArguments(args);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, fragment, "addImageFrag");
                    ft.addToBackStack("addImageFrag");
                    ft.commit();
                }
            }
            @Override
            public void onDeleteClick(int position, FaceIdentityModel profile) {
                if (profile == null){
                    return;
                }
                // The id is captured before the dialog so the confirm lambda deletes the identity
                // that was tapped.
                final String id = profile.getId();
                // alert
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Both the title and the message are format strings filled with the profile's
                // label.
                String title = String.format(getString(R.string.face_remove_profile_dialog_title),
                        profile.getLabel());
                String message = String.format(getString(R.string.face_remove_profile_dialog_message),
                        profile.getLabel());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.face_remove_button, (dialogInterface, i) -> {
                    // remove
                    LogUtils.println("Delete profile!!");
                    // The list changes only when FacesManager reports success; cancelling the
                    // dialog sends no request.
                    FacesManager.getInstance().deleteFaceIdentity(id, new FacesManager.OnDeleteFaceIdentityListener() {
                        @Override
                        public void onDeleteFaceIdentitySucceeded() {
                            // position is the one captured when delete was tapped; mData and the
                            // adapter are updated together, e.g. deleting position 2 of 5 rows
                            // leaves 4 and shifts later rows up by one.
                            mData.remove(position);
                            mFaceIdentitiesAdapter.notifyItemRemoved(position);
                        }
                        @Override
                        public void onDeleteFaceIdentityFailed(int errorCode, String errorMessage) {
                            // Failures are only logged, and the row stays in the list.
                            LogUtils.println(Log.ERROR, TAG, errorMessage);
                        }
                    });
                });
                builder.setNegativeButton(R.string.face_cancel_button, null);
                builder.show();
            }
        });
        mRecyclerView.setAdapter(mFaceIdentitiesAdapter);
    }

    /**
     * Opens the camera-position tips screen with the device id and records it on the back stack,
     * so back returns to the library.
     */
    private void showCameraPositionTipsFragment() {
            Fragment fragment =new CameraPositionTipsFragment();
            Bundle args = new Bundle();
            args.putString("deviceId",deviceId);
            fragment.setArguments(args);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, "camPositionTipsFrag");
            ft.addToBackStack("camPositionTipsFrag");
            ft.commit();
    }
    /**
     * Opens the name-entry step for a new profile; AddNewProfileNameFragment later forwards the
     * device id to the photos screen.
     */
    private void nextNewProfileFarg() {
        Fragment fragment =new AddNewProfileNameFragment();
        Bundle args = new Bundle();
        args.putString("deviceId",deviceId);
        fragment.setArguments(args);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, "addImageFrag");
        ft.addToBackStack("addImageFrag");
        ft.commit();
    }

    private void loadLibrary() {
        FacesManager.getInstance().retrieveFaceIdentities(new FacesManager.OnRetrieveFaceIdentitiesListener() {
            @Override
            public void onRetrieveFaceIdentitiesSucceeded(List<FaceIdentity> list) {
                // Zero or one identity counts as empty: a list holding a single identity shows the
                // empty layout and leaves mData as it was.
                if(list==null || list.size()<=1){
                    mLibarayLayout.setVisibility(View.INVISIBLE);
                    mEmptyLibarayLayout.setVisibility(View.VISIBLE);
                } else {
                    mLibarayLayout.setVisibility(View.VISIBLE);
                    mEmptyLibarayLayout.setVisibility(View.INVISIBLE);
                    // Cleared first so that repeated resumes do not duplicate rows.
                    mData.clear();
                    for (FaceIdentity faceIdentity : list) {
                        if(!UNKNOWN_FACES_ID.equals(faceIdentity.getId())){
                            FaceIdentityModel profile = FaceIdentityModel.cloneByFaceIndentity(faceIdentity);
                            mData.add(profile);
                        }

                    }
                    mFaceIdentitiesAdapter.notifyDataSetChanged();
                    // Images are requested only after the adapter is notified, because they are
                    // put into row views looked up by position.
                    loadImages();
                }
            }

            @Override
            public void onRetrieveFaceIdentitiesFailed(int i, String s) {
                LogUtils.println(Log.ERROR, TAG, s);
                // The toast is posted to the UI thread and skipped when the fragment is no longer
                // attached to an activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> Toast.makeText(mLibarayLayout.getContext(), s, Toast.LENGTH_LONG).show());
                }
            }
        });
    }

    /**
     * Issues one image request per identity that has image ids, each using that identity's primary
     * image id. The result goes straight into the thumbnail of the row at the identity's index in
     * mData; no image is stored in the model.
     */
    private void loadImages(){
        if(mData==null || mData.isEmpty()){
            return;
        }
        for (FaceIdentityModel faceIdentity : mData) {
            // Identities without image ids get no request and keep whatever the adapter shows.
            if(faceIdentity.getImageIds() == null || faceIdentity.getImageIds().isEmpty()){
                continue;
            }
            // The row index is taken when the request is made, not when the response arrives.
            int index = mData.indexOf(faceIdentity);
            if(index<0){
                continue;
            }

            FacesManager.getInstance().retrieveFaceIdentityImage(faceIdentity.getId(), faceIdentity.getPrimaryImageId(), new FacesManager.OnRetrieveFaceIdentityImageListener() {
                @Override
                public void onRetrieveFaceIdentityImageSucceeded(byte[] bytes) {
                    // findViewByPosition returns only rows that are laid out, so an image for a
                    // row off screen is dropped; it is fetched again on the next loadLibrary.
                    View view = mRecyclerView.getLayoutManager().findViewByPosition(index);
                    if(bytes==null || view==null){
                        return;
                    }
                    // decodeByteArray returns null for bytes it cannot decode, and setting a null
                    // bitmap leaves the image view empty.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    ((ImageView) view.findViewById(R.id.thnImageView))
                            .setImageBitmap(bitmap);
                }

                @Override
                public void onRetrieveFaceIdentityImageFailed(int i, String s) {
                    LogUtils.println(Log.ERROR, TAG, s);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // One back-stack entry finishes the activity; more than one pops only the top screen.
        if (getFragmentManager().getBackStackEntryCount() == 1){
            getActivity().finish();
        }else{
            getFragmentManager().popBackStack();
        }
    }
}
