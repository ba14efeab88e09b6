/*
 * Lets the owner pick an access level for one friend on one camera, or remove that friend, and
 * sends the choice to the device SDK. onCreateView reads the role, device id, friend alias and a
 * validity flag from the arguments. It resolves the alias to a user id and collects the names of
 * roles that existing grants for the same device and user carry. It then shows or hides a warning
 * built from those names. Picking a row creates or updates the grant and sends it through
 * grantDirectAccess, with this fragment as the callback, then sends each other active grant for
 * the pair as inactive.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renriza.mobilesdk.AccessControlManager;
import com.renriza.mobilesdk.AccessControlRole;
import com.renriza.mobilesdk.AccessGrant;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.RenrizaUser;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;
import com.elmevel.tendsecure.adapter.AccessLevelSelectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class AccessControlFragment extends Fragment implements DevicesManager.DirectAccessGrantListener {

    /**
     * Bundle keys read in onCreateView and onResume.
     */
    private static final String ACCESS_LEVEL_ROLE = "access_level_role";
    private static final String DEVICE_ID = "deviceId";
    private static final String USER_ALIAS = "userAlias";
    @BindView(R.id.access_level_choise_descr)
    TextView descr;
    @BindView(R.id.access_level_choice)
    RecyclerView recyclerView;

    @BindView(R.id.delete_btn)
    Button deleteButton;

    /**
     * Read from the access_flag argument and defaults to false, so a missing flag shows the
     * warning for any role other than "2".
     */
    private boolean accessValidFlag = false;

    private static final String ACCESS_FLAG = "access_flag";
    private static final String INACTIVE = "Inactive";
    private static final String ACTIVE = "Active";
    /**
     * Sentinel role meaning no access. It is the starting role when the fragment has no arguments.
     * Picking it marks the grant INACTIVE instead of replacing the grant's role id.
     */
    private static final String NO_ACCESS = "noAccess";


    private AccessLevelSelectionAdapter mAccessLevelSelectionAdapter;

    /**
     * Starts as the role from the arguments and is overwritten by every selection made in the
     * list.
     */
    private String accessLevelRole;
    private String deviceId;
    private String userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_access_level_selection, container, false);
        ButterKnife.bind(this, view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        final Bundle b = getArguments();
        // Default for when there are no arguments, so the role check and the adapter below still
        // get a value.
        accessLevelRole = NO_ACCESS;

        if (b != null) {
            accessValidFlag = b.getBoolean("access_flag", false);
            // Original access role
            accessLevelRole = b.getString(ACCESS_LEVEL_ROLE);
            // The id of the device
            deviceId = b.getString(DEVICE_ID);
            // The lookup result is dereferenced directly, so deviceId has to match a device the
            // devices manager already knows. Its display name fills the description text.
            String desc = DevicesManager.getInstance().getDeviceById(deviceId).getSettings().getDisplayName();
            descr.setText(getString(R.string.access_control_selection_description, desc));
        }

        String userAlias = (b != null) ? b.getString(USER_ALIAS) : null;


        // The alias is turned into a friend record, and the friend's user id is what the grant
        // lookups and the delete call use. With no alias or an unknown friend, userId stays null.
        RenrizaUser friend = (userAlias != null) ? FriendsManager.getInstance().getFriend(userAlias) : null;
        final String userId = (friend != null) ? friend.getUserId() : null;

        List<AccessGrant> grants = AccessControlManager.getInstance().getAccessGrantList();
        List<String> otherRoleNames = new ArrayList<>();

        // Roles are gathered only when the grant list and both ids are non-empty. Otherwise otherRoleNames
        // stays empty and the warnings below show an empty role list.
        if (grants != null && !grants.isEmpty() && deviceId != null && !deviceId.isEmpty() && userId != null && !userId.isEmpty()) {
            for (AccessGrant grant : grants) {
                if (grant != null) {
                    String grantDeviceId = grant.getDeviceId();
                    String grantUserId = grant.getUserId();
                    // Only grants for exactly this device and this user count. Their role ids are
                    // mapped to role names, skipping unknown roles and blank names. Duplicates are
                    // kept, so two grants with the same role add that name twice.
                    if (deviceId.equals(grantDeviceId) && userId.equals(grantUserId)) {
                        AccessControlManager acm = AccessControlManager.getInstance();
                        AccessControlRole role = acm.roleForId(grant.getRoleId());
                        if (role != null) {
                            String roleName = role.getName();
                            if ((roleName != null) && !roleName.isEmpty()) {
                                otherRoleNames.add(roleName);
                            }
                        }
                    }
                }
            }
        }

        // The message label to notify the user that his new access will have no effect
        // because it exist another access for the same user on the same deviceId
        TextView warningLabel = (TextView) view.findViewById(R.id.access_level_choise_message);

        // Role "2" always shows the warning, using the label's own layout text as the format.
        // Other roles show it only when accessValidFlag is false.
        if (accessLevelRole.equals("2")) {
            String message = warningLabel.getText().toString();
            // The list's toString gives "[A, B]", and stripping the brackets leaves "A, B". An
            // empty list becomes an empty string.
            String msgThatUser = String.format("%1$s", otherRoleNames.toString());
            msgThatUser = msgThatUser.replace("[", "").replace("]", "");
            // The text goes through String.format only when it holds a %1$s placeholder, so a
            // plain label is shown unchanged.
            if (message.contains("%1$s")) {
                message = String.format(message, msgThatUser);
                warningLabel.setText(message);
            } else {
                warningLabel.setText(message);
            }

            warningLabel.setVisibility(View.VISIBLE);
        } else {
            if (accessValidFlag) {
                // the new access will have effect so dont show the warning label

                warningLabel.setVisibility(View.INVISIBLE);
                warningLabel.setVisibility(View.GONE);
            } else {
                // the new access will have no effect so show a warning label

                Context context = getContext();
                // getContext returns null once the fragment is detached. In that case the label
                // keeps its layout state.
                if (context != null) {
                    final String roleInvalidMessage = context.getString(R.string.access_control_role_invalid_message);

                    String msgThatUser = String.format("%1$s", otherRoleNames.toString());
                    msgThatUser = msgThatUser.replace("[", "").replace("]", "");
                    if (roleInvalidMessage.contains("%1$s")) {
                        String formattedMessage = String.format(roleInvalidMessage, msgThatUser);
                        warningLabel.setText(formattedMessage);
                    } else {
                        warningLabel.setText(roleInvalidMessage);
                    }

                    warningLabel.setVisibility(View.VISIBLE);
                }
            }
        }

        // Captured so the anonymous listeners below can pass this fragment as the grant callback
        // and write the selected role back to it.
        final AccessControlFragment fr = this;

        AccessLevelSelectionAdapter.AccessLevelSelectionListener mAccessLevelSelectionListener =
                new AccessLevelSelectionAdapter.AccessLevelSelectionListener() {
                    @Override
                    public void onAccessLevelSelected(View view, String accessLevelRole) {
                        LogUtils.println("----- AccessLevelSelectionListener: role selected=" + accessLevelRole);

                        // Get the existing access grant
                        AccessControlManager acm = AccessControlManager.getInstance();
                        AccessGrant ag = acm.getAccessGrant(deviceId, userId);
                        // When no grant exists for the pair, a new one is built with the picked
                        // role, even when that role is noAccess.
                        if (ag == null) {
                            // If it's a new access create
                            ag = new AccessGrant(deviceId, userId, accessLevelRole);
                        } else {
                            // Else update the role if not no access
                            if (!NO_ACCESS.equals(accessLevelRole)) {
                                ag.setRoleId(accessLevelRole);
                            }
                        }


                        // Update the status (active/inactive)
                        if (accessLevelRole == null || accessLevelRole.equalsIgnoreCase(NO_ACCESS)) {
                            // A null or noAccess role makes the grant INACTIVE, and any other role
                            // makes it ACTIVE.
                            ag.setStatus(AccessGrant.Status.INACTIVE);
                        } else {
                            ag.setStatus(AccessGrant.Status.ACTIVE);
                        }

                        DevicesManager devicesManager = DevicesManager.getInstance();
                        devicesManager.grantDirectAccess(ag, fr);

                        // Finally disable all the other access grants for the same deviceID and userId
                        List<AccessGrant> liaccess = acm.getActiveAccessGrantList(deviceId, userId);
                        // Each deactivation is a separate grantDirectAccess call, so the callbacks
                        // below can fire several times for one pick.
                        for (AccessGrant hold : liaccess) {
                            // Grants with a null id are skipped, and ids are compared ignoring
                            // case. If the new grant has no id yet, equalsIgnoreCase(null) is
                            // false, so every other active grant that has an id is deactivated.
                            if (hold.getId() != null && !hold.getId().equalsIgnoreCase(ag.getId())) {
                                hold.setStatus(AccessGrant.Status.INACTIVE);
                                devicesManager.grantDirectAccess(hold, fr);
                            }
                        }

                        // Keeps the field in step with the latest pick. The adapter was built from
                        // the initial role only.
                        fr.accessLevelRole = accessLevelRole;
                    }
                };
        // The adapter starts from the argument role, or noAccess when there are no arguments, and
        // reports picks to the listener above.
        mAccessLevelSelectionAdapter = new AccessLevelSelectionAdapter(accessLevelRole, mAccessLevelSelectionListener, true);
        recyclerView.setAdapter(mAccessLevelSelectionAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        deleteButton.setVisibility(View.VISIBLE);

        // The confirmation dialog deletes the friend by the resolved userId. On success the
        // fragment pops itself off the back stack, and a failure leaves the screen as it is.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                //this is to remove an friend
                AlertDialog.Builder builder = new AlertDialog.Builder(fr.getContext());
                builder.setTitle(R.string.delete_friend_alert_title);
                List<String> devices = DevicesManager.getInstance().getDeviceAliasList(DevicesManager.DeviceOwner.MINE, false);
                int size = (devices != null) ? devices.size() : 0;

                builder.setMessage(R.string.delete_friend_multi_devices_alert_body);
                builder.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FriendsManager.getInstance().deleteFriend(userId, true, new FriendsManager.FriendDeleteListener() {
                            @Override
                            public void onFriendDeleteSucceeded() {
                                fr.getFragmentManager().popBackStack();
                            }

                            @Override
                            public void onFriendDeleteFailed(int i, ErrorResponse errorResponse) {
                            }
                        });

                    }

                });
                builder.setNegativeButton(R.string.cancel_txt, null);
                builder.create().show();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle b = getArguments();
        String title = getString(R.string.changing_access);


        // The action bar shows the friend's alias when the arguments carry one, otherwise the
        // generic changing-access title.
        if (b != null) {
            if (b.containsKey(USER_ALIAS)) {
                title = b.getString(USER_ALIAS);
            }
        }
        CameraSettingsOptionActivity activity = (CameraSettingsOptionActivity) getActivity();

        // The cast requires the host to be CameraSettingsOptionActivity. Any other host throws
        // ClassCastException.
        activity.setActionBarTitle(title);
    }

    /**
     * Grant results are only logged. Neither the list nor the warning is refreshed on success or
     * failure.
     */
    @Override
    public void onDirectAccessGrantSucceeded() {
        LogUtils.println("----- onDirectAccessGrantSucceeded");
    }

    @Override
    public void onDirectAccessGrantFailed(int errorCode, ErrorResponse errorResponse) {
        LogUtils.println("----- onDirectAccessGrantFailed: errorCode: " + errorCode);
    }
}
