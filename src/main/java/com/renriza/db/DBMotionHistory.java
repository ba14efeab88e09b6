/*
 * Holds one event's display data, copied from DBAdapter event columns, plus a thumbnail.
 * getFormattedText finds a timestamp inside m_eventStr and turns it into "HH:mm:ss - Today" or
 * "HH:mm:ss - MM/dd/yyyy". It caches the text in m_formattedText, or falls back to the raw event
 * string.
 */
package com.renriza.db;

import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBMotionHistory {
    
    //these columns are references to DBAdapter columns
    public int m_total;
    public String m_eventStr;
    public String m_urlStr;
    public boolean m_isRead;
    public int m_numOfReadImage;    
    
    //device id
    public String m_devId;
    
    //event date
    public String m_dateStr;
    
    //thumbnail image
    public Bitmap m_thumbnailBitmap;
    
    public
    String
    getFormattedText() 
    {
        // The result is cached once built. A string without a timestamp leaves the field null, so
        // the regex runs again on every call.
        if ( m_formattedText == null ) 
        {
            /*
             * Parse the timestamp out of the event string
             */
            String event = m_eventStr;                
            
            // The dots are unescaped, so any single character may sit between hour, minute and
            // second: both HH.mm.ss and HH:mm:ss match.
            Pattern pattern = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})_(\\d{2}).(\\d{2}).(\\d{2})");
            Matcher matcher = pattern.matcher(event);

            if ( matcher.find() ) 
            {
    				String yearStr = matcher.group(1);
    				String monthStr = matcher.group(2);
    				String dayStr = matcher.group(3);
    				String hourStr = matcher.group(4);
    				String minuteStr = matcher.group(5);
    				String secondStr = matcher.group(6);
                
                // parseInt cannot fail here because each group matched only digits.
                int year = Integer.parseInt(yearStr);
                int month = Integer.parseInt(monthStr);
                int day = Integer.parseInt(dayStr);
                int hour = Integer.parseInt(hourStr);
                int minute = Integer.parseInt(minuteStr);
                int second = Integer.parseInt(secondStr);
                
                GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);	// January = 0
                GregorianCalendar nowCalendar = new GregorianCalendar();	
                
                // Built from the matched strings, not the numbers, so leading zeros are kept.
                m_formattedText = hourStr + ":" + minuteStr + ":" + secondStr + " - ";
                
                // Compares with the current date in the device's default time zone, field by
                // field.
                if ( calendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == nowCalendar.get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) == nowCalendar.get(Calendar.DAY_OF_MONTH) ) {
                    m_formattedText += "Today";                    
                } else {
                    m_formattedText += monthStr + "/" + dayStr + "/" + yearStr;
                }                
            }                
        }        
        
        // Null here means no timestamp was found, so the raw event string is shown.
        if ( m_formattedText == null ) {
            return m_eventStr;
        } else {
            return m_formattedText;
        }
    }
    
	//formatted display text
	public String m_formattedText;
}
