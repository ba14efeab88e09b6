/*
 * Collects a name for a new face profile and, if it is not empty, opens ManagePhotosFragment with
 * that name and the device id from this fragment's own arguments. While the fragment is resumed,
 * it reuses the activity action bar's custom view: it sets the title and turns the right-hand text
 * view into a delete control that asks for confirmation and then goes back. onDestroy hides that
 * control again. The isSkipPage flag is set when moving on to the photos screen, and it makes
 * onStart go back at once when this fragment starts again. As a result, returning from photos does
 * not stop on the name form.
 */
package com.elmevel.tendsecure.fragment.FaceRecognitionUI;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.Utils;

public class AddNewProfileNameFragment extends Fragment implements FragmentOnBackPressedListener{
    private EditText nameEditText;
    private TextView validationTxt;
    private TextView mRightIconView;
    private String deviceId;
    /**
     * Only set to true by a valid submission in onClickTakePictureButton, and read in onStart.
     */
    public boolean isSkipPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The device id is not used by this fragment itself; it is forwarded unchanged in the
        // arguments of ManagePhotosFragment.
        deviceId= getArguments().getString("deviceId");
        return inflater.inflate(R.layout.fragment_add_new_profile_name, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameEditText = (EditText) view.findViewById(R.id.profile_name_edit_txt);
        Button buttontakePicture = (Button) view.findViewById(R.id.take_picture_btn);
        buttontakePicture.setOnClickListener(view1 -> onClickTakePictureButton(view1));
        validationTxt = (TextView) view.findViewById(R.id.validation_txt);
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the user comes back from ManagePhotosFragment this flag is already true, so the
        // activity's back handling runs again instead of showing the name form.
        if(isSkipPage){
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on every resume so the shared action bar shows this screen's title and delete
        // icon whenever the fragment comes back to the front.
        initActionBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mRightIconView stays null if initActionBar never found a support action bar; otherwise
        // it is hidden so the delete icon does not remain on the shared action bar after this
        // screen is gone.
        if(mRightIconView==null){
            return;
        }
        mRightIconView.setVisibility(View.GONE);
    }

    private void initActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                View actionBar = activity.getSupportActionBar().getCustomView();
                TextView mTitleView = (TextView) actionBar.findViewById(R.id.custom_action_bar_title);
                mTitleView.setText(R.string.face_new_protile_title);
                mRightIconView = (TextView) actionBar.findViewById(R.id.actionbar_right_text);
                mRightIconView.setEnabled(true);
                mRightIconView.setVisibility(View.VISIBLE);
                mRightIconView.setText(R.string.icon_delete);
                // Continue only triggers a back press, while Cancel has a null listener and just
                // dismisses the dialog.
                mRightIconView.setOnClickListener(view -> {
                    // alert and leave
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.face_remove_manage_profile_dialog_message);
                    builder.setPositiveButton(R.string.continue_text, (dialog, which) -> {
                        getActivity().onBackPressed();
                    });
                    builder.setNegativeButton(R.string.cancel_txt, null);
                    builder.show();
                });
            }
        }
    }

    private void onClickTakePictureButton(View view) {
        String newProfileName = nameEditText.getText().toString();
        // An empty name shows the error text and stays on this screen; any name that Utils.isEmpty
        // does not reject moves on.
        if(isValidInput(newProfileName)) {
            hideValidation();
            Utils.hideKeyboard(getActivity(), nameEditText);
            // Set before the transaction so that onStart, run again when the photos screen is
            // popped, sends the user straight back past this form.
            isSkipPage = true;
            Fragment fragment = new ManagePhotosFragment();
            Bundle args = new Bundle();
            args.putString("newProfileName",newProfileName);
            args.putString("deviceId",deviceId);
            fragment.setArguments(args);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // The step is recorded on the back stack, so back from the photos screen returns to
            // this fragment, where isSkipPage then forwards the back press.
            ft.replace(R.id.container, fragment, "addImageFrag");
            ft.addToBackStack("addImageFrag");
            ft.commit();
        }else{
            showValidation(getString(R.string.error_photo_name_cannot_be_empty));
        }
    }

    private boolean isValidInput(String username) {
        return !Utils.isEmpty(username);
    }

    private void showValidation(String msg){
        validationTxt.setText(msg);
        validationTxt.setVisibility(View.VISIBLE);
    }
    private void hideValidation(){
        validationTxt.setText("");
        validationTxt.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // With exactly one back-stack entry the whole activity is finished; with more, only the
        // top entry is popped, e.g. with two entries the earlier screen is shown again.
        if (getFragmentManager().getBackStackEntryCount() == 1){
            getActivity().finish();
        }else{
            getFragmentManager().popBackStack();
        }
    }

}
