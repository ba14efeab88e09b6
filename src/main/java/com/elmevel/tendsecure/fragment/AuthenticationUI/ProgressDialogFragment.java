/*
 * Shows a progress dialog with no title. onCreateView inflates fragment_progress_dialog, and
 * initViews sets each of its nine text views, image_1 to image_9, to the tend_black colour.
 * initViews resolves that colour through getActivity(), so the fragment must be attached when the
 * view is built.
 */
package com.elmevel.tendsecure.fragment.AuthenticationUI;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevel.tendsecure.R;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * A public no-argument constructor lets the framework recreate the dialog after a
     * configuration change or process restart.
     */
    public ProgressDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View finalView = inflater.inflate(R.layout.fragment_progress_dialog, container, false);

        initViews(finalView);

        return finalView;
    }

    public void initViews(View rootView) {
        // Each view is looked up by id and given the same colour through ContextCompat.getColor,
        // which resolves it on every supported platform version.
        TextView text1 = (TextView) rootView.findViewById(R.id.image_1);
        text1.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
        TextView text2 = (TextView) rootView.findViewById(R.id.image_2);
        text2.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
        TextView text3 = (TextView) rootView.findViewById(R.id.image_3);
        text3.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
        TextView text4 = (TextView) rootView.findViewById(R.id.image_4);
        text4.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
        TextView text5 = (TextView) rootView.findViewById(R.id.image_5);
        text5.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
        TextView text6 = (TextView) rootView.findViewById(R.id.image_6);
        text6.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
        TextView text7 = (TextView) rootView.findViewById(R.id.image_7);
        text7.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
        TextView text8 = (TextView) rootView.findViewById(R.id.image_8);
        text8.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
        TextView text9 = (TextView) rootView.findViewById(R.id.image_9);
        text9.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title is hidden
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NoActionBar);
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
