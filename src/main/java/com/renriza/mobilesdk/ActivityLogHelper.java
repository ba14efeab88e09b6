/*
 * Collects timed milestones for one video attempt and one audio attempt at a media connection, and
 * posts each attempt as a single live_stream media_connection log item. Callers start a log,
 * report milestones such as first data or first key frame as they happen, and finally flush with a
 * result code. A timeout task scheduled at start flushes the attempt as failed if nothing else
 * flushes it first. Milestone flags, counters and descriptions are shared instance state guarded
 * by the instance lock, and the timeout tasks take that same lock on a background thread. Posting
 * goes through ActivityLogManager, which reports the outcome back through the listener methods
 * here.
 */
package com.renriza.mobilesdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.JsonObject;
import com.renriza.im.ServerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityLogHelper implements ActivityLogManager.LogPostListener {
    private static final String TAG = ActivityLogHelper.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so the constructor's background thread starts then,
     * and getInstance hands out this object.
     */
    private static final ActivityLogHelper instance = new ActivityLogHelper();
    private String deviceAlias;
    /**
     * Each milestone flag below is set once per attempt and cleared only by the matching reset
     * method. The failure-code methods read the flags in order to find the first step not reached.
     */
    private boolean videoLogStarted = false;
    private boolean audioLogStarted = false;
    private boolean videoConnected = false;
    private boolean firstIncomingVideoData = false;
    private boolean firstVideoData = false;
    private boolean firstKeyFrame = false;
    private boolean firstKeyFrameDecoded = false;
    /**
     * Counts frames reported since the last reset. Its value at the moment setGotFirstKeyFrame
     * runs is written under the sk key.
     */
    private long videoFrameCount = 0;
    private boolean audioConnected = false;
    private boolean firstIncomingAudioData = false;
    private boolean firstAudioData = false;
    /**
     * The connection type is a prefix for every cn value. Reset does not clear it, so it carries
     * over into the next attempt until it is set again.
     */
    private String lastVideoConnectionType;
    private String lastAudioConnectionType;
    private Handler videoHandler;
    private Handler audioHandler;
    /**
     * The accumulated items are keyed by step index and elapsed time. Reset replaces each
     * description with a new empty object.
     */
    private JsonObject videoLogDescription = new JsonObject();
    private JsonObject audioLogDescription = new JsonObject();
    /**
     * The item counts decide which item is the first after a reset, and the start times are the
     * base for every later item's elapsed time.
     */
    private int videoItemCount = 0;
    private int audioItemCount = 0;
    private long videoLogStartTime = 0;
    private long audioLogStartTime = 0;

    public static ActivityLogHelper getInstance() {
        return instance;
    }

    /**
     * Both handlers share one looper thread, so the video and audio timeout tasks run one after
     * the other, never at the same time.
     */
    public ActivityLogHelper() {
        HandlerThread thread = new HandlerThread("ActivityLogThread");
        thread.start();
        videoHandler = new Handler(thread.getLooper());
        audioHandler = new Handler(thread.getLooper());
    }

    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

    /**
     * Marks the video log open and schedules videoTimeoutTask. The server timeout is multiplied by
     * 1000 because postDelayed takes milliseconds. Calling this twice before a reset leaves two
     * pending copies of the task, and resetVideoLog removes both.
     */
    public synchronized void startVideoLog() {
        videoLogStarted = true;
        videoHandler.postDelayed(videoTimeoutTask, ServerManager.getMediaConnectionLogTimeout() *1000);
    }

    public boolean isVideoLogStarted() {
        return videoLogStarted;
    }

    public synchronized void startAudioLog() {
        audioLogStarted = true;
        audioHandler.postDelayed(audioTimeoutTask, ServerManager.getMediaConnectionLogTimeout() * 1000);
    }

    public boolean isAudioLogStarted() {
        return audioLogStarted;
    }

    synchronized void markVideoConnected() {
        videoConnected = true;
    }

    public boolean gotFirstIncomingVideoData() {
        return firstIncomingVideoData;
    }

    /**
     * Only sets the flag. Unlike the other milestones, it records no item and does not require a
     * started log.
     */
    public synchronized void setGotFirstIncomingVideoData() {
        firstIncomingVideoData = true;
    }

    public boolean gotFirstVideoData() {
        return firstVideoData;
    }

    /**
     * Ignored until startVideoLog has run. Otherwise it adds a GD item tagged with the current
     * connection type: for example, type relay gives a cn of "relay GD", and an empty type gives
     * "GD" after trimming.
     */
    public synchronized void setGotFirstVideoData() {
        if(!videoLogStarted) return;
        firstVideoData = true;
        Bundle bundle = new Bundle();
        bundle.putString("cn", (getLastVideoConnectionType()+" GD").trim());
        addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
    }

    synchronized void incrementVideoFrameCount() {
        videoFrameCount++;
    }

    public boolean gotFirstKeyFrame() {
        return firstKeyFrame;
    }

    /**
     * Records the key-frame item together with the number of frames counted so far. For example,
     * 42 counted frames give an sk of "42".
     */
    public synchronized void setGotFirstKeyFrame() {
        if(!videoLogStarted) return;

        firstKeyFrame = true;
        Bundle bundle = new Bundle();
        bundle.putString("cn", (getLastVideoConnectionType()+" KF").trim());
        bundle.putString("sk", String.valueOf(videoFrameCount));
        addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
    }

    public boolean decodedFirstKeyFrame() {
        return firstKeyFrameDecoded;
    }

    /**
     * Adds two items in a row, DS and then SC, both stamped with the current time. The same bundle
     * is reused, and the second put replaces the cn value.
     */
    public synchronized void setDecodedFirstKeyFrame() {
        if(!videoLogStarted) return;

        firstKeyFrameDecoded = true;
        Bundle bundle = new Bundle();
        bundle.putString("cn", (getLastVideoConnectionType()+" DS").trim());
        addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
        bundle.putString("cn", (getLastVideoConnectionType()+" SC").trim());
        addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
    }

    synchronized void markAudioConnected() {
        audioConnected = true;
    }

    public boolean gotFirstIncomingAudioData() {
        return firstIncomingAudioData;
    }

    public synchronized void setGotFirstIncomingAudioData() {
        firstIncomingAudioData = true;
    }

    public boolean gotFirstAudioData() {
        return firstAudioData;
    }

    public synchronized void setGotFirstAudioData() {
        if(!audioLogStarted) return;

        firstAudioData = true;
        Bundle bundle = new Bundle();
        bundle.putString("cn", (getLastAudioConnectionType()+" GD").trim());
        addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
    }

    public String getLastVideoConnectionType() {
        return lastVideoConnectionType;
    }

    public void setLastVideoConnectionType(String lastVideoConnectionType) {
        this.lastVideoConnectionType = lastVideoConnectionType;
    }

    public String getLastAudioConnectionType() {
        return lastAudioConnectionType;
    }

    public void setLastAudioConnectionType(String lastAudioConnectionType) {
        this.lastAudioConnectionType = lastAudioConnectionType;
    }

    /**
     * Returns the first milestone not reached, checking in pipeline order: connection, incoming
     * data, first data, key frame, then decode. For example, an attempt that connected and saw
     * incoming data but no first data gives ND. Returns null when every step was reached. Each
     * code starts with a space so it can be appended directly to the connection type.
     */
    String getVideoFailureCode() {
        String code = null;

        if(!videoConnected) {
            code = " NC";
        }
        else if(!firstIncomingVideoData) {
            code = " NI";
        }
        else if(!firstVideoData) {
            code = " ND";
        }
        else if(!firstKeyFrame) {
            code = " NK";
        }
        else if(!firstKeyFrameDecoded) {
            code = " DF";
        }

        return code;
    }

    /**
     * Same as the video chain, but audio has only three steps: connection, incoming data and first
     * data.
     */
    String getAudioFailureCode() {
        String code = null;

        if(!audioConnected) {
            code = " NC";
        }
        else if(!firstIncomingAudioData) {
            code = " NI";
        }
        else if(!firstAudioData) {
            code = " ND";
        }

        return code;
    }

    /**
     * Adds an item only when some step is missing, so a fully successful attempt adds nothing. The
     * log must already be started, because the add method drops items otherwise.
     */
    public synchronized void addStandardVideoConnectionErrorLog() {
        String failureCode = getVideoFailureCode();

        if(failureCode != null) {
            Bundle bundle = new Bundle();
            bundle.putString("cn", (getLastVideoConnectionType()+failureCode).trim());
            addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
        }
    }

    public synchronized void addStandardAudioConnectionErrorLog() {
        String failureCode = getAudioFailureCode();

        if(failureCode != null) {
            Bundle bundle = new Bundle();
            bundle.putString("cn", (getLastAudioConnectionType()+failureCode).trim());
            addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
        }
    }

    /**
     * Builds one entry per call. The first entry after a reset also stores the wall-clock time
     * under tm, formatted as yyyyMMddHHmmssZ, and becomes time zero. Each key is the zero-padded
     * index plus the elapsed milliseconds: the first item is 00_0, and a third item 1500 ms later
     * is 02_1500.
     */
    public synchronized void addVideoConnectionLogDescriptionItem(long time, Bundle bundle) {
        if(!videoLogStarted) return;

        videoItemCount++;

        JsonObject jsonObject = new JsonObject();
        if(videoItemCount == 1) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
            String dateString = dateFormat.format(new Date(time));
            videoLogStartTime = time;
            jsonObject.addProperty("tm", dateString);
        }
        String stepStartTime = String.format(Locale.US,"%02d",videoItemCount-1)+"_"+(time-videoLogStartTime);

        try {
            for(String key : bundle.keySet()) {
                jsonObject.addProperty(key, bundle.getString(key));
            }
            videoLogDescription.add(stepStartTime, jsonObject);
        } catch (Exception e)   {
            e.printStackTrace();
        }
    }

    /**
     * Same as the video version, except the elapsed time is in seconds as a double. The first item
     * is 00_0.0, and a third item 1500 ms after it becomes 02_1.5.
     */
    public synchronized void addAudioConnectionLogDescriptionItem(long time, Bundle bundle) {
        if(!audioLogStarted) return;

        audioItemCount++;

        JsonObject jsonObject = new JsonObject();
        if(audioItemCount == 1) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
            String dateString = dateFormat.format(new Date(time));
            audioLogStartTime = time;
            jsonObject.addProperty("tm", dateString);
        }
        double stepStartTime = (time-audioLogStartTime)/1000.0;
        String stepStartTimeString = String.format(Locale.US,"%02d", audioItemCount-1) + "_" + stepStartTime;

        try {
            for(String key : bundle.keySet()) {
                jsonObject.addProperty(key, bundle.getString(key));
            }
            audioLogDescription.add(stepStartTimeString, jsonObject);
        } catch (Exception e)   {
            e.printStackTrace();
        }
    }

    /**
     * Drops the post when the description is null or serializes to {}, which is what a flush with
     * no recorded items sends. Otherwise it fills a LogItem with the user and device aliases,
     * category, action, result code and host-app details, then passes it to ActivityLogManager
     * with this object as listener. Exceptions are swallowed so that a logging failure does not
     * reach the caller.
     */
    public void postMediaConnectionLog(String deviceAlias, String actionResultCode, JsonObject logDescription) {

        try {

            if(logDescription == null || logDescription.isJsonNull()) return;
            String logDescriptionString = logDescription.toString();
            if(logDescriptionString == null || logDescriptionString.isEmpty() || "{}".equals(logDescriptionString)) return;

            LogItem logItem = new LogItem();
            String alias = null;

            // If any step of the lookup yields null, the resulting NullPointerException is caught
            // and the alias stays null.
            try {
                alias = AuthenticationManager.getInstance().getCurrentUser().getAlias();
            }
            catch(NullPointerException npe) {
                npe.printStackTrace();
            }

            logItem.setUserAlias(alias);
            logItem.setDeviceAlias(deviceAlias);
            logItem.setCategory("live_stream");
            logItem.setAction("media_connection");

            // Only the two known codes set a log type. Any other non-empty code is sent without a
            // call to setLogType.
            if(actionResultCode != null && !actionResultCode.isEmpty()) {

                logItem.setCode(actionResultCode);

                if(actionResultCode.equals("action_result_success")) {
                    logItem.setLogType(LogItem.LogType.SUCCESS);
                }
                else if(actionResultCode.equals("action_result_failed")) {
                    logItem.setLogType(LogItem.LogType.ISSUE);
                }
            }

            if(logDescription != null) {
                logItem.setDescr(logDescriptionString);
            }

            // Each app detail is added only when its source is available. A failed package lookup
            // leaves the version unset, but the item is still sent.
            if(SdkConfig.getAppContext() != null) {

                ApplicationInfo applicationInfo = SdkConfig.getAppContext().getApplicationInfo();
                if(applicationInfo != null) {

                    logItem.setClientAppId(applicationInfo.packageName);

                    PackageManager packageManager = SdkConfig.getAppContext().getPackageManager();
                    if(packageManager != null) {

                        logItem.setClientAppName(applicationInfo.loadLabel(packageManager).toString());

                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
                            logItem.setClientAppVersion(packageInfo.versionName);
                        }
                        catch(PackageManager.NameNotFoundException nnfe) {
                            nnfe.printStackTrace();
                        }
                    }
                }
            }

            ActivityLogManager.sendLog(logItem, this);
        }
        catch (Exception e) {
            // Ignore exceptions posting to log.
        }
    }

    /**
     * Clears every video milestone and counter and cancels any pending timeout, so the next
     * startVideoLog begins a fresh attempt whose first item is 00. The device alias and connection
     * type are kept.
     */
    public synchronized void resetVideoLog() {
        videoLogStarted = false;
        videoConnected = false;
        firstIncomingVideoData = false;
        firstVideoData = false;
        firstKeyFrame = false;
        firstKeyFrameDecoded = false;
        videoFrameCount = 0;
        videoLogDescription = new JsonObject();
        videoItemCount = 0;
        videoLogStartTime = 0;

        videoHandler.removeCallbacks(videoTimeoutTask);
    }

    /**
     * Posts before resetting, because the reset replaces the description object that is being
     * sent.
     */
    public synchronized void flushVideoLog(String actionResultCode) {
        postMediaConnectionLog(deviceAlias, actionResultCode, videoLogDescription);
        resetVideoLog();
    }

    /**
     * Posts as failed when more than five seconds have passed since the first item, and silently
     * discards shorter attempts. With no items the start time is 0, so the check passes, but
     * postMediaConnectionLog then drops the empty description.
     */
    public synchronized void flushVideoLogOnStop() {
        if(System.currentTimeMillis()- videoLogStartTime > 5*1000) {
            flushVideoLog("action_result_failed");
        }
        else {
            resetVideoLog();
        }
    }

    /**
     * Runs on the handler thread once the timeout expires. It takes the instance lock so it cannot
     * interleave with milestone calls, records the first missing step, then flushes as failed. A
     * flush that happens before the timeout removes the pending task.
     */
    Runnable videoTimeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (ActivityLogHelper.this) {
                Bundle bundle = new Bundle();
                String failureCode = getVideoFailureCode();
                if(failureCode != null) {
                    bundle.putString("cn", (getLastVideoConnectionType()+failureCode).trim());
                    addVideoConnectionLogDescriptionItem(System.currentTimeMillis(),bundle);
                }
                flushVideoLog("action_result_failed");
            }
        }
    };

    /**
     * Audio counterpart of resetVideoLog. The connection type and device alias survive the reset.
     */
    public synchronized void resetAudioLog() {
        audioLogStarted = false;
        audioConnected = false;
        firstIncomingAudioData = false;
        firstAudioData = false;
        audioLogDescription = new JsonObject();
        audioItemCount = 0;
        audioLogStartTime = 0;

        audioHandler.removeCallbacks(audioTimeoutTask);
    }

    /**
     * Posts first and resets afterwards, for the same reason as flushVideoLog.
     */
    public synchronized void flushAudioLog(String actionResultCode) {
        postMediaConnectionLog(this.deviceAlias, actionResultCode, audioLogDescription);
        resetAudioLog();
    }

    /**
     * Audio counterpart of videoTimeoutTask. It records the first missing audio step, then flushes
     * as failed.
     */
    Runnable audioTimeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (ActivityLogHelper.this) {
                Bundle bundle = new Bundle();
                String failureCode = getAudioFailureCode();
                if(failureCode != null) {
                    bundle.putString("cn", (getLastAudioConnectionType()+failureCode).trim());
                    addAudioConnectionLogDescriptionItem(System.currentTimeMillis(),bundle);
                }
                flushAudioLog("action_result_failed");
            }
        }
    };

    @Override
    public void onLogPostSucceeded() {

    }

    /**
     * Logs the response code and only the first error. The surrounding catch also covers an empty
     * error list, where get(0) throws.
     */
    @Override
    public void onLogPostFailed(int responseCode, ErrorResponse response) {
        try {
            LogUtils.println(TAG, "onLogPostFailed. errorCode="+ responseCode);
            if(response != null && response.getErrors() != null) {
                LogUtils.println(TAG, "response: "+ response.getErrors().get(0));
            }
        }
        catch (Exception e) {
            // Ignore exceptions on media log post failure.
        }
    }
}
