package com.elmevel.tendsecure.util;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;

import java.util.Comparator;

/**
 * A comparator that orders device aliases.
 * <p>
 * The user's own Devices come before the other Devices. Within each group the
 * Devices are sorted alphabetically by display name, ignoring case; a Device
 * without a display name comes first.
 * </p>
 */
public class DeviceComparator implements Comparator<String> {

  @Override
  public int compare(String key1, String key2) {
    // Both devices are looked up on every comparison, so a sort does two lookups per compare.
    Device device1 = DevicesManager.getInstance().getDeviceByAlias(key1);
    Device device2 = DevicesManager.getInstance().getDeviceByAlias(key2);

    boolean isMine1;
    boolean isMine2;
    try {
      // A missing device, or a null inside isMyDevice, counts as not mine.
      isMine1 = device1.isMyDevice();
    } catch (NullPointerException e) {
      isMine1 = false;
      e.printStackTrace();
    }
    try {
      isMine2 = device2.isMyDevice();
    } catch (NullPointerException e) {
      isMine2 = false;
      e.printStackTrace();
    }
    if (isMine1) {
      if (!isMine2) return -1;
    } else {
      if (isMine2) return 1;
    }

    // Else both devices have the same ownership, compare their Settings.getDisplayName().
    String displayName1 = null;
    String displayName2 = null;

    try {
      // Each name is read in its own try. A failed lookup leaves only that name null.
      displayName1 = device1.getSettings().getDisplayName();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    try {
      displayName2 = device2.getSettings().getDisplayName();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    // Null names sort before any non-null name.
    if (displayName1 == null && displayName2 == null) return 0;
    if (displayName1 == null) return -1;
    if (displayName2 == null) return 1;

    return displayName1.compareToIgnoreCase(displayName2);
  }
}
