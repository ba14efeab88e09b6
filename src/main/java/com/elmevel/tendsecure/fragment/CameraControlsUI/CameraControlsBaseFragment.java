/*
 * An abstract base for one camera control panel. It inflates a shared layout with a title, a
 * toggle icon, a clock icon with remaining-time text, and a seek bar. Seek bar changes reach
 * subclasses through OnChangeAnalogValue only when a touch ends. Taps on the clock icon go to the
 * abstract showTimerPickerDialog. setUiControlsState switches the whole panel between its on and
 * off styling. Subclasses call super.onCreateView first so these fields are bound before they set
 * the title and toggle text.
 */
package com.elmevel.tendsecure.fragment.CameraControlsUI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renriza.mobilesdk.Device;
import com.elmevel.tendsecure.R;

public abstract class CameraControlsBaseFragment extends Fragment {

    /**
     * Set by subclasses, for example from a device alias passed in the arguments; this class never
     * reads it.
     */
    protected Device mDevice;
    protected TextView mControlTitle;

    protected TextView mControlToggle;
    protected TextView mControlRemainingTimeIcon;
    protected TextView mControlRemainingTimeText;


    protected SeekBar mControlSeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_controls, container, false);
        initViews(view);
        return view;
    }


    public void initViews(View view) {
        mControlTitle = (TextView) view.findViewById(R.id.camera_controls_title);
        mControlToggle = (TextView) view.findViewById(R.id.camera_controls_toggle_icon);
        mControlRemainingTimeIcon = (TextView) view.findViewById(R.id.camera_controls_clock_icon);
        mControlRemainingTimeText = (TextView) view.findViewById(R.id.camera_controls_clock_text);
        mControlSeekBar = (SeekBar) view.findViewById(R.id.camera_controls_seek_bar);
        // Both listeners are field initialisers, so they already exist when initViews runs from
        // onCreateView.
        mControlSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mControlRemainingTimeIcon.setOnClickListener(mClickListener);
    }


    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // This caches the latest value from every progress change, including ones made by
        // setProgress, because fromUser is ignored.
        int progress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            progress = progressValue;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //Not used
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // This fires once per drag, when the finger lifts. If a drag moves 3 to 8, the
            // subclass gets only 8. A plain setProgress call updates the cache but never reaches
            // OnChangeAnalogValue.
            OnChangeAnalogValue(progress);
        }
    };


    /**
     * The default does nothing, so subclasses without an analog setting may leave it alone.
     */
    protected void OnChangeAnalogValue(int progress) {

    }


    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.camera_controls_clock_icon) {
                showTimerPickerDialog();
            }
        }
    };

    /**
     * Subclasses that have no timer implement this as an empty method.
     */
    public abstract void showTimerPickerDialog();

    /**
     * set UI widget state to (on | off)
     *
     * @param isUiStateOn    when true will set UI toggle widget state to on,
     *                       when false will set its UI state to off
     * @param currentProgress the current progress value to be set
     */
    public void setUiControlsState(boolean isUiStateOn, int currentProgress) {
        // Colours and drawables come from getActivity, so this must be called only while the
        // fragment is attached.
        if (isUiStateOn) {
            //on State
            mControlToggle.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            mControlRemainingTimeIcon.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            mControlRemainingTimeText.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            mControlSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.speaker_volume_seekbar));
            mControlSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.speaker_volume_thumb_bg));
            mControlSeekBar.setEnabled(true);
            // The off state uses INVISIBLE rather than GONE, so the clock views keep their space
            // and the layout does not shift when toggled.
            mControlRemainingTimeIcon.setVisibility(View.VISIBLE);
            mControlRemainingTimeText.setVisibility(View.VISIBLE);


        } else {
            //off State
            mControlToggle.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            mControlRemainingTimeIcon.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            mControlRemainingTimeText.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            mControlSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.camera_control_disable_state_seekbar));
            mControlSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.camera_control_thumb_disable_bg));
            mControlSeekBar.setEnabled(false);
            mControlRemainingTimeIcon.setVisibility(View.INVISIBLE);
            mControlRemainingTimeText.setVisibility(View.INVISIBLE);
        }

        // Progress is applied in both states, so a disabled bar still shows the current value. For
        // example, the current stream volume is shown even while the speaker is off.
        mControlSeekBar.setProgress(currentProgress);
    }
}
