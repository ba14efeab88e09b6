/*
 * Lists who a camera is shared with. Rows come first for the user's friends (minus the signed-in
 * user) with their role names for this device, then for active pending invitations, then for an
 * invite action. The device comes from the arguments by id, or by alias when no id is given.
 * onActivityCreated builds the list at once and asks DevicesManager for user access on all
 * devices; on success the list is rebuilt and swapped into the adapter, and on failure only a log
 * line is written. While the fragment is resumed, the action bar's right text shows a "+" that
 * opens the invitation screen. Taps are routed by row id to the invitation screen, to
 * InvitationManagementFragment, or to AccessControlFragment.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renriza.mobilesdk.AccessControlManager;
import com.renriza.mobilesdk.AccessControlRole;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.UserAccess;
import com.renriza.mobilesdk.UserInvitation;
import com.renriza.mobilesdk.UsersManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;
import com.elmevel.tendsecure.adapter.CommonSettingsAdapter;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.elmevel.tendsecure.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharingFragment extends ListFragment implements FragmentOnBackPressedListener,
        DevicesManager.UserAccessForAllDevicesListener {

    private static final String INVITATION_MANAGEMENT = "invitationManagement";
    private static final String USER_ACCESS_CONTROL = "userAccessControl";
    private static final String INVITE_FRIENDS = "invite_friends";
    /**
     * Marks invitation rows, so onListItemClick can tell them from friend rows, whose ids are
     * aliases. Stripping the prefix gives back the invitation id.
     */
    private static final String INVITATION_ID_PREFIX = "_invitation:";
    private static final String INVITATION_ID = "invitationId";
    private static final String INVITATION_FRAG = "invitation";
    private static final String INACTIVE = "Inactive";
    private static final String A_STATUS = "A";
    private static final String ACCESS_LEVEL_ROLE = "access_level_role";
    private static final String ACCESS_FLAG = "access_flag";
    private static final String USER_ALIAS = "userAlias";
    private static final String DEVICE_ID = "deviceId";
    private static final String NO_ACCESS = "noAccess";
    private static final String VIEW_PERM = "View";
    private static final String AUDIO_PERM = "Audio";
    /**
     * Text size for the "+" shown in the action bar.
     */
    private static final int INT32 = 32;

    private String deviceId;
    private String deviceAlias;

    /**
     * getCommonSettingsModels clears, refills and returns this same instance, so every rebuild
     * hands the adapter the same list object.
     */
    private ArrayList<CameraSettingsModel> optionModels = new ArrayList<>();
    private CommonSettingsAdapter sharingSettingsAdapter;
    /**
     * Replaced with a fresh copy of the manager's role list on each friend tap.
     */
    private ArrayList<AccessControlRole> roleList = new ArrayList<>();

    public SharingFragment() {
        // Required empty public constructor
    }

    public static SharingFragment newInstance() {
        SharingFragment fragment = new SharingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArgument();
    }

    private void getPassedArgument() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString(DEVICE_ID);
            deviceAlias = bundle.getString("deviceAlias");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sharing, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows from data already held locally appear right away; the retrieval below can later
        // trigger a rebuild through the success callback.
        setAdapter(getCommonSettingsModels());

        // Retrieve UserAccess
        DevicesManager.getInstance().retrieveUserAccessListForAllDevices(this);
    }

    private void setAdapter(
            ArrayList<CameraSettingsModel> commonSettingsModels) {
        sharingSettingsAdapter = new
                CommonSettingsAdapter(getActivity(), commonSettingsModels);
        setListAdapter(sharingSettingsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((CameraSettingsOptionActivity) getActivity()).setActionBarTitle(
                getString(R.string.sharing));

        // The "+" shows only while resumed; onPause hides it so later screens using the same
        // action bar don't keep it.
        showAddIconInActionBar(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        showAddIconInActionBar(false);
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }


    private void showAddIconInActionBar(boolean show) {
        // Returns early unless Utils.isActivityAlive accepts the host, since the action bar is
        // read from that activity.
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Assumes the action bar already carries a custom view containing actionbar_right_text.
        View customView = actionBar.getCustomView();

        TextView rightText = (TextView) customView.findViewById(R.id.actionbar_right_text);

        if (show) {
            rightText.setText("+");
            rightText.setTextSize(INT32);
            rightText.setVisibility(View.VISIBLE);
            // Each resume sets a new listener, replacing the previous one on the same view.
            rightText.setOnClickListener(view -> handleInviteButtonClick());
        } else {
            rightText.setVisibility(View.GONE);
        }
    }

    /**
     * The id is preferred; with neither id nor alias, the alias lookup receives null.
     */
    private Device getDevice() {
        if (deviceId != null) {
            return DevicesManager.getInstance().getDeviceById(deviceId);
        } else {
            return DevicesManager.getInstance().getDeviceByAlias(deviceAlias);

        }
    }

    public ArrayList<CameraSettingsModel> getCommonSettingsModels() {
        optionModels.clear();

        // When detached, the method returns the list empty, without even the invite row, because
        // getString and getContext need an attached fragment.
        if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
            return optionModels;
        }

        // The friends are presented first, followed by the invitations
        addFriendsToList(optionModels);
        addInvitationsToList(optionModels);

        // Responsible for adding the last row for "Invite Friends" action.
        CameraSettingsModel inviteModelEnabledModel = new CameraSettingsModel(INVITE_FRIENDS);
        inviteModelEnabledModel.setEnabled(true);
        inviteModelEnabledModel.setType("imageAndTextSingleLine");
        inviteModelEnabledModel.setImageResourceId(R.drawable.plus_icon);
        inviteModelEnabledModel.setHeadLine(getString(R.string.share_with));
        // While attached, the invite row is always last, after every friend and invitation row.
        optionModels.add(inviteModelEnabledModel);
        return optionModels;
    }

    private void addFriendsToList(List<CameraSettingsModel> optionModels) {
        List<RenrizaUser> renrizaUsers = FriendsManager.getInstance().getFriends();

        // A null friend list adds no friend rows; invitations are still added after it.
        if (renrizaUsers == null) {
            return;
        }

        // Sort based on the username
        Collections.sort(renrizaUsers, (user1, user2) -> user1.getUsername().compareTo(user2.getUsername()));

        // The signed-in user's id is compared without regard to case, so that user never appears
        // as a friend row.
        String currentUserId = UsersManager.getInstance().getCurrentUser().getUserId();

        for (RenrizaUser renrizaUser : renrizaUsers) {
            if (renrizaUser != null) {
                if (currentUserId != null && currentUserId.equalsIgnoreCase(renrizaUser.getUserId())) {
                    // Skip the current logged in user.
                    continue;
                }
                CameraSettingsModel settingsModel = new CameraSettingsModel(renrizaUser.getAlias());
                settingsModel.setEnabled(true);
                settingsModel.setType("text");
                settingsModel.setHeadLine(renrizaUser.getAlias());
                // Get the updated permission which contains all the user's role IDs for the device.
                ArrayList<String> roleIDList = AccessControlManager.getInstance().getDeviceAccessGrantList(deviceId, renrizaUser.getUserId());

                // Role ids are turned into names through roleForId; ids with no role, or with a
                // null or empty name, are left out of the text but stay in the id list.
                ArrayList<String> roleNameList = new ArrayList<>();
                for (String roleID : roleIDList) {
                    AccessControlRole role = AccessControlManager.getInstance().roleForId(roleID);
                    if (role == null) {
                        continue;
                    }
                    String roleName = role.getName();
                    if (roleName != null && !roleName.isEmpty()) {
                        roleNameList.add(roleName);
                    }
                }

                // The full id list is kept on the model for onListItemClick, which decides the
                // access arguments from it.
                settingsModel.setRoleIDList(roleIDList);
                // The list's toString gives "[Viewer, Admin]", and removing the brackets leaves
                // "Viewer, Admin". An empty list becomes the single no-access entry.
                settingsModel.setDescription(getAccessRoleDescription(
                        roleNameList).toString().replace("[", "").replace(
                        "]", ""));

                optionModels.add(settingsModel);
            }
        }
    }

    private ArrayList<String> getAccessRoleDescription(
            ArrayList<String> rolesIds) {
        // Changes the list it is given: an empty list gets one placeholder, taken from resources
        // when a context exists and otherwise the NO_ACCESS constant.
        if (rolesIds.size() == 0) {
            Context context = getContext();
            if (context != null) {
                rolesIds.add(context.getString(R.string.access_level_no_access_title));
            } else {
                rolesIds.add(NO_ACCESS);
            }
        }
        return rolesIds;
    }

    private void addInvitationsToList(List<CameraSettingsModel> optionModels) {
        Device device = getDevice();

        if (device == null) {
            return;
        }

        // A missing device or a null invitation list adds no invitation rows.
        List<UserInvitation> invitations = device.getUserInvitationList();

        if (invitations == null) {
            return;
        }

        // Sort based on the email address
        Collections.sort(invitations, (invitation1, invitation2) -> invitation1.getEmailAddress().compareTo(invitation2.getEmailAddress()));

        // Invitations are sorted by email address before this loop, and only those with status
        // ACTIVE become rows.
        for (UserInvitation invitation : invitations) {
            if (invitation != null) {
                UserInvitation.Status status = invitation.getStatus();

                // Only consider the ACTIVE ones.
                if (status == UserInvitation.Status.ACTIVE) {
                    // The row id is the prefix plus the invitation id; for example, an id of "abc"
                    // becomes "_invitation:abc".
                    CameraSettingsModel settingsModel =
                            new CameraSettingsModel(INVITATION_ID_PREFIX + invitation.getId());
                    settingsModel.setEnabled(true);
                    settingsModel.setType("text");
                    settingsModel.setHeadLine(invitation.getEmailAddress());
                    settingsModel.setDescription(getString(R.string.invitation_sent_descr));
                    optionModels.add(settingsModel);
                }
            }
        }
    }

    // Helper method to create the permission value to be shown under the user alias text.
    private List<String> getUserAccessPermissions(
            Device device, String renrizaUserId) {
        // Returns a one-entry list with the live stream title only when the device's sharing
        // settings include the user. It returns null for missing input, for no share, or for any
        // exception thrown while reading the settings.
        if (device == null || renrizaUserId == null) {
            return null;
        }

        List<String> permissions = new ArrayList<>();

        try {
            if (device.getSettings().getSharing().isSharedWith(renrizaUserId)) {
                String pStr = getString(R.string.live_stream_permission_title);
                permissions.add(pStr);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return permissions;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CameraSettingsModel settingsModel =
                (CameraSettingsModel) l.getAdapter().getItem(position);
        // The model is read from the adapter; a null model or id ends the tap with no navigation.
        if (settingsModel == null) {
            return;
        }
        String id2 = settingsModel.getId();
        if (id2 == null) {
            return;
        }

        // The invite id is checked before the prefix, and any id matching neither is treated as a
        // friend's alias.
        if (INVITE_FRIENDS.equals(id2)) {
            // Invite users.
            handleInviteButtonClick();
        } else if (id2.startsWith(INVITATION_ID_PREFIX)) {
            // Go to the invitation management.
            int substrIdx = INVITATION_ID_PREFIX.length();
            // For example, "_invitation:abc" with a prefix length of 12 gives "abc".
            String invitationId = id2.substring(substrIdx);   // Extract invitation ID.
            InvitationManagementFragment invitationManagementFragment =
                    new InvitationManagementFragment();

            Bundle bundle = new Bundle();
            bundle.putString(DEVICE_ID, deviceId);
            bundle.putString(INVITATION_ID, invitationId);

            invitationManagementFragment.setArguments(bundle);
            BaseFragmentActivity.replaceFragment(R.id.container,
                    getFragmentManager(),
                    invitationManagementFragment,
                    INVITATION_MANAGEMENT);
        } else {
            // Go to the friend management.
            AccessControlFragment userAccessControlFragment = new AccessControlFragment();
            Bundle bundle = new Bundle();
            // A fresh copy of the manager's roles is taken on each tap, so it reflects the latest
            // role statuses.
            roleList = new ArrayList<AccessControlRole>(AccessControlManager.getInstance().getRoleList());
            ArrayList<String> roleListId = settingsModel.getRoleIDList();
            int size = roleListId.size();
            if (!roleListId.isEmpty()) {
                // Only the user's first role id is checked. flag turns false when that role is in
                // the list with status INACTIVE, and stays true when it is not found.
                boolean flag = true;
                for (int i = 0; i < roleList.size(); i++) {
                    AccessControlRole accessControlRole = roleList.get(i);
                    if (accessControlRole.getId().equals(roleListId.get(0))) {
                        if (accessControlRole.getStatus() == AccessControlRole.Status.INACTIVE) {
                            flag = false;
                        }
                    }
                }
                // A single role passes its own id; more than one role passes the fixed value "2"
                // instead. Either way the flag from the first role goes with it.
                if (size == 1) {
                    bundle.putString(ACCESS_LEVEL_ROLE, roleListId.get(0));
                    bundle.putBoolean(ACCESS_FLAG, flag);
                } else {
                    bundle.putString(ACCESS_LEVEL_ROLE, "2");
                    bundle.putBoolean(ACCESS_FLAG, flag);
                }
            } else {
                // A user with no roles gets NO_ACCESS and a true flag.
                bundle.putString(ACCESS_LEVEL_ROLE, NO_ACCESS);
                bundle.putBoolean(ACCESS_FLAG, true);
            }
            bundle.putString(DEVICE_ID, deviceId);
            // For friend rows the id is the friend's alias, so it is passed under the alias key.
            bundle.putString(USER_ALIAS, id2);

            userAccessControlFragment.setArguments(bundle);
            BaseFragmentActivity.replaceFragment(R.id.container, getFragmentManager(), userAccessControlFragment, USER_ACCESS_CONTROL);
        }
    }

    private void handleInviteButtonClick() {
        // Both the "+" in the action bar and the invite row lead here, opening InvitationFragment
        // for this device.
        BaseFragmentActivity.replaceFragment(R.id.container, getFragmentManager(),
                InvitationFragment.newInstance(deviceId), INVITATION_FRAG);
    }

    ///////////////////////////////////////
    /// UserAccessForAllDevicesListener ///
    ///////////////////////////////////////

    @Override
    public void onUserAccessForAllDevicesRetrievalSucceeded() {
        LogUtils.println("------ onUserAccessForAllDevicesRetrievalSucceeded");

        // The guard covers a callback that arrives before setAdapter has run; otherwise the rows
        // are rebuilt from the now-updated data.
        if (sharingSettingsAdapter != null) {
            sharingSettingsAdapter.swapItems(getCommonSettingsModels());
        }
    }

    @Override
    public void onUserAccessForAllDevicesRetrievalFailed(
            int responseCode, ErrorResponse errorResponse) {
        // Failure is only logged; the rows already shown stay as they are.
        LogUtils.println("------ onUserAccessForAllDevicesRetrievalFailed: " + "responseCode=" + responseCode);
    }

    ////////////////////
    /// Public APIs ///
    ///////////////////

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    ////////////////////
    // Helper methods //
    ////////////////////

    private List<String> getUserAccessPermissions(
            List<UserAccess> userAccessArray, String userId) {
        // Null input returns null. Otherwise it returns [View, Audio] for the first entry that
        // matches the user, is not INACTIVE and grants LIVE, MANAGE or ADMIN.
        if (userAccessArray == null || userId == null) {
            return null;
        }

        List<String> permissions = new ArrayList<>();

        for (UserAccess access : userAccessArray) {
            if (access != null && access.getStatus() != UserAccess.Status.INACTIVE && userId.equals(access.getUserId())) {
                switch (access.getAccessType()) {
                    case LIVE:
                    case MANAGE:
                    case ADMIN:
                        // Live, Manage and Admin access all grant view and audio permission.
                        permissions.add(VIEW_PERM);
                        permissions.add(AUDIO_PERM);

                        // All permissions have been found.
                        return permissions;

                    default:
                        // No access rights for other access types. Check the next access entry.
                        break;
                }
            }
        }

        // Empty when no entry qualifies, which differs from the null returned for missing input.
        return permissions;
    }
}
