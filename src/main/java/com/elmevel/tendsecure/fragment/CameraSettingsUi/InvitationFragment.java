/*
 * Builds the screen for inviting someone by email to a device, or for re-sending an existing
 * invitation. Arguments read in onCreate pick the device and, for a re-send, prefill the email,
 * the role and the id of the invitation to replace. The chosen role lives in accessControlRole:
 * the access level row opens AccessLevelSelectionFragment with this fragment as its listener,
 * onAccessLevelSelected stores the result, and both onResume and that callback redraw the row.
 * Pressing share validates the email, then either sends at once or, for a re-send, confirms,
 * deletes the old invitation and then sends; both outcomes close the screen and are passed on to
 * listener.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renriza.mobilesdk.AccessControlManager;
import com.renriza.mobilesdk.AccessControlRole;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.UserInvitation;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;
import com.elmevel.tendsecure.adapter.AccessLevelSelectionAdapter;
import com.elmevel.tendsecure.util.Utils;

import java.util.ArrayList;

public class InvitationFragment extends Fragment implements
        DevicesManager.UserInvitationListener,
        AccessLevelSelectionAdapter.AccessLevelSelectionListener
{
    /**
     * Never assigned inside this class (InvitationManagementFragment sets it after construction);
     * when null, the outcome callbacks just close this screen.
     */
    InvitationFragmentListener listener = null;
    /**
     * Role id sent with the invitation and matched against AccessControlRole ids; it starts as
     * "live", is replaced in onCreate by a non-empty resendRole, and later by
     * onAccessLevelSelected.
     */
    private String accessControlRole = "live";
    String deviceId;
    /**
     * Replaced on each updateAccessLevelView call by the role list from AccessControlManager; the
     * initial empty list is not read before then.
     */
    ArrayList<AccessControlRole> list = new ArrayList<AccessControlRole>();

    @BindView(R.id.invitaion_email_address_edit_text)
    EditText _emailEditText;

    @BindView(R.id.invitation_body_edit_text)
    EditText _invitationMsgEditText;

    @BindView(R.id.invitation_descr)
    TextView _invitationDescr;

    @BindView(R.id.access_level_selection)
    View _accessLevelSelection;

    /**
     * Filled only when the arguments carry re-send data; a non-empty resendInvitationId switches
     * sendInvitation into delete-then-send mode.
     */
    private String resendEmail;
    private String resendRole;
    private String resendInvitationId;


    /**
     * Only deviceId goes into the arguments, so no re-send fields are set and sharing goes
     * straight to sendUserInvitation.
     */
    public static InvitationFragment newInstance(String deviceId)
    {
        InvitationFragment fragment = new InvitationFragment();

        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are read before the view exists so onCreateView can prefill the email; a null
        // bundle leaves deviceId null and the role at "live".
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            deviceId = bundle.getString("deviceId");

            resendEmail = bundle.getString("resendEmail", null);
            resendRole = bundle.getString("resendRole", null);
            resendInvitationId = bundle.getString("invitationId", null);
        }

        // An empty resendRole is ignored, so for example resendRole "" keeps the default "live".
        if(resendRole != null && !resendRole.isEmpty())
        {
            LogUtils.println("SF - resendRole is not null");
            accessControlRole = resendRole;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_invitation, container, false);
        // Binding must come before any use of the underscore fields below, which are null until
        // then.
        ButterKnife.bind(this, rootView);

        if(resendEmail != null && !resendEmail.isEmpty())
        {
            LogUtils.println("SF - resendEmail is not null");
            _emailEditText.setText(resendEmail);
        }

        // The lookup can give null for an unknown or null id; then the description keeps its
        // layout text and tapping the access level row does nothing.
        final Device device = DevicesManager.getInstance().getDeviceById(deviceId);

        if (device != null && device.getSettings() != null)
        {
            _invitationDescr.setText(getString(R.string.invite_friends_description, device.getSettings().getDisplayName()));
        }

        // The click handler reads accessControlRole through this reference when tapped, so the
        // selector opens with the role chosen most recently, not the one at view creation.
        final InvitationFragment fThis = this;

        _accessLevelSelection.setOnClickListener(v ->
        {
            FragmentManager fragmentManager = fThis.getFragmentManager();

            // Open the access level selection for this device
            if (device != null && device.getSettings() != null && fragmentManager != null)
            {
                AccessLevelSelectionFragment accessLevelSelectionFragment = new AccessLevelSelectionFragment();
                accessLevelSelectionFragment.setAccessLevelSelectionListener(fThis);

                Bundle bundle = new Bundle();
                // The current role is handed over so the selector can open with it marked; its
                // choice comes back through onAccessLevelSelected.
                bundle.putString("access_level_role", fThis.accessControlRole);
                bundle.putString("deviceName", device.getSettings().getDisplayName());
                accessLevelSelectionFragment.setArguments(bundle);	//Set Fragment parameter
                BaseFragmentActivity.replaceFragment(R.id.container, fragmentManager, accessLevelSelectionFragment, "access_level_selection");
            }
        });

        return rootView;


    }

    /**
     * Puts the name and description of the role whose id equals accessControlRole into the row's
     * headline and description views. Every role is checked: if none matches, the row keeps its
     * previous text, and if several share the id, the last one wins. The result of getRoleList
     * must be an ArrayList at runtime, or the cast throws.
     */
    private void updateAccessLevelView()
    {

        list = (ArrayList) AccessControlManager.getInstance().getRoleList();
        TextView textView;

        int size = list.size();
        for (int index = 0; index < size; index++)
        {
            if (list.get(index).getId().equals(accessControlRole))
            {
                textView = (TextView) _accessLevelSelection.findViewById(R.id.settings_item_headeline);
                textView.setText(list.get(index).getName());
                textView = (TextView) _accessLevelSelection.findViewById(R.id.settings_item_descp);
                textView.setText(list.get(index).getDescr());
            }
        }

    }

    /**
     * Called through the debounced click listener that the view binding puts on share_btn.
     */
    @OnClick(R.id.share_btn)
    public void submit()
    {
        sendInvitation();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof CameraSettingsOptionActivity)
        {
            CameraSettingsOptionActivity activity = (CameraSettingsOptionActivity) fragmentActivity;
            activity.setActionBarTitle(getString(R.string.share_camera));
        }

        // Runs on every return to this screen, so the row matches accessControlRole even after the
        // view has been inflated again.
        updateAccessLevelView();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Both fields are handled because either may hold focus when the screen stops.
        hideKeyBoard();
    }

    /**
     * Hide the key board.
     */
    private void hideKeyBoard()
    {
        Utils.hideKeyboard(getActivity(), _emailEditText);
        Utils.hideKeyboard(getActivity(), _invitationMsgEditText);
    }


    /**
     * Builds the invitation from deviceId, the validated address, the current role and the note,
     * then sends it. With a re-send id it first asks for confirmation; on yes the old invitation
     * is deleted, and the new one is sent only after that delete succeeds.
     */
    private void sendInvitation()
    {
        String emailAddress = getEmailAddress();
        String note = _invitationMsgEditText.getText().toString();

        // With an invalid address and a live view, the email field shows an error and nothing is
        // sent.
        if (emailAddress == null && getView() != null)
        {
            EditText txtEmailAddr = (EditText) getView().findViewById(R.id.invitaion_email_address_edit_text);
            txtEmailAddr.setError(getString(R.string.error_invalid_email));
            return;
        }

        final UserInvitation invitation = new UserInvitation();
        invitation.setDeviceId(deviceId);
        invitation.setEmailAddress(emailAddress);
        invitation.setStatus(UserInvitation.Status.ACTIVE);
        invitation.setRoleId(accessControlRole);
        invitation.setNote(note);

        final InvitationFragment fThis = this;

        if(resendInvitationId != null && !resendInvitationId.isEmpty())
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setMessage(String.format(getString(R.string.resend_invite_alert_message), emailAddress));
            alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) ->
            {
                DevicesManager.getInstance().deleteUserInvitation(deviceId, resendInvitationId, new DevicesManager.UserInvitationDeleteListener()
                {
                    @Override
                    public void onUserInvitationDeleteSucceeded()
                    {
                        DevicesManager.getInstance().sendUserInvitation(deviceId, invitation, fThis);
                    }

                    @Override
                    public void onUserInvitationDeleteFailed(int resultCode, ErrorResponse errorResponse)
                    {
                        // A failed delete is reported through the send-failure path, so it closes
                        // the screen just as a failed send does.
                        fThis.onUserInvitationSendFailed(resultCode, errorResponse);
                    }
                });
            });
            // No only dismisses the dialog and leaves the form as it was.
            alertDialogBuilder.setNegativeButton(R.string.no, null);
            alertDialogBuilder.show();
        }
        else
        {
            DevicesManager.getInstance().sendUserInvitation(deviceId, invitation, this);
        }
    }

    /**
     * Get the email address and validate it.
     *
     * @return the email address.
     */
    private String getEmailAddress()
    {
        // Trimming comes first so surrounding spaces do not fail the pattern; empty or
        // non-matching text gives null.
        String email = _emailEditText.getText().toString().trim();

        if (!isValidEmail(email))
        {
            return null;
        }

        return email;
    }

    /**
     * Check if the given string is a valid email address.
     *
     * @param email the string to be evaluated.
     * @return true if the string is a valid email; false otherwise.
     */
    private static boolean isValidEmail(String email)
    {
        // TextUtils.isEmpty covers null and empty input before Patterns.EMAIL_ADDRESS must match
        // the whole string.
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    @Override
    public void onUserInvitationSendSucceeded()
    {
        // The address is read back from the field rather than from the sent invitation, so the
        // toast appears only while the activity is alive and the field still holds a valid
        // address.
        if (Utils.isActivityAlive(getActivity()))
        {
            String emailAddr = getEmailAddress();

            Context ctx = getContext();

            if (emailAddr != null && ctx != null)
            {
                String str = String.format(getString(R.string.invitation_sent_toast_message), getEmailAddress());
                Toast.makeText(ctx.getApplicationContext(), str, Toast.LENGTH_LONG).show();
            }
        }

        // The screen closes on success whether or not the toast was shown, and the opener's
        // listener, if any, is told afterwards.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null)
        {
            fragmentManager.popBackStack();
        }

        if (listener != null)
        {
            listener.onUserInvitationSendSucceeded();
        }
    }

    @Override
    public void onUserInvitationSendFailed(int resultCode, ErrorResponse errorResponse)
    {
        // Failure also closes the screen and shows no message here; any reaction is left to
        // listener.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null)
        {
            fragmentManager.popBackStack();
        }

        if (listener != null)
        {
            listener.onUserInvitationSendFailed(resultCode, errorResponse);
        }
    }

    @Override
    public void onAccessLevelSelected(View view, String roleId)
    {
        LogUtils.println("SS - InvitationFragment.onAccessLevelSelected()");
        // Stores the role the selector returned so that a later send uses it, then redraws the
        // row.
        accessControlRole = roleId;
        updateAccessLevelView();
    }
}
