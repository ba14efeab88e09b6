/*
 * Wraps a DBAdapter database for motion-event history: it stores event lists and event images per
 * device and date, and reads them back as maps of history entries with scaled thumbnail bitmaps.
 * It also keeps an in-memory table of event ranges per device. The constructor opens the adapter
 * once; if opening throws, the adapter stays null and every database method becomes a no-op
 * returning null, 0 or nothing, while the range table still works. Query methods walk a Cursor
 * from its first row to its last and close it before returning.
 */
package com.renriza.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sysalor.cxs.util.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class DBMotionManager {

	/**
	 * Null when opening failed in the constructor or after finalize has run; each database method
	 * checks it first.
	 */
	private DBAdapter dbAdapter = null;
	/**
	 * Per-device ranges held only in memory; they are never written to the database.
	 */
	private Hashtable<String,RuntimeEventRange> ranges;
	/**
	 * Edge length in pixels of the square thumbnails built by getMotionHistory.
	 */
	private final int thumbnailSize = 80;
	
	/**
	 * Pair of event strings recorded for one device through setRange.
	 */
	public class RuntimeEventRange {
		public String m_oldstr, m_newstr;
		public RuntimeEventRange(String oldstr, String newstr)
		{
			m_oldstr = oldstr;
			m_newstr = newstr;
		}
	};
	
	public DBMotionManager(Context context)
	{
		ranges = new Hashtable<String,RuntimeEventRange>();
		
		try
		{
			// Any exception from construction or open leaves the manager without a database
			// instead of failing the caller.
			dbAdapter = new DBAdapter(context);
			dbAdapter.open();	
		}
		catch (Exception e) {
			dbAdapter = null;
		}
	}
	
	@Override
	protected void finalize()
	{
		// The adapter is closed only here, when the manager is garbage-collected.
		if (dbAdapter != null)
			dbAdapter.close();	
		dbAdapter = null;
	}
	
	// sets the runtime second newest event and newest event
	public void setRange(String devid, String oldstr, String newstr)
	{
		// Replaces any earlier range stored for the same device.
		ranges.put(devid, new RuntimeEventRange(oldstr, newstr));
	}
	
	// gets the event range associated with a devid that has already history
	// note devid passes in may not exist (e.g., it is passed in as null)
	public RuntimeEventRange getRange(String devid)
	{
		try
		{
			// Hashtable rejects a null key with a NullPointerException, which the catch below
			// turns into a null result, the same as an unknown device.
			if (ranges.containsKey(devid))
			{
				return ranges.get(devid);
			}
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		
		return null;
	}

	public void addMotionHistory(String devid, String date, String eventlist)
	{
		if (dbAdapter == null)
			return;
		
		try
		{
			// Each line of eventlist is one event with comma-separated fields isread, event, url
			// and total; for example "0,evA,/img,3" stores isread "0", event "evA", url "/img" and
			// total 3.
			StringTokenizer eventlistsep = new StringTokenizer(eventlist, "\n");
			while (eventlistsep.hasMoreTokens())
			{
				String event = eventlistsep.nextToken();
				
				StringTokenizer pairsep = new StringTokenizer(event, ",");
				// Lines with fewer than four fields are skipped; fields after the fourth are
				// ignored.
				if (pairsep.countTokens() < 4)
					continue;
				
				String isread = pairsep.nextToken();
				String eventstr = pairsep.nextToken();
				String urlstr = pairsep.nextToken();

				// A non-numeric total throws out of the loop, so that line and every line after it
				// are not stored, while earlier lines stay added.
				int total = Integer.parseInt(pairsep.nextToken());
				
				dbAdapter.addHistory(devid, date, isread, eventstr, urlstr, total);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	public void setMotionImageBuffer(String devid,String date, String eventstr, String file, String index, ByteBuffer buffer)
	{
		if (dbAdapter == null)
			return;
		
		// The eventstr argument is not passed on; the image is stored under device, date, file and
		// index.
		dbAdapter.addEventImage(devid,date,file,index,buffer.getBuffer());
	}
	
	public void setHistoryRead(String devid,String event)
	{
		if (dbAdapter == null)
			return;				
		dbAdapter.setHistoryRead(devid,event);
	}
	
	// gets the devices in the history with their totals
	public LinkedHashMap<String,Integer> getDevInHistory(String date)
	{		
		// Returns null, not an empty map, when there is no database, no cursor or no rows, so
		// callers must check for null.
		if (dbAdapter == null)
			return null;		
		
		try
		{
			Cursor mCursor = dbAdapter.getDevInHistory(date);					
			if (mCursor != null)
			{
				// Rows arrive in cursor order, which the LinkedHashMap keeps; column 0 is the
				// device id and column 1 its total, and a repeated device id overwrites the
				// earlier total.
				mCursor.moveToFirst();
				if (mCursor.getCount() > 0)
				{					
					boolean eol=false;
					LinkedHashMap<String,Integer> ret = new LinkedHashMap<String,Integer>();
					while (!eol)
					{
						String devid = mCursor.getString(0);						
						int total = mCursor.getInt(1);
						ret.put(devid, total);
						if (!mCursor.moveToNext())
							eol=true;
					}
					mCursor.close();					
					return ret;
				}
				
				mCursor.close();
			}
		}
	    catch (Exception e)
		{
			e.printStackTrace();
		}		

		return null;
	}

	// gets the devices in the read history with their totals
	public LinkedHashMap<String,Integer> getReadDevInHistory(String date)
	{		
		// Same walk as getDevInHistory over the adapter's read-history query, with the same null
		// results.
		if (dbAdapter == null)
			return null;		
		
		try
		{
			Cursor mCursor = dbAdapter.getReadDevInHistory(date);					
			if (mCursor != null)
			{
				mCursor.moveToFirst();
				if (mCursor.getCount() > 0)
				{					
					boolean eol=false;
					LinkedHashMap<String,Integer> ret = new LinkedHashMap<String,Integer>();
					while (!eol)
					{
						String devid = mCursor.getString(0);						
						int total = mCursor.getInt(1);
						ret.put(devid, total);
						if (!mCursor.moveToNext())
							eol=true;
					}
					mCursor.close();					
					return ret;
				}
				
				mCursor.close();
			}
		}
	    catch (Exception e)
		{
			e.printStackTrace();
		}		

		return null;
	}
	
	public LinkedHashMap<String,DBMotionHistory> getMotionHistory(String date)
	{
		// Builds one entry per history row for the date, keyed by event string in cursor order, so
		// a repeated event keeps only its last row. Unlike getDevInHistory it returns an empty map
		// when the cursor has no rows; null means no database, no cursor or an exception.
		if (dbAdapter == null)
			return null;		
		
		try
		{
			Cursor mCursor = dbAdapter.getHistoryCursorById(date);
			if (mCursor != null)
			{						
				LinkedHashMap<String,DBMotionHistory> returnlist = new LinkedHashMap<String,DBMotionHistory>();
				
				mCursor.moveToFirst();
				if (mCursor.getCount() > 0)
				{					
					boolean eol=false;
					while (!eol)				    
					{
						DBMotionHistory h = new DBMotionHistory();
						
						h.m_devId = mCursor.getString(mCursor.getColumnIndex("devid"));
						h.m_dateStr = mCursor.getString(mCursor
								.getColumnIndex("date"));
						h.m_eventStr = mCursor.getString(mCursor
								.getColumnIndex("event"));
						// Only a stored 1 counts as read; any other value reads as unread.
						h.m_isRead = (mCursor
								.getInt(mCursor.getColumnIndex("isread")) == 1);
						h.m_urlStr = mCursor.getString(mCursor.getColumnIndex("url"));
						h.m_total = mCursor.getInt(mCursor.getColumnIndex("total"));
						
						// gets the bitmap of the event
						byte[] tBlob = dbAdapter.getEventImage(
								h.m_devId, h.m_eventStr, 0);
						
						Bitmap b = null;
						if (tBlob != null && tBlob.length > 0) {	
							ByteArrayInputStream imageStream = new ByteArrayInputStream(tBlob);
							// A blob that does not decode leaves the entry without a thumbnail.
							b = BitmapFactory.decodeStream(imageStream, null, null);
							if (b != null) {
								// Image index 0 of the event is shrunk to a thumbnailSize square,
								// ignoring aspect ratio, and the decoded bitmap is recycled right
								// after.
								h.m_thumbnailBitmap = Bitmap.createScaledBitmap(b, thumbnailSize, thumbnailSize, false);
								b.recycle();
							}
						}	
						
						// Counted per date and event string, not per device.
						h.m_numOfReadImage = dbAdapter.getNumOfReadEventImage(date,h.m_eventStr);
						
						returnlist.put(h.m_eventStr, h);
						if (!mCursor.moveToNext())
							eol=true;
					}
				}
	
				mCursor.close();
				
				return returnlist;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}	
	
	public int getCount(String date)
	{
		if (dbAdapter == null)
			return 0;
		
		return dbAdapter.getCount(date);
	}
	
	public String getOldestNewestEventStrFromDB(String date,boolean newest)
	{		
		if (dbAdapter == null)
			return null;
		
		return dbAdapter.getOldestNewestEventStrFromDB(date,newest);
	}
	
	public void clear()
	{
		if (dbAdapter == null)
			return;
		
		// Empties the adapter's table; the in-memory ranges are kept.
		dbAdapter.emptyTable();
	}
	
	public void deleteHistory(String date)
	{
		if (dbAdapter == null)
			return;
		
		dbAdapter.deleteHistory(date);
	}
	
	public void deleteEvent(String date,String event)
	{
		if (dbAdapter == null)
			return;
		
		dbAdapter.deleteEvent(date, event);
	}	
	
	public DBMotionEvent getImageEventAt(String devId,String date,int index)
	{
		// Returns one stored image with its full-size decoded bitmap, or null without a database,
		// without a cursor or on an exception.
		if (dbAdapter == null)
			return null;
		
		Cursor mCursor = null;
		try
		{			
			mCursor = dbAdapter.getEventImageCursor(devId,date, index);				
			if (mCursor != null)
			{					
				DBMotionEvent returnlist = new DBMotionEvent();
				returnlist.m_devId = devId;
				returnlist.m_eventStr = date;
				// Columns are read from the cursor's current row without moving it, so the adapter
				// must hand back a cursor already on the wanted row.
				returnlist.m_isRead = (mCursor.getInt(mCursor.getColumnIndex("isread"))==1);
				returnlist.m_fileStr = mCursor.getString(mCursor.getColumnIndex("file"));
			
				byte[] tBlob = mCursor.getBlob(mCursor.getColumnIndex("bb"));
				// An empty or undecodable blob leaves m_bitmap null while the rest of the event is
				// still returned.
				if (tBlob != null && tBlob.length > 0)
				{					
					ByteArrayInputStream imageStream = new ByteArrayInputStream(tBlob);
					returnlist.m_bitmap = BitmapFactory.decodeStream(imageStream, null, null);					
				}
								
				mCursor.close();
				return returnlist;				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Closes the cursor on failure too, since the normal path closes it only just before
			// returning.
			if (mCursor != null)
				mCursor.close();	
		}				
		return null;
	}
	
	public int getTotalNumOfImages()
	{
		if (dbAdapter == null)
			return 0;
		return dbAdapter.getTotalNumOfImages();
	}
	
	public Bitmap getMostRecentEventImage(String devid)
	{
		// Returns the device's most recent stored image scaled to 60 by 60 pixels, or null when
		// there is none.
		if (dbAdapter == null)
			return null;
		
		// gets the bitmap of the event
		byte[] tBlob = dbAdapter.getMostRecentEventImage(devid);					
		Bitmap b = null;
		if (tBlob != null && tBlob.length > 0)
		{	
			ByteArrayInputStream imageStream = new ByteArrayInputStream(tBlob);
			b = BitmapFactory.decodeStream(imageStream, null, null);
			// A blob that does not decode reads as no image.
			if (b == null)
				return null;
			Bitmap r = Bitmap.createScaledBitmap(b, 60, 60, false);
			b.recycle();			
			return r;
		}
		
		return null;
	}
	
	public void deleteImage(String m_devId,String m_eventStr,int id)
	{
		if (dbAdapter == null)
			return;
		
		dbAdapter.deleteImage(m_devId,m_eventStr, id);
	}

}
