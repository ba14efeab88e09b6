/*
 * Shows a time picker in an AlertDialog whose minute choices are limited to quarter hours. The
 * constructor rounds the given minute to the nearest 15-minute step. It then reaches the picker's
 * internal minute NumberPicker by reflection and relabels it, so the spinner stores an index from
 * 0 to 3 shown as 00, 15, 30 and 45. The show method reports the chosen hour and the index times
 * minuteStep to the listener.
 */
package com.elmevel.tendsecure.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.elmevel.tendsecure.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * When the step spinner is installed, the minute spinner holds a step index (0..3), not a minute
 * value. It is converted on the way in and on the way out.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomTimePickerDialog {

    private static final int TIME_PICKER_INTERVAL = 15; // minutes

    private Context context;
    private TimePicker timePicker;
    private OnTimeSetListener mOnTimeSetListener;
    /**
     * Multiplier applied to the spinner value on OK: 15 when the step spinner is installed,
     * otherwise 1 because the spinner then holds real minutes.
     */
    private int minuteStep = 1;

    public CustomTimePickerDialog(Context context, OnTimeSetListener onTimeSetListener, int hour, int min, boolean is24HourView){
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        timePicker = (TimePicker)inflater.inflate(R.layout.timepicker_spinner,null);
        timePicker.setIs24HourView(is24HourView);
        this.mOnTimeSetListener = onTimeSetListener;

        // Rounds to a step index: 52 gives 3.47, so 3 (45 min); 53 gives 3.53, so 4, which wraps
        // to 0 and advances the hour, turning 23:53 into 0:00.
        int minute = Math.round(min / (float) TIME_PICKER_INTERVAL);
        if (minute >= 60 / TIME_PICKER_INTERVAL) {
            minute = 0;
            hour = (hour + 1) % 24;
        }

        timePicker.setCurrentHour(hour);
        // The index is set before the range is narrowed, but it already lies within 0 to 3.
        timePicker.setCurrentMinute(minute);

        // Exception occurs if reflected field does not exist
        try {
            Field f = Class.forName("com.android.internal.R$id").getField("minute");
            NumberPicker minPicker = (NumberPicker) timePicker.findViewById(f.getInt(null));
            minPicker.setMinValue(0);
            minPicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> minuteValues = new ArrayList<>();

            for(int i = 0; i < 60; i+=TIME_PICKER_INTERVAL){
                String val = String.format("%02d", i);
                minuteValues.add(val);
            }

            minPicker.setDisplayedValues(minuteValues.toArray(new String[minuteValues.size()]));
            minPicker.setWrapSelectorWheel(true);
            minuteStep = TIME_PICKER_INTERVAL;
        } catch (Exception e) {
            e.printStackTrace();
            // Without the relabelled spinner the picker shows plain minutes, so the index is
            // turned back into a minute, for example 3 becomes 45.
            timePicker.setCurrentMinute(minute * TIME_PICKER_INTERVAL);
        }
    }

    public void show(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.customTimePickerDialogTitle);
        dialogBuilder.setView(timePicker);
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel_txt), null);
        dialogBuilder.setPositiveButton(context.getString(R.string.ok_txt), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the step spinner, a selected index of 2 is reported as 30 minutes.
                if(mOnTimeSetListener != null)
                    mOnTimeSetListener.onTimeSet(timePicker.getCurrentHour(), timePicker.getCurrentMinute() * minuteStep);
            }
        });
        dialogBuilder.show();
    }

    public interface OnTimeSetListener {
        /**
         * @param hourOfDay   The hour that was set.
         * @param minute      The minute that was set.
         */
        void onTimeSet(int hourOfDay, int minute);
    }
}
