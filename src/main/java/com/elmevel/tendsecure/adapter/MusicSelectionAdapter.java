/*
 * Backs a list of background music tracks plus one trailing "none" row, and lets each track row
 * preview its audio through a player. getView binds each row and wires a play button that starts,
 * pauses or resumes the preview. The static fields record which track was last started, whether it
 * is playing and which button shows it, so every instance of this adapter shares that state.
 * stopMusic halts playback and clears that state, and is the way to end a preview from outside the
 * list.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renriza.mobilesdk.BackgroundMusic;
import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.util.MusicPlayer;

import java.util.List;
import java.util.UUID;

public class MusicSelectionAdapter extends ArrayAdapter<BackgroundMusic> {

    private Context context;
    private List<BackgroundMusic> musicList;
    /**
     * Preview URL of the track last started. Each row compares its own URL with it to pick its
     * icon and decide what a press does; it is null after stopMusic.
     */
    private static String lastViewHolderId;
    /**
     * Button currently showing the active track, kept so it can be set back to play when another
     * track starts. Views are recycled, so getView re-points it or clears it on each bind.
     */
    private static TextView lastPlayButton;
    private static boolean isPlayingMusic;
    /**
     * Each adapter owns its player, while the playback state above is static.
     */
    private MusicPlayer musicPlayer = new MusicPlayer();


    public MusicSelectionAdapter(Context context, List<BackgroundMusic> musicList) {
        super(context, 0, musicList);

        this.context = context;
        this.musicList = musicList;

    }

    /**
     * One extra row is always added for the "none" choice. For three tracks this returns 4, with
     * positions 0 to 2 being tracks and 3 the none row; a null list returns 1.
     */
    @Override
    public int getCount() {
        if (musicList == null) {
            return 1;
        } else {
            return musicList.size() + 1;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        // A new view gets its holder stored as the tag. A reused view brings back its holder with
        // the old text and listener, which the code below overwrites.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.music_selection_item, parent, false);
            holder = new ViewHolder(UUID.randomUUID().toString());

            holder.playButton = (TextView) convertView.findViewById(R.id.play_button);
            holder.musicName = (TextView) convertView.findViewById(R.id.music_name);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.music_selection_radio_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (getCount() <= 0) {
            holder.musicName.setText("");
            return convertView;
        }

        BackgroundMusic music;
        // The last position is the none row, which hides its play button and has no track behind
        // it.
        if ((getCount() - 1) == position) {
            holder.playButton.setVisibility(View.INVISIBLE);
            holder.musicName.setText(R.string.highlights_music_none);
            music = null;
        } else {
            holder.playButton.setVisibility(View.VISIBLE);
            music = musicList.get(position);
        }

        if (music == null) {
            holder.musicName.setText(R.string.highlights_music_none);
            return convertView;
        }

        String name = music.getName();
        holder.musicName.setText(name);

        final String trackId = music.getPreviewUrl();
        // A recycled row that now shows the active track becomes the tracked button and shows
        // pause or play according to the playing flag. A row that was tracked but now shows a
        // different track is dropped, so later icon changes don't land on the wrong track.
        if (TextUtils.equals(trackId, lastViewHolderId)) {
            lastPlayButton = holder.playButton;
            holder.playButton.setText(isPlayingMusic ? R.string.icon_pause : R.string.icon_play);
        } else {
            if (lastPlayButton == holder.playButton) {
                lastPlayButton = null;
            }
            holder.playButton.setText(R.string.icon_play);
        }

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.println("Play button clicked at position: " + position);

                // A second press on the same track toggles between pause and resume. A press on a
                // different track starts that track and resets the previous button's icon to
                // play.
                if (TextUtils.equals(trackId, lastViewHolderId)) {
                    // This is the last clicked button.
                    if (isPlayingMusic) {
                        holder.playButton.setText("\uf005");
                        musicPlayer.pause();
                        isPlayingMusic = false;
                    } else {
                        holder.playButton.setText("\uf006");
                        musicPlayer.resume();
                        isPlayingMusic = true;
                    }
                } else {
                    // This is a new button.
                    musicPlayer.play(musicList.get(position).getPreviewUrl());
                    // The new track becomes the active one. The previous button, if any, is reset
                    // to play before this button takes its place and shows pause.
                    lastViewHolderId = trackId;
                    if (lastPlayButton != null) {
                        lastPlayButton.setText(R.string.icon_play);
                    }
                    lastPlayButton = holder.playButton;
                    lastPlayButton.setText(R.string.icon_pause);
                    isPlayingMusic = true;
                }
            }
        });

        return convertView;
    }


    /**
     * Stops the player and clears the shared state so that no row counts as active. The last
     * button is reset to play, so rows bound later also show play.
     */
    public void stopMusic() {
        musicPlayer.stop();
        lastViewHolderId = null;
        isPlayingMusic = false;
        if (lastPlayButton != null) {
            lastPlayButton.setText(R.string.icon_play);
            lastPlayButton = null;
        }
    }


    private class ViewHolder {

        private final String id;
        private TextView playButton;
        private TextView musicName;
        private RadioButton radioButton;

        public ViewHolder(String id) {
            this.id = id;
        }

    }
}
