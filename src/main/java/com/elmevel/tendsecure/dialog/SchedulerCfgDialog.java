/*
 * Edits a Scheduler's notification schedule in an AlertDialog, choosing between always mode
 * (status INACTIVE) and an active window between a start and a stop time on selected weekdays. The
 * constructor inflates the view and builds the dialog once. Each show() call copies the
 * scheduler's status, days and times into the widgets, and saving writes them back onto the same
 * Scheduler object before passing it to the listener. Pending values live in a SchedulerStruct:
 * times are "HH:mm:ss" strings read by parseTime and displayed by getTimeText, and days are
 * ScheduleDay flags flipped by taps. Time pickers report back through setStartTimeValue and
 * setStopTimeValue, which also refresh the next-day marker on the stop label.
 */
package com.elmevel.tendsecure.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.Scheduler;
import com.renriza.util.AlertDialogManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.view.TwoLineSettingsItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bound to one Scheduler and one listener; mCurrScheduler is changed in place on save, so the
 * listener receives the caller's own instance.
 */
public class SchedulerCfgDialog {
    private Context mContext;
    private Scheduler mCurrScheduler;
    private OnScheduleConfigFinishedListener mListener;

    private View view;
    private SchedulerStruct schedulerStruct = new SchedulerStruct();
    private AlertDialog dialog;
    /**
     * Read once at construction, then used by both picker dialogs and by every label getTimeText
     * produces, so a clock format change while this object lives is not picked up.
     */
    private boolean is24hours;

    /**
     * Used only as keys into schedulerStruct.weekdays; the declaration order has no effect because
     * that map is a HashMap.
     */
    enum Weekday {MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY}
    public SchedulerCfgDialog(Context context, Scheduler scheduler, OnScheduleConfigFinishedListener listener){
        mContext = context;
        mCurrScheduler = scheduler;
        mListener = listener;
        is24hours = DateFormat.is24HourFormat(mContext);
        initView();
    }

    /**
     * Called only from the constructor. The layout is chosen by the default locale's first day of
     * the week, and both layouts must supply every id looked up below, because each lookup is cast
     * and used without a null check.
     */
    @SuppressLint("InflateParams")
    private void initView(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
        if(firstDayOfWeek == Calendar.SUNDAY) {
            view = inflater.inflate(R.layout.scheduler_sunday_first, null);
        }else {
            view = inflater.inflate(R.layout.scheduler_monday_first, null);
        }
        schedulerStruct.schedulerSettingsLayout = (LinearLayout)view.findViewById(R.id.schedulerSettingsLayout);

        schedulerStruct.alwaysBtn = (CompoundButton) view.findViewById(R.id.alwaysBtn);
        // The two buttons act as a pair. showSchedulerLayout sets both, and CompoundButton
        // notifies only on a real change, so the nested callback repeats the same call once and
        // then stops. Example: checking alwaysBtn calls showSchedulerLayout(false), which unchecks
        // setTimesBtn, whose listener calls showSchedulerLayout(false) again with nothing left to
        // change.
        schedulerStruct.alwaysBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showSchedulerLayout(!isChecked);
        });
        schedulerStruct.setTimesBtn = (CompoundButton) view.findViewById(R.id.setTimesBtn);
        schedulerStruct.setTimesBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showSchedulerLayout(isChecked);
        });

        schedulerStruct.startTime = (TwoLineSettingsItem) view.findViewById(R.id.startTimeLayout);
        schedulerStruct.startTime.setTitleText(R.string.start_time);
        schedulerStruct.startTime.setOnClickListener(onStartTimeClickListener);
        schedulerStruct.stopTime = (TwoLineSettingsItem) view.findViewById(R.id.stopTimeLayout);
        schedulerStruct.stopTime.setTitleText(R.string.stop_time);
        schedulerStruct.stopTime.setOnClickListener(onStopTimeClickListener);

        // Each ScheduleDay registers its own tap listener in its constructor; every day starts
        // unselected here and gets its real state in loadData.
        schedulerStruct.weekdays.put(Weekday.SUNDAY, new ScheduleDay((TextView) view.findViewById(R.id.sunday), false));
        schedulerStruct.weekdays.put(Weekday.MONDAY, new ScheduleDay((TextView) view.findViewById(R.id.monday), false));
        schedulerStruct.weekdays.put(Weekday.TUESDAY, new ScheduleDay((TextView) view.findViewById(R.id.tuesday), false));
        schedulerStruct.weekdays.put(Weekday.WEDNESDAY, new ScheduleDay((TextView) view.findViewById(R.id.wednesday), false));
        schedulerStruct.weekdays.put(Weekday.THURSDAY, new ScheduleDay((TextView) view.findViewById(R.id.thursday), false));
        schedulerStruct.weekdays.put(Weekday.FRIDAY, new ScheduleDay((TextView) view.findViewById(R.id.friday), false));
        schedulerStruct.weekdays.put(Weekday.SATURDAY, new ScheduleDay((TextView) view.findViewById(R.id.saturday), false));

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The positive button is given a null listener only so that it exists; show() replaces its
        // click handler once the dialog is visible.
        builder.setTitle(R.string.notification_schedule_txt)
                .setView(view)
                .setNegativeButton(mContext.getString(R.string.cancel_txt), null)
                .setPositiveButton(mContext.getString(R.string.ok_txt), null);

        dialog = builder.create();
    }

    private void loadData(){
        // Any status other than ACTIVE, including null, opens the dialog in always mode with the
        // time settings hidden.
        if (Scheduler.Status.ACTIVE.equals(mCurrScheduler.getStatus())) {
            showSchedulerLayout(true);
        } else {
            showSchedulerLayout(false);
        }
        setDayScheduled(schedulerStruct.weekdays.get(Weekday.SUNDAY), mCurrScheduler.isSundayScheduled());
        setDayScheduled(schedulerStruct.weekdays.get(Weekday.MONDAY), mCurrScheduler.isMondayScheduled());
        setDayScheduled(schedulerStruct.weekdays.get(Weekday.TUESDAY), mCurrScheduler.isTuesdayScheduled());
        setDayScheduled(schedulerStruct.weekdays.get(Weekday.WEDNESDAY), mCurrScheduler.isWednesdayScheduled());
        setDayScheduled(schedulerStruct.weekdays.get(Weekday.THURSDAY), mCurrScheduler.isThursdayScheduled());
        setDayScheduled(schedulerStruct.weekdays.get(Weekday.FRIDAY), mCurrScheduler.isFridayScheduled());
        setDayScheduled(schedulerStruct.weekdays.get(Weekday.SATURDAY), mCurrScheduler.isSaturdayScheduled());
        // An unparseable start time leaves the start label as it was. On first load the stop
        // value is still null, so the next-day label is filled in by the following call.
        schedulerStruct.setStartTimeValue(mCurrScheduler.getStartTime());
        schedulerStruct.setStopTimeValue(mCurrScheduler.getEndTime());
    }

    /**
     * Reloads status, days and times on every call, so edits left unsaved from an earlier showing
     * are discarded.
     */
    public void show() {
        loadData();
        dialog.show();
        // getButton returns the button only after the dialog has been shown, hence this order.
        // Setting the listener directly replaces AlertDialog's default handler, so tapping OK no
        // longer closes the dialog by itself and it stays open after a rejected save.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(onSaveClickListener);
    }

    /**
     * Nothing in this class calls it; the save handler leaves the dialog open.
     */
    public void dismiss() {
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    private View.OnClickListener onSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Always mode only sets INACTIVE; the stored times and days keep their previous
            // values.
            if (schedulerStruct.alwaysBtn.isChecked()) {
                mCurrScheduler.setStatus(Scheduler.Status.INACTIVE);
            }else {
                // If neither button is checked, the scheduler reaches the listener unchanged.
                if(schedulerStruct.setTimesBtn.isChecked()) {

                    // Every value is written onto mCurrScheduler before the checks below, so a
                    // rejected save still leaves the scheduler object holding the edited values
                    // even though the listener is not called.
                    mCurrScheduler.setStatus(Scheduler.Status.ACTIVE);
                    mCurrScheduler.setStartTime(schedulerStruct.startTimeValue);
                    mCurrScheduler.setEndTime(schedulerStruct.stopTimeValue);
                    mCurrScheduler.setSundayScheduled(schedulerStruct.weekdays.get(Weekday.SUNDAY).isEnabled);
                    mCurrScheduler.setMondayScheduled(schedulerStruct.weekdays.get(Weekday.MONDAY).isEnabled);
                    mCurrScheduler.setTuesdayScheduled(schedulerStruct.weekdays.get(Weekday.TUESDAY).isEnabled);
                    mCurrScheduler.setWednesdayScheduled(schedulerStruct.weekdays.get(Weekday.WEDNESDAY).isEnabled);
                    mCurrScheduler.setThursdayScheduled(schedulerStruct.weekdays.get(Weekday.THURSDAY).isEnabled);
                    mCurrScheduler.setFridayScheduled(schedulerStruct.weekdays.get(Weekday.FRIDAY).isEnabled);
                    mCurrScheduler.setSaturdayScheduled(schedulerStruct.weekdays.get(Weekday.SATURDAY).isEnabled);

                    // Rejects a schedule with no weekday selected and keeps the dialog open for
                    // another try.
                    if (!isSchedulerValid(mCurrScheduler)) {
                        String title = mContext.getString(R.string.NotificationScheduleSettingsInvalidAlertTitle);
                        String msg = mContext.getString(R.string.NotificationScheduleSettingsInvalidAlertMessage);
                        AlertDialogManager.alert(mContext, title, msg,R.string.ok_txt, null);
                        return;
                    }

                    // A schedule covering all seven days with a span of at least 86400 seconds is
                    // offered as always mode instead. OK switches to INACTIVE and notifies the
                    // listener, while Cancel leaves the dialog open without notifying.
                    if (isSchedulerEquavalentToAlways(mCurrScheduler)) {
                        String title = mContext.getString(R.string.NotificationScheduleSettingsEqualAlwaysOnAlertTitle);
                        String msg = mContext.getString(R.string.NotificationScheduleSettingsEqualAlwaysOnAlertMessage);
                        // The message resource takes one format argument, filled with the
                        // localized name of always mode.
                        msg = String.format(msg, mContext.getString(R.string.always));
                        AlertDialogManager.alert(mContext, title, msg, R.string.cancel_txt, null,
                                R.string.ok_txt,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mCurrScheduler.setStatus(Scheduler.Status.INACTIVE);
                                        mListener.onScheduleConfigFinished(mCurrScheduler);
                                    }
                                });
                        return;
                    }
                }
            }
            mListener.onScheduleConfigFinished(mCurrScheduler);
        }
    };

    /**
     * Keeps the two mode buttons and the settings panel consistent in one place: true selects the
     * time-settings mode, false the always mode.
     */
    private void showSchedulerLayout(boolean isSpecifiedTime){
        if (isSpecifiedTime){
            schedulerStruct.alwaysBtn.setChecked(false);
            schedulerStruct.setTimesBtn.setChecked(true);

            schedulerStruct.schedulerSettingsLayout.setVisibility(View.VISIBLE);
        }else {
            schedulerStruct.alwaysBtn.setChecked(true);
            schedulerStruct.setTimesBtn.setChecked(false);

            schedulerStruct.schedulerSettingsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One instance per ScheduleDay; each tap flips that day's flag and restyles its label.
     */
    private class OnWeekdaySelectionChangedListener implements View.OnClickListener {
        private final ScheduleDay scheduleDay;
        OnWeekdaySelectionChangedListener(ScheduleDay scheduleDay){
            this.scheduleDay = scheduleDay;
        }
        @Override
        public void onClick(View view) {
            setDayScheduled(scheduleDay, !scheduleDay.isEnabled);
        }
    }

    /**
     * The flag and the colours change together so the selection matches what the user sees;
     * selected days are black on dark blue, unselected ones dark blue on white.
     */
    private void setDayScheduled(ScheduleDay day, boolean isScheduled){
        day.isEnabled = isScheduled;
        if (isScheduled) {
            day.textView.setTextColor(ContextCompat.getColor(mContext, R.color.tend_black));
            day.textView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.tend_dark_blue));
        } else {
            day.textView.setTextColor(ContextCompat.getColor(mContext, R.color.tend_dark_blue));
            day.textView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.tend_white));
        }
    }

    /**
     * Holds the widgets and the pending edits. startTimeValue and stopTimeValue are the strings
     * saved to the scheduler, while the TwoLineSettingsItem labels only display them.
     */
    private class SchedulerStruct{
        LinearLayout schedulerSettingsLayout;

        CompoundButton alwaysBtn;
        CompoundButton setTimesBtn;
        TwoLineSettingsItem startTime;
        String startTimeValue;
        TwoLineSettingsItem stopTime;
        String stopTimeValue;
        Map<Weekday, ScheduleDay> weekdays = new HashMap<>();

        /**
         * Called from loadData and from the start picker. The stop label is refreshed as well,
         * because a new start can change whether the stop falls on the next day.
         */
        void setStartTimeValue(String startTimeValue) {
            this.startTimeValue = startTimeValue;
            int[] t = parseTime(startTimeValue);
            if (t != null) this.startTime.setValueText(getTimeText(t[0], t[1]));

            updateNextDayText();
        }

        /**
         * Unlike the start setter, this writes the stop label only through updateNextDayText,
         * which leaves the label untouched when the value does not parse.
         */
        void setStopTimeValue(String stopTimeValue) {
            this.stopTimeValue = stopTimeValue;
            updateNextDayText();
        }

        /**
         * Compares hour and minute only, ignoring seconds, and is true when the start is at or
         * after the stop. Start 22:00 with stop 06:00 gives true (22 >= 6 and the hours differ).
         * Start 08:30 with stop 08:30 gives true (equal hours, 30 >= 30). Start 08:00 with stop
         * 08:15 gives false (equal hours, 0 < 15). An unparseable start gives false.
         */
        private boolean isStopTimeNextDay(int[] stopTime) {
            int[] startTime = parseTime(startTimeValue);
            if (startTime == null || stopTime == null) return false;
            return startTime[0] >= stopTime[0] && (startTime[0] != stopTime[0] || startTime[1] >= stopTime[1]);
        }

        /**
         * Example: start "22:00:00" and stop "06:00:00" in 24-hour mode give the next_day text, a
         * space and "06:00".
         */
        private void updateNextDayText() {
            int[] stopTimeValues = parseTime(stopTimeValue);
            if (stopTimeValues == null) return;

            String stopTime = getTimeText(stopTimeValues[0], stopTimeValues[1]);
            String ret = stopTime;
            if (isStopTimeNextDay(stopTimeValues)) {
                ret = mContext.getString(R.string.next_day) + " " + stopTime;
            }

            // The outer field points to this same struct, so this writes this struct's stop label.
            schedulerStruct.stopTime.setValueText(ret);
        }
    }

    /**
     * isEnabled is the pending selection for one weekday and is copied to the scheduler on save;
     * the constructor leaves the styling to setDayScheduled.
     */
    private class ScheduleDay{
        TextView textView;
        boolean isEnabled;
        ScheduleDay(TextView textView, boolean isEnabled){
            this.textView = textView;
            this.isEnabled = isEnabled;
            this.textView.setOnClickListener(new OnWeekdaySelectionChangedListener(this));
        }

    }

    private View.OnClickListener onStartTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An unparseable start value opens the picker at the stop time, or at 00:00 if that
            // does not parse either. Only strings shaped like "HH:mm" or "HH:mm:ss" are accepted.
            int[] startTime = parseTime(schedulerStruct.startTimeValue);
            if (startTime == null) startTime = parseTime(schedulerStruct.stopTimeValue);
            if (startTime == null) startTime = new int[]{0, 0};
            // Below API level 11 the platform TimePickerDialog is used, otherwise
            // CustomTimePickerDialog. OnStartTimeSetListener implements both callback interfaces,
            // so either dialog can report back.
            if (Build.VERSION.SDK_INT < 11) {
                new TimePickerDialog(mContext,
                        new OnStartTimeSetListener(),
                        startTime[0],
                        startTime[1],
                        is24hours).show();
            } else {
                new CustomTimePickerDialog(mContext,
                        new OnStartTimeSetListener(),
                        startTime[0],
                        startTime[1],
                        is24hours).show();
            }
        }
    };

    /**
     * Both callbacks end in setStartTime, so the stored format is the same whichever picker was
     * shown.
     */
    private class OnStartTimeSetListener
            implements android.app.TimePickerDialog.OnTimeSetListener,CustomTimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(int hourOfDay, int minutes) {
            setStartTime(hourOfDay, minutes);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setStartTime(hourOfDay, minute);
        }

        private void setStartTime(int hourOfDay, int minutes) {
            // Builds the "HH:mm:ss" shape that parseTime reads, with the seconds fixed at zero;
            // hour 9 and minute 5 give "09:05:00".
            String startTime = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minutes) + ":00";
            schedulerStruct.setStartTimeValue(startTime);
        }
    }

    /**
     * Splits on ':' and needs two or three integer parts: "07:05:00" gives {7, 5, 0} and "07:05"
     * gives {7, 5}, while "7" or "07:xx" give null. Values are not range-checked, so "25:99"
     * yields {25, 99}. Callers use only the first two elements.
     */
    private int[] parseTime(String timeStr) {
        if (timeStr == null) return null;

        try {
            String[] strArray = timeStr.split(":");
            if (strArray == null || strArray.length < 2 || strArray.length > 3) return null;

            int[] time = new int[strArray.length];
            for (int i = 0; i < strArray.length; i++) {
                time[i] = Integer.parseInt(strArray[i]);
            }

            return time;
        } catch (Exception exc) {
            // A parse failure is printed and falls through to the null return.
            exc.printStackTrace();
        }

        return null;
    }

    private View.OnClickListener onStopTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Mirrors the start-time handler with the roles swapped: an unparseable stop value
            // opens the picker at the start time, and failing that at 00:00.
            int[] stopTime = parseTime(schedulerStruct.stopTimeValue);
            if (stopTime == null) stopTime = parseTime(schedulerStruct.startTimeValue);
            if (stopTime == null) stopTime = new int[]{0, 0};
            if (Build.VERSION.SDK_INT < 11) {
                new TimePickerDialog(mContext,
                        new OnStopTimeSetListener(),
                        stopTime[0],
                        stopTime[1],
                        is24hours).show();
            } else {
                new CustomTimePickerDialog(mContext,
                        new OnStopTimeSetListener(),
                        stopTime[0],
                        stopTime[1],
                        is24hours).show();
            }
        }
    };

    /**
     * Follows the same pattern as OnStartTimeSetListener but writes through setStopTimeValue, so
     * the next-day marker is recomputed.
     */
    private class OnStopTimeSetListener
            implements android.app.TimePickerDialog.OnTimeSetListener,CustomTimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(int hourOfDay, int minutes) {
            setStopTime(hourOfDay, minutes);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setStopTime(hourOfDay, minute);
        }

        private void setStopTime(int hourOfDay, int minutes) {
            String stopTime = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minutes) + ":00";
            schedulerStruct.setStopTimeValue(stopTime);
        }
    }

    /**
     * Formats through a Calendar set to today's date so SimpleDateFormat can apply the default
     * locale. Hour 13 and minute 5 give "13:05" in 24-hour mode, and otherwise "01:05" followed by
     * the locale's PM marker. Returns null if formatting throws.
     */
    private String getTimeText(int hourOfDay, int minutes) {
        String ret = null;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minutes);
            SimpleDateFormat simpleDateFormat;
            if (is24hours) {
                simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            }
            ret = simpleDateFormat.format(calendar.getTime());
        } catch (Exception exc) {

        }
        return ret;
    }

    /**
     * Receives the same Scheduler instance given to the constructor, after a save in always mode,
     * a save that passed both checks, or an accepted switch to always mode.
     */
    public interface OnScheduleConfigFinishedListener{
        void onScheduleConfigFinished(Scheduler scheduler);
    }

    /**
     * True when at least one weekday is selected; null counts as invalid, and the times are not
     * checked here.
     */
    private boolean isSchedulerValid(Scheduler scheduler){
        if (scheduler == null) return false;

        if (scheduler.isMondayScheduled() ||
                scheduler.isTuesdayScheduled() ||
                scheduler.isWednesdayScheduled() ||
                scheduler.isThursdayScheduled() ||
                scheduler.isFridayScheduled() ||
                scheduler.isSaturdayScheduled() ||
                scheduler.isSundayScheduled())
            return true;

        return false;
    }

    /**
     * The duration comes from Scheduler.getDurationSeconds; 86400 is the number of seconds in one
     * day.
     */
    private boolean isSchedulerEquavalentToAlways(Scheduler scheduler){
        LogUtils.println("===== duration seconds: " + scheduler.getDurationSeconds());
        if (scheduler == null) return false;
        if (scheduler.isMondayScheduled() &&
            scheduler.isTuesdayScheduled() &&
            scheduler.isWednesdayScheduled() &&
            scheduler.isThursdayScheduled() &&
            scheduler.isFridayScheduled() &&
            scheduler.isSaturdayScheduled() &&
            scheduler.isSundayScheduled() &&
            scheduler.getDurationSeconds() >= 86400L)
            return true;
        return false;
    }

}
