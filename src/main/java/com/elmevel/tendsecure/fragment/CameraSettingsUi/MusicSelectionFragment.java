/*
 * Shows a single-choice list of background music tracks from HighlightsManager, preselects the
 * track named in the arguments, and keeps the user's current pick in a field. onCreate reads the
 * argument and sets the host activity's title. onCreateView builds the list, its adapter and the
 * preselection. The adapter's last row is treated as "No Music", so choosing it clears the pick.
 * onStop tells the adapter to stop playback, and onDestroy posts the chosen track name, or null,
 * on the default EventBus as a PHMusicSelectionEvent.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renriza.mobilesdk.BackgroundMusic;
import com.renriza.mobilesdk.HighlightsManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.PetHighlightGenerateActivity;
import com.elmevel.tendsecure.adapter.MusicSelectionAdapter;
import com.elmevel.tendsecure.events.PHMusicSelectionEvent;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.view.CheckableLinearLayout;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MusicSelectionFragment extends Fragment implements FragmentOnBackPressedListener {
    /**
     * Bundle key under which callers pass the name of the track to preselect.
     */
    public static final String KEY_MUSIC_SELECTED = "musicSelected";
    /**
     * Track name from the arguments; null when there are no arguments or no such key, which makes
     * the last row the default.
     */
    private String defaultMusic;
    /**
     * Current pick; null stands for the "No Music" row, and this is the value onDestroy reports.
     */
    private BackgroundMusic musicSelected;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getPassedArguments();

        setTitle(getString(R.string.music_selection_text));
    }

    public void setTitle(String title) {
        // The host must be a PetHighlightGenerateActivity; under any other host this cast throws
        // ClassCastException.
        PetHighlightGenerateActivity activity = (PetHighlightGenerateActivity) getActivity();
        activity.setTitle(title);
    }

    public void getPassedArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            defaultMusic = bundle.getString(KEY_MUSIC_SELECTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_music_selection, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        //populate the background music list
        List<BackgroundMusic> musicList = HighlightsManager.getInstance().getBackgroundMusicList();
        // The adapter gets the manager's list as is, so positions in musicList and in the ListView
        // line up for real tracks.
        MusicSelectionAdapter musicSelectionAdapter = new MusicSelectionAdapter(getActivity(), musicList);
        mListView = (ListView) view.findViewById(R.id.music_list);
        mListView.setAdapter(musicSelectionAdapter);

        // Must run after setAdapter, because getDefaultMusicPosition reads the adapter's row count
        // to find the "No Music" fallback.
        int defaultMusicPos = getDefaultMusicPosition(musicList);

        // The size check stops the fallback index from being read as a track. For example, with
        // three tracks and an adapter of four rows, an unmatched name gives index 3, the check
        // fails, and musicSelected stays null.
        if (musicList != null && musicList.size() > 0 && defaultMusicPos < musicList.size()) {
            this.musicSelected = musicList.get(defaultMusicPos);
        }
        // The row is checked even when musicSelected stays null, so the "No Music" row shows as
        // chosen.
        mListView.setItemChecked(defaultMusicPos, true);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Negative positions, such as AdapterView.INVALID_POSITION, are ignored and the
                // pick is left unchanged.
                if (position < 0) {
                    return;
                }
                ((CheckableLinearLayout) view).setChecked(true);

                // The index is compared with the adapter's count, not with musicList's size, so
                // only the adapter's last row clears the pick.
                if (parent.getAdapter().getCount() - 1 == position) {
                    // "No Music" was selected, which is the last item
                    musicSelected = null;
                } else {
                    musicSelected = (BackgroundMusic) parent.getAdapter().getItem(position);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen asks the adapter to stop whatever it is playing.
        stopMusic();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The event is posted once, as the fragment is destroyed, so listeners get the final pick;
        // a null name means no music.
        String musicSelectedName = musicSelected != null ? musicSelected.getName() : null;
        EventBus.getDefault().post(new PHMusicSelectionEvent(musicSelectedName));
    }

    public void stopMusic() {
        // Both checks let this run before the list or its adapter exists.
        if (mListView != null) {
            MusicSelectionAdapter musicSelectionAdapter = (MusicSelectionAdapter) mListView.getAdapter();
            if (musicSelectionAdapter != null) {
                musicSelectionAdapter.stopMusic();
            }
        }
    }

    ////////////////////
    // Helper methods //
    ////////////////////

    private int getDefaultMusicPosition(List<BackgroundMusic> musicList) {
        // Needs mListView to already hold its adapter. For example, an adapter count of 5 gives a
        // default position of 4.
        int defaultPos = mListView.getAdapter().getCount() - 1;    //No Music selected by default as the last item
        if (defaultMusic == null || musicList == null) {
            return defaultPos;
        }
        for (int i = 0; i < musicList.size(); i++) {
            // The first track whose name matches wins; a name that is not found keeps the last-row
            // default.
            if (defaultMusic.equals(musicList.get(i).getName())) {
                defaultPos = i;
                break;
            }
        }
        return defaultPos;
    }


    //BackPress interface

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }
}
