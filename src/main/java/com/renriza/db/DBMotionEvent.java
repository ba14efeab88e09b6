package com.renriza.db;

import android.graphics.Bitmap;

/**
 * Plain holder for one stored event image.
 */
public class DBMotionEvent {

    public String m_devId;

    // event date
    public String m_eventStr;

    public String m_fileStr;
    public boolean m_isRead;

    public Bitmap m_bitmap;
}
