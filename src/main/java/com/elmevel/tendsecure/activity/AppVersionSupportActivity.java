/*
 * Shows the blocking upgrade dialog for an app version the server marks UNSUPPORTED. It rebuilds
 * AppVersionSupportInfo from the archived string in the "appVersionSupportInfo" extra, then checks
 * the current version's status. The dialog text depends on two checks: whether the installed app's
 * label differs from the new version's name, and whether the device OS meets the new version's
 * minimum. A download button that opens the new version's store id as a URI appears only when the
 * OS is supported and an id exists; otherwise only a close button is offered. A missing or empty
 * extra, info that can't be rebuilt, or any other status leaves the bare layout with no dialog.
 */
package com.elmevel.tendsecure.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.renriza.mobilesdk.AppVersionInfo;
import com.renriza.mobilesdk.AppVersionSupportInfo;
import com.renriza.mobilesdk.ParseUtils;
import com.elmevel.tendsecure.R;

public class AppVersionSupportActivity extends AppCompatActivity implements View.OnClickListener {

    // region * members
    // **************************************************************************************

    private AppVersionSupportInfo mAppVersionSupportInfo;

    // endregion

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_version_support);

        // Must come before checkAppVersionStatus, which reads the field this sets.
        getPassedExtras();

        checkAppVersionStatus();
    }

    // region * passed args
    // **************************************************************************************

    private void getPassedExtras() {
        final Bundle extras = getIntent().getExtras();
        if(extras == null) {
            return;
        }

        final String appVersionSupportInfoString = extras.getString("appVersionSupportInfo");
        // Both null and empty strings skip parsing, so the field stays null.
        if(appVersionSupportInfoString == null || appVersionSupportInfoString.isEmpty()) {
            return;
        }

        mAppVersionSupportInfo = AppVersionSupportInfo.infoFromArchivedString(appVersionSupportInfoString);
    }

    // endregion

    // region * check version n show alert
    // **************************************************************************************

    private void checkAppVersionStatus() {
        if(mAppVersionSupportInfo == null) {
            return;
        }

        final AppVersionInfo currentVersion = mAppVersionSupportInfo.getCurrentVersion();
        if(currentVersion == null) {
            return;
        }

        switch(currentVersion.getStatus()) {
            case UNSUPPORTED: {
                final AppVersionInfo newVersion = mAppVersionSupportInfo.getNewVersion();

                // extract info
                final String osVersion = Build.VERSION.RELEASE;

                // These defaults hold when there is no new version: no download link, no new name,
                // and the OS counts as supported.
                Uri playStoreUri = null;
                String newAppName = null;
                String minOsVersion = null;
                // Stays true unless a non-empty minimum is given and the device is strictly lower;
                // for example device "8.0" against minimum "9.0" compares LESS and gives false,
                // while an equal version still counts as supported.
                boolean osSupportsNewAppVersion = true;

                if(newVersion != null) {
                    minOsVersion = newVersion.getMinOsVersion();
                    if(minOsVersion != null && !minOsVersion.isEmpty()) {
                        osSupportsNewAppVersion = !(ParseUtils.compareVersion(osVersion, minOsVersion) == ParseUtils.VersionComparisonResult.LESS);
                    }

                    newAppName = newVersion.getAppName();

                    final String appStoreId = newVersion.getAppStoreId();
                    if(appStoreId != null) {
                        // The store id is used as the URI directly, and only for the download
                        // button.
                        playStoreUri = Uri.parse(appStoreId);
                    }
                }

                // A non-null name from the server only decides whether a name is used; it is then
                // replaced by the installed app's label, falling back to the server name if the
                // label can't be loaded.
                String appName = currentVersion.getAppName();
                if(appName != null) {
                    final ApplicationInfo applicationInfo = this.getApplicationInfo();
                    final PackageManager packageManager = this.getPackageManager();

                    if(packageManager != null && applicationInfo != null) {
                        appName = (String)applicationInfo.loadLabel(packageManager);
                    }
                }

                String alertTitle = null;
                String alertBody = null;

                // check if the name has changed
                if(appName != null && newAppName != null && !appName.equals(newAppName)) {
                    alertTitle = String.format(getString(R.string.app_version_app_has_moved_alert_title), appName);

                    // check if the reason is an unsupported OS version
                    if(!osSupportsNewAppVersion) {
                        // Format arguments in order are the old name, device OS, required minimum
                        // OS and new name, so the string resource must use that order.
                        alertBody = String.format(getString(R.string.app_version_app_has_moved_upgrade_os_alert_body), appName, osVersion, minOsVersion, newAppName);
                    } else {
                        alertBody = String.format(getString(R.string.app_version_app_has_moved_alert_body), appName, newAppName);
                    }
                } else {
                    // Same name, or either name missing, means a plain upgrade prompt.
                    alertTitle = getString(R.string.app_version_upgrade_your_app_alert_title);

                    // check if the reason is an unsupported OS version
                    if(!osSupportsNewAppVersion) {
                        alertBody = String.format(getString(R.string.app_version_unsupported_app_and_os_alert_body), osVersion, minOsVersion);
                    } else {
                        // Falls back to generic text when no app name is known at all.
                        if(appName != null) {
                            alertBody = String.format(getString(R.string.app_version_unsupported_app_alert_body), appName);
                        } else {
                            alertBody = getString(R.string.app_version_unsupported_generic_app_alert_body);
                        }
                    }
                }

                // alert builder
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(alertTitle);
                builder.setMessage(alertBody);

                // Download needs both a supported OS and a store URI; without either, the dialog
                // offers only close.
                if(osSupportsNewAppVersion && playStoreUri != null) {
                    final Uri uri = playStoreUri;
                    final AppVersionSupportActivity activity = this;

                    // Opens the store URI with ACTION_VIEW; this activity stays open underneath.
                    builder.setPositiveButton(R.string.app_version_download_button_title, (dialogInterface, i) -> {
                        final Intent downloadAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(downloadAppIntent);
                    });
                } else {
                    // With a null listener the button just dismisses the dialog, and the activity
                    // remains on screen.
                    builder.setNegativeButton(R.string.app_version_close_button_title, null);
                }

                builder.show();

                break;
            }
            default: {
                break;
            }
        }
    }

    // endregion

    // * region * OnClickListener // ******************************************************************
    @Override
    public void onClick(View v) {

    }
    // * endregion * OnClickListener // ******************************************************************
}
