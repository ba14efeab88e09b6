/*
 * Plays one audio path at a time, looping, on the music stream; calling play again releases the
 * previous player first.
 */
package com.elmevel.tendsecure.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class MusicPlayer implements MediaPlayer.OnPreparedListener {
    private MediaPlayer mediaPlayer;
    /**
     * Tracks the wish to play rather than the player's real state; onPrepared reads it to decide
     * whether to start.
     */
    private boolean isPlaying = false;

    public void play(String path) {
        try {
            if (mediaPlayer != null) {
                stop();
            }

            // Set before prepareAsync so that onPrepared starts playback only if pause or stop has
            // not cleared it during preparation.
            isPlaying = true;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (isPlaying) {
            mp.start();
        }
    }

    public void resume() {
        try {
            if (mediaPlayer != null) {
                isPlaying = true;
                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        try {
            if (mediaPlayer != null) {
                isPlaying = false;
                mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            isPlaying = false;
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // The player is released even if stop threw, and the field is cleared, so later pause,
        // resume or stop calls do nothing until the next play.
        mediaPlayer.release();
        mediaPlayer = null;
    }

}
