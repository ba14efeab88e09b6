/*
 * Shows one pending invitation for a device and lets the user resend or delete it. onCreate finds
 * the invitation by id in the device's invitation list and closes the screen if anything is
 * missing. onCreateView then fills in the email, role names, device name and expiration date.
 * Resend opens InvitationFragment with the invitation's email, role and id so that it replaces the
 * old invitation, and delete calls deleteUserInvitation with this fragment as the listener.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renriza.mobilesdk.AccessControlManager;
import com.renriza.mobilesdk.AccessControlRole;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.UserInvitation;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class InvitationManagementFragment extends Fragment implements
        DevicesManager.UserInvitationListener,
        DevicesManager.UserInvitationDeleteListener
{

    /**
     * Argument keys; they must match the strings InvitationFragment reads in its onCreate.
     */
    private static final String DEVICE_ID = "deviceId";
    private static final String INVITATION_ID = "invitationId";
    private static final String RESEND_ROLE = "resendRole";
    private static final String RESEND_EMAIL = "resendEmail";
    private static final String INVITATION_FRAGMENT = "InvitationFragment";
    @BindView(R.id.resend_invitation_btn)
    Button resendInvitationButton;
    @BindView(R.id.delete_invitation_btn)
    Button deleteInvitationButton;

    Device device;
    TextView tvFriend;
    TextView tvrole;
    TextView tvExpiration;
    TextView tvDevice;
    private String deviceId;
    private UserInvitation mInvitation;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The invitation is found by id in the device's list; the first match is used. Missing
        // arguments, an unknown device, a missing list or no match end in the catch block.
        try
        {
            Bundle bundle = getArguments();

            deviceId = bundle.getString(DEVICE_ID);
            device = DevicesManager.getInstance().getDeviceById(deviceId);

            String invitationId = bundle.getString(INVITATION_ID);
            List<UserInvitation> userInvitationList = device.getUserInvitationList();

            for (int i = 0; i < userInvitationList.size(); i++)
            {
                UserInvitation temp = userInvitationList.get(i);
                if (invitationId.equals(temp.getId()))
                {
                    mInvitation = temp;
                    break;
                }
            }

            if (mInvitation == null)
            {
                throw new IllegalStateException("Invitation not found");
            }

        }
        catch (Exception e)
        {
            // If a view is still requested after this, onCreateView sees the null fields and
            // returns no view.
            getFragmentManager().popBackStack();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        if (mInvitation == null || device == null)
        {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_invitation_management, container, false);
        ButterKnife.bind(this, rootView);

        tvFriend = (TextView) rootView.findViewById(R.id.friend);
        tvrole = (TextView) rootView.findViewById(R.id.role);
        tvExpiration = (TextView) rootView.findViewById(R.id.expiration);
        tvDevice = (TextView) rootView.findViewById(R.id.device);

        tvFriend.setText(mInvitation.getEmailAddress());

        // Role ids are turned into display names through AccessControlManager; unknown ids and
        // blank names are skipped.
        List<String> roleIdList = mInvitation.getRoleIdList();

        ArrayList<String> roleNames = new ArrayList<String>();

        if(roleIdList != null && !roleIdList.isEmpty())
        {
            for(int i = 0; i < roleIdList.size(); ++i)
            {
                AccessControlRole roleObj = AccessControlManager.getInstance().roleForId(roleIdList.get(i));
                if(roleObj != null)
                {
                    String name = roleObj.getName();
                    if(name != null && !name.isEmpty())
                    {
                        roleNames.add(name);
                    }
                }
            }
        }

        // List.toString gives "[A, B]", and removing the brackets leaves "A, B"; an empty list
        // leaves an empty string, and brackets inside a name are removed as well.
        String roleList = roleNames.toString().replace("[", "").replace("]", "");
        tvrole.setText(roleList);

        tvDevice.setText(device.getSettings().getDisplayName());
        // The expiration text is redrawn as the locale's short date by the String overload below.
        String expirationDate = toDateLocale(mInvitation.getExpirationDttm());
        tvExpiration.setText(expirationDate);

        final InvitationManagementFragment fThis = this;

        resendInvitationButton.setOnClickListener(v ->
        {
            // mInvitation is read when the button is tapped.
            fThis.invokeInvitationFragment(fThis.mInvitation);
        });

        deleteInvitationButton.setOnClickListener(v ->
        {
            // The result arrives in onUserInvitationDeleteSucceeded or
            // onUserInvitationDeleteFailed below.
            DevicesManager.getInstance().deleteUserInvitation(fThis.deviceId, fThis.mInvitation.getId(), fThis);
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Skipped when the invitation was not found; the cast requires the host to be
        // CameraSettingsOptionActivity.
        if (mInvitation != null)
        {
            ((CameraSettingsOptionActivity) getActivity()).setActionBarTitle(mInvitation.getEmailAddress());
        }

    }

    /**
     * Opens InvitationFragment in re-send mode: the invitation id in the arguments makes it delete
     * this invitation before sending a new one, with the old email and role prefilled. The
     * listener is set on the same instance right after replaceFragment, and on either outcome it
     * pops the back stack once more, after InvitationFragment's own pop.
     */
    private void invokeInvitationFragment(UserInvitation invitation)
    {
        InvitationFragment invitationFragment = new InvitationFragment();

        Bundle bundle = new Bundle();
        bundle.putString(RESEND_EMAIL, invitation.getEmailAddress());
        bundle.putString(RESEND_ROLE, invitation.getRoleId());
        bundle.putString(DEVICE_ID, deviceId);
        bundle.putString(INVITATION_ID, invitation.getId());
        invitationFragment.setArguments(bundle);	//Set Fragment parameter
        BaseFragmentActivity.replaceFragment(R.id.container, getFragmentManager(), invitationFragment, INVITATION_FRAGMENT);

        invitationFragment.listener = new InvitationFragmentListener()
        {
            @Override
            public void onUserInvitationSendSucceeded()
            {
                getFragmentManager().popBackStack();
            }

            @Override
            public void onUserInvitationSendFailed(int resultCode, ErrorResponse errorResponse)
            {
                getFragmentManager().popBackStack();
            }
        };
    }

    /**
     * Accepts text of the form yyyy-MM-ddTHH:mm:ss followed by Z or a +hh:mm offset. Z first
     * becomes +00:00, which gives 25 characters with the offset's colon at index 22; cutting it
     * turns +00:00 into +0000, the form the Z pattern letter parses. Text shorter than 23
     * characters raises ParseException, and other layouts fail in parse; the result is the default
     * locale's short date.
     */
    public String toDateLocale(String sdate) throws ParseException
    {
        GregorianCalendar.getInstance();
        sdate = sdate.replace("Z", "+00:00");


        try
        {
            sdate = sdate.substring(0, 22) + sdate.substring(23);
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new ParseException("Invalid length", 0);
        }

        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .parse(sdate);

        String format = DateFormat.getDateInstance(DateFormat.SHORT,
                Locale.getDefault()).format(date);

        return format;

    }

    /**
     * Overload for a Date that returns null for null input instead of throwing.
     */
    public String toDateLocale(Date d)
    {
        if(d == null)
        {
            return null;
        }
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(d);
    }

    /**
     * The toast uses the application context, which outlives this fragment, and the screen then
     * closes.
     */
    @Override
    public void onUserInvitationSendSucceeded()
    {
        Context ctx = getContext();
        if (ctx != null)
        {
            ctx = ctx.getApplicationContext();
            if (ctx != null)
            {

                String str = String.format(getString(R.string.invitation_sent_toast_message), mInvitation.getEmailAddress());
                Toast.makeText(ctx, str, Toast.LENGTH_LONG).show();
            }
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null)
        {
            fragmentManager.popBackStack();
        }

    }


    @Override
    public void onUserInvitationSendFailed(int resultCode, ErrorResponse errorResponse)
    {

    }

    /**
     * A successful delete closes the management screen and returns to whatever was below it on the
     * back stack.
     */
    @Override
    public void onUserInvitationDeleteSucceeded()
    {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null)
        {
            fragmentManager.popBackStack();
        }

    }

    @Override
    public void onUserInvitationDeleteFailed(int resultCode, ErrorResponse errorResponse)
    {

    }
}
