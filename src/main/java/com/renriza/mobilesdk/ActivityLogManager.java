/*
 * Builds activity log items and hands them to one shared ActivityLogRequestHandler, which posts
 * them under the name from getRequestName and reports back through LogPostListener. sendLog is the
 * direct path for callers that already hold a filled item. buildAndSendLog first validates its
 * inputs, then fills in a notification-category failure item. Validation failures never reach the
 * sender; they are reported to the listener at once as an ErrorResponse with code 0.
 */
package com.renriza.mobilesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityLogManager extends PendingStateStore {

    private static final ActivityLogManager instance = new ActivityLogManager();

    /**
     * onLogPostFailed also carries the validation errors raised in this class, which always arrive
     * with errorCode 0.
     */
    public interface LogPostListener extends ApiMarker {
        void onLogPostSucceeded();
        void onLogPostFailed(int errorCode, ErrorResponse response);
    }

    private static final ActivityLogRequestHandler logSender = new ActivityLogRequestHandler();

    public static void sendLog(LogItem logItem, LogPostListener listener) {
        logSender.postLogItem(getRequestName(), logItem, listener);
    }

    /**
     * Checks run in the order action, description, user, then alias, and the first failure ends
     * the call, so only one missing field is reported. A null or empty alias falls back to the
     * username, and userAlias is reported only when both are empty. The item is always an ISSUE
     * with action_result_failed.
     */
    static void buildAndSendLog(String action, String description, String data2, RenrizaUser user, LogPostListener listener) {

        if(action == null || action.isEmpty()) {
            if(listener != null) {
                reportMissingParameter("action", listener);
            }
            return;
        }

        if(description == null || description.isEmpty()) {
            if(listener != null) {
                reportMissingParameter("description", listener);
            }
            return;
        }

        if(user == null) {
            if(listener != null) {
                reportMissingParameter("userAlias", listener);
            }
            return;
        }

        String alias = user.getAlias();

        if(alias == null || alias.isEmpty()){
            alias = user.getUsername();

            if(alias == null || alias.isEmpty()) {
                if(listener != null) {
                    reportMissingParameter("userAlias", listener);
                }
                return;
            }
        }

        LogItem logItem = new LogItem();

        logItem.setUserAlias(alias);
        logItem.setLogType(LogItem.LogType.ISSUE);
        logItem.setCategory("notification");
        logItem.setAction(action);
        logItem.setCode("action_result_failed");
        logItem.setDescr(description);

        // data2, the app version and the app id are set only when non-empty, so empty values never
        // overwrite the item's defaults.
        if(data2 != null && !data2.isEmpty()) {
            logItem.setData2(data2);
        }

        // The app name comes from ApplicationInfo, while the version and id come from PackageInfo.
        // A failed lookup leaves the version and id unset but still sends the item.
        Context context = SdkConfig.getAppContext();
        if(context != null) {
            PackageManager pm = context.getPackageManager();
            if(pm != null) {
                ApplicationInfo ai = context.getApplicationInfo();
                if(ai != null) {
                    logItem.setClientAppName(ai.loadLabel(pm).toString());
                }
                try {
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    String version = pi.versionName;
                    if(version != null && !version.isEmpty()) {
                        logItem.setClientAppVersion(version);
                    }
                    String appId = pi.packageName;
                    if(appId != null && !appId.isEmpty()) {
                        logItem.setClientAppId(appId);
                    }
                }
                catch(PackageManager.NameNotFoundException nnfe) {
                    nnfe.printStackTrace();
                }
            }
        }

        sendLog(logItem, listener);
    }

    /**
     * Wraps one field error with code sendActivityLogFailed in an ErrorResponse and calls the
     * listener on the current thread. A null listener or an empty field name means nothing is
     * reported.
     */
    private static void reportMissingParameter(String fieldName, final LogPostListener listener) {

        if(listener == null) return;

        if(fieldName == null || fieldName.isEmpty()) {
            return;
        }

        Error error = new Error();
        error.setCode("sendActivityLogFailed");
        error.setField(fieldName);
        error.setDescription("Invalid or missing parameter value.");
        List<Error> errorList = new ArrayList<Error>();
        errorList.add(error);
        ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.setErrors(errorList);
        listener.onLogPostFailed(0, errorResponse);
    }
}
