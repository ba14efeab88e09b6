/*
 * Shows one friend's access to one camera and lets the user toggle it. onCreate copies the device
 * id and friend alias from the arguments into fields, and onCreateView uses them to pick a layout.
 * A matching friend gets a switch that calls share or unshare; otherwise a pending-friend layout
 * appears. onResume titles the action bar with the friend's display name.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceInfo;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.UserAccess;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;

import java.util.List;

public class UserAccessControlFragment extends Fragment {

    private String userAlias;
    private String deviceId;

    /**
     * The framework recreates fragments through this no-argument constructor and restores their
     * arguments, so state travels in the bundle.
     */
    public UserAccessControlFragment() {}

    /**
     * getPassedArguments reads the bundle without a null check, so an instance with no arguments
     * throws a NullPointerException in onCreate.
     */
    public static UserAccessControlFragment newInstance(String deviceId, String userAlias) {
        UserAccessControlFragment userAccessControlFragment = new UserAccessControlFragment();

        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("userAlias", userAlias);
        userAccessControlFragment.setArguments(bundle);

        return userAccessControlFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArguments();
    }

    private void getPassedArguments() {
        Bundle passedInBundle = getArguments();
        userAlias = passedInBundle.getString("userAlias");
        deviceId = passedInBundle.getString("deviceId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null list, or no alias equal to userAlias, falls through to the pending layout. The
        // first match returns at once.
        List<RenrizaUser> friends = FriendsManager.getInstance().getFriends();
        int layout = R.layout.user_access_control_pending_friend;

        if (friends != null) {
            for(final RenrizaUser friend : friends) {
                if (friend != null && friend.getAlias() != null) {
                    if (friend.getAlias().equals(userAlias)) {
                        View view = inflater.inflate(R.layout.user_access_control_existing_friend, container, false);
                        Switch toggleSwitch = (Switch) view.findViewById(R.id.toggle_switch);
                        Device device = DevicesManager.getInstance().getDeviceById(deviceId);
                        if (device != null) {
                            try {
                                // Any failure along this chain is swallowed and leaves the switch
                                // unchanged.
                                boolean isShared = device.getSettings().getSharing().isSharedWith(friend.getAlias());
                                toggleSwitch.setChecked(isShared);
                            } catch (Exception e) {
                                // Sharing state unavailable; leave the switch as is
                            }
                        }
                        // The listener is attached after setChecked, so setting the initial state
                        // does not itself share or unshare.
                        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The device is fetched again and cast to DeviceInfo at toggle
                                // time. If the id is unknown the toggle does nothing, but the
                                // switch still shows the new state.
                                DeviceInfo deviceWithPermissions = (DeviceInfo) DevicesManager.getInstance().getDeviceById(deviceId);
                                if (deviceWithPermissions == null) {
                                    return;
                                }

                                if (isChecked) {
                                    deviceWithPermissions.share(friend.getAlias());
                                } else {
                                    deviceWithPermissions.unshare(friend.getAlias());
                                }
                            }
                        });
                        return view;
                    }
                }
            }
        }

        View view = inflater.inflate(layout, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If no friend is found for the alias, the title stays as it was.
        RenrizaUser friend = FriendsManager.getInstance().getFriend(userAlias);
        if (friend != null) {
            ((CameraSettingsOptionActivity) getActivity()).setActionBarTitle(friend.getDisplayName());
        }
    }

    private void updateUserAccessPermissions(Device device, String userAlias, boolean hasAccess) {
        List<UserAccess> accessList = device.getUserAccessList();
        if (accessList == null) {
            return;
        }

        for (UserAccess access : accessList) {
        }

    }
}
