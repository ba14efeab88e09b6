/*
 * Decides when to ask the user to rate the app and runs the rating dialogs, keeping all of its
 * state in the default SharedPreferences. Other code records streaming and connection outcomes
 * through the setters. isReadyForRating reads those values together with the rated, disliked and
 * remind-later flags. rateApp writes the user's answer back, so each answer shapes later
 * eligibility checks. The single instance keeps one Context for preference access and string
 * lookup.
 */
package com.elmevel.tendsecure.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.fragment.Tutorials.TutorialFragment;

public class AppRatingTracker {

    /**
     * These strings are the names stored in preferences, so changing one makes existing installs
     * read the default value again.
     */
    private static final String KEY_ALREADY_RATED = "alreadyRated";
    private static final String KEY_USER_DISLIKED_APP = "userDisliedApp";
    private static final String KEY_LAST_REMIND_LATER_TIME = "lastRemindLaterTime";
    private static final String KEY_PAST_PROPROMT_COUNT = "pastPropromtCount";
    private static final String KEY_LAST_RECONNECTION_FAIL_TIME = "lastReconnectionFailTime";
    private static final String KEY_LAST_STREAMING_DURATION = "lastStreamingDuration";
    private static final String KEY_SUCCESSFUL_STREAMING_COUNT = "successfulStreamingCount";

    private static AppRatingTracker sInstance;
    private Context appContext;

    private AppRatingTracker(Context c) {
        appContext = c;
    }

    /**
     * Returns the one shared tracker, created on the first call; the Context from that first call
     * is kept for every later call and later arguments are ignored.
     */
    public static AppRatingTracker getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new AppRatingTracker(c);
        }

        return sInstance;
    }

    /**
     * Returns true only when every gate passes, checked in order and stopping at the first
     * failure. The random gate comes first, so Math.random() must be at most 0.3 and even a fully
     * eligible user gets true on about 30% of calls. Two calls in a row can therefore give
     * different answers.
     */
    public boolean isReadyForRating() {
        // Only prompt the user for this ~30% of the time.
        if (Math.random() > 0.3) {
            return false;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (preferences == null) {
            return false;
        }

        boolean alreadyRated = preferences.getBoolean(KEY_ALREADY_RATED, false);
        if (alreadyRated) {
            return false;
        }

        boolean userDisliked = preferences.getBoolean(KEY_USER_DISLIKED_APP, false);
        if (userDisliked) {
            return false;
        }

        // Don't prompt the user for review if first time tutorial is up.
        if (TutorialFragment.isFragmentBeingShown()) {
            return false;
        }

        // Ensure that tutorial page 2 has been shown.
        if (!SharedPrefsHelper.isTutorialPageShown(appContext, 2)) {
            return false;
        }

        // Check if user has clicked "Remind Me Later" recently.
        long lastRemindLaterTime = preferences.getLong(KEY_LAST_REMIND_LATER_TIME, 0);
        // We have different time spans for different contexts...
        long timeInterval;
        // KEY_LAST_REMIND_LATER_TIME is written only by the second dialog's "no thanks" button in
        // rateApp, so a nonzero value means the user has declined to rate at least once and the
        // longer wait applies.
        if (lastRemindLaterTime == 0) { // have never clicked this yet, so 24 hr between popup
            timeInterval = 24 * 60 * 60 * 1000;
        } else { // have clicked this before, so roughly 10 days
            timeInterval = 889032704;
        }

        // Elapsed milliseconds since the stored time; for example, a remind-later stored 5 days
        // ago gives about 432,000,000, which is below the longer span, so the method returns
        // false.
        long interval = System.currentTimeMillis() - lastRemindLaterTime;
        if (interval < timeInterval) {
            return false;
        }

        // Check the last time we have encountered connection failure.
        long lastReconnectionFailTime = preferences.getLong(KEY_LAST_RECONNECTION_FAIL_TIME, 0);
        // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms and fits in int arithmetic. With no failure
        // ever recorded, the default 0 makes the difference the whole current epoch time, so this
        // gate passes.
        if (System.currentTimeMillis() - lastReconnectionFailTime < 2 * 24 * 60 * 60 * 1000) {
            // Do not show this pop up if we have had a connection failure within 2 days.
            return false;
        }

        // Check whether last streaming duration is at least 3 minutes long
        long lastStreamingDuration = preferences.getLong(KEY_LAST_STREAMING_DURATION, 0);
        // 3 * 60 * 1000 is 180,000 ms. The value is whatever setLastStreamingDuration stored last,
        // so one short session after a long one blocks the prompt until a longer session is
        // recorded.
        if (lastStreamingDuration < 3 * 60 * 1000) {
            return false;
        }

        // Check whether the user has successfully started streaming at least 5 times.
        int successfulStreamingCount = preferences.getInt(KEY_SUCCESSFUL_STREAMING_COUNT, 0);
        // The count rises through incrementSuccessfulStreamingCount and returns to 0 through
        // resetSuccessfulStreamingCount, so after a reset five more increments are needed.
        return successfulStreamingCount >= 5;
    }

    /**
     * Shows a two-level dialog flow: a first question, then either a rating request or a feedback
     * offer. The caller's context hosts the dialogs and starts activities, while strings and
     * preferences go through the stored appContext. A null context returns before anything is
     * shown or counted.
     */
    public void rateApp(final Context context) {
        if (context == null) {
            return;
        }

        // Show dialog asking the user if they like the app (part 1)
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        int resIdAppRatingString = R.string.enjoy_app_dialog_msg;
        // APP_DISPLAY_NAME fills the format placeholder in the enjoy_app_dialog_msg string.
        String msgAppRatingString = String.format(appContext.getString(resIdAppRatingString), Constants.APP_DISPLAY_NAME);
        alertDialogBuilder.setTitle(msgAppRatingString);
        alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
            AlertDialog.Builder alertDialogBuilderLevel2 = new AlertDialog.Builder(context);
            alertDialogBuilderLevel2.setTitle(R.string.app_rating_dialog_msg);
            alertDialogBuilderLevel2.setPositiveButton(R.string.yes, (dialog1, which1) -> {
                String packageName = context.getPackageName();
                // Builds the store listing URI for this app's own package name.
                String url = String.format("market://details?id=%s", packageName);
                LogUtils.println("-----=====----- url: " + url);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // startActivity throws when no activity handles the market URI, and the catch then
                // opens the web listing. If that second start also throws, the exception leaves
                // the listener before the rated flag is written.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // No activity to handle it, opening the website instead
                    url = String.format("http://play.google.com/store/apps/details?id=%s", packageName);
                    uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
                // The rated flag is written only after the store is opened; once it is true,
                // isReadyForRating always returns false.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = null;
                if (preferences != null) {
                    editor = preferences.edit();
                }
                if (editor != null) {
                    editor.putBoolean(KEY_ALREADY_RATED, true);
                    editor.apply();
                }
            });
            // Declining here leaves the rated flag unset and stamps the remind-later time instead,
            // which switches isReadyForRating to the longer wait.
            alertDialogBuilderLevel2.setNegativeButton(R.string.no_thanks, (dialog12, which12) -> {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = null;
                if (preferences != null) {
                    editor = preferences.edit();
                }
                if (editor != null) {
                    long currentTime = System.currentTimeMillis();
                    editor.putLong(KEY_LAST_REMIND_LATER_TIME, currentTime);
                    editor.apply();
                }
            });
            AlertDialog alertDialog = alertDialogBuilderLevel2.create();
            // Taps outside the dialog do not dismiss it, so the user is steered to a button; if
            // the dialog is closed without a button, no answer is written.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        });
        // User doesn't like the app: offer to send feedback (part 2)
        alertDialogBuilder.setNegativeButton(R.string.not_really, (dialog, which) -> {
            // Choosing "not really" records the dislike at once, before the feedback choice, so
            // either answer in this third dialog stops all later prompts.
            AlertDialog.Builder alertDialogBuilderLevel3 = new AlertDialog.Builder(context);
            alertDialogBuilderLevel3.setTitle(R.string.feedback_dialog_msg);
            alertDialogBuilderLevel3.setPositiveButton(R.string.yes, (dialog13, which13) -> {
                // Launch web view
                Intent intent = new Intent(context, WebViewActivity.class);
                // WebViewActivity receives 4 under "bundleKey"; which page that selects is decided
                // in that activity.
                intent.putExtra("bundleKey", 4);
                context.startActivity(intent);
            });
            // A null listener just closes the dialog without writing anything.
            alertDialogBuilderLevel3.setNegativeButton(R.string.no_thanks, null);
            // Mark that the user disliked the app
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = null;
            if (preferences != null) {
                editor = preferences.edit();
            }
            if (editor != null) {
                editor.putBoolean(KEY_USER_DISLIKED_APP, true);
                editor.apply();
            }
            AlertDialog alertDialog = alertDialogBuilderLevel3.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            // The prompt count rises each time rateApp gets this far, before the dialog shows and
            // whatever the answer; isReadyForRating does not read it. Pre-increment stores the new
            // value, so a stored 2 becomes 3.
            int timesAlreadyShown = preferences.getInt(KEY_PAST_PROPROMT_COUNT, 0);
            editor.putInt(KEY_PAST_PROPROMT_COUNT, ++timesAlreadyShown);
            editor.apply();
        }

        // Create and show the alert dialog with above specified properties
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * failTime is compared with System.currentTimeMillis() in isReadyForRating, so it must be in
     * epoch milliseconds. Each call replaces the previous time.
     */
    public void setLastReconnectionFailTime(long failTime) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            editor.putLong(KEY_LAST_RECONNECTION_FAIL_TIME, failTime);
            editor.apply();
        }
    }

    /**
     * Stores the newest session length in milliseconds, replacing the old value rather than
     * keeping a maximum.
     */
    public void setLastStreamingDuration(long duration) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            editor.putLong(KEY_LAST_STREAMING_DURATION, duration);
            editor.apply();
        }
    }

    /**
     * Reads the current count and writes it plus one. apply() updates the in-memory values at
     * once, so a read that follows sees the new count before the disk write finishes.
     */
    public void incrementSuccessfulStreamingCount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            int previousCount = preferences.getInt(KEY_SUCCESSFUL_STREAMING_COUNT, 0);
            editor.putInt(KEY_SUCCESSFUL_STREAMING_COUNT, ++previousCount);
            editor.apply();
        }
    }

    /**
     * Sets the count back to zero, which makes isReadyForRating fail its last gate until five more
     * increments.
     */
    public void resetSuccessfulStreamingCount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            editor.putInt(KEY_SUCCESSFUL_STREAMING_COUNT, 0);
            editor.apply();
        }
    }
}
