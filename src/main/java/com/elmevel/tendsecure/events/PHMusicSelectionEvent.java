/*
 * Stores one selected-music string from the constructor and returns it via getSelectedMusic.
 */
package com.elmevel.tendsecure.events;

public class PHMusicSelectionEvent {

    private String mSelectedMusic;

    public PHMusicSelectionEvent(String video) {
        mSelectedMusic = video;
    }

    public String getSelectedMusic() {
        return mSelectedMusic;
    }

}
