/*
 * Stores device events and their images in a local SQLite database with two tables. The event
 * table holds one row per device event, keyed by the text devId + "-" + eventStr, with an image
 * total and a read flag. The image table holds one row per image blob. Callers build the adapter
 * with a Context, call open() before anything else, and call close() when finished. Each query and
 * write runs inside a block synchronized on one static lock that all instances share. Apart from
 * open(), methods catch their own exceptions and return null, false or 0. Cursors they return are
 * already positioned on a row, and the caller must close them.
 */
package com.renriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {

	/**
	 * Null until open() runs; close() and emptyTable() reach the helper through this field.
	 */
	private DatabaseHelper dbHelper = null; // sql helper class
	private SQLiteDatabase database = null; // database adapter
	
	/**
	 * Kept only so that open() can build the helper.
	 */
	private Context context = null; // context
	
	// Lock guarding database access
	private static Object lock = new Object(); 

	/**
	 * Constructor
	 * @param context
	 */
	public DBAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Quotes a value as an SQL string literal
	 * @param value
	 * @return the escaped literal
	 */
	private static String sqlString(String value) {
		// String.valueOf turns a null argument into the text "null", so a null matches rows
		// holding that text and never SQL NULL. The value is wrapped in single quotes and embedded
		// quotes are doubled, so O'Neil becomes 'O''Neil'. Every where clause built from caller
		// strings in this class goes through here.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Opens the database
	 * @return the db adapter object
	 * @throws SQLException
	 */
	public DBAdapter open() throws SQLException {
		// On first use, getWritableDatabase makes the helper run onCreate, and after a version
		// change it runs onUpgrade; both can throw SQLException to the caller.
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();	
		return this;
	}

	/**
	 * Closes the database
	 */
	public void close() {
		// The null checks let close() run even when open() was never called or failed part way.
		try {
			if ( database != null ) {
				database.close();
			}
			
			if ( dbHelper != null ) {
				dbHelper.close();				
			}
		} catch ( Exception e ) {
		}
	}

	/**
	 * Drops and recreates both tables
	 */
	public void emptyTable() {		
		try {
			// The helper ignores both version numbers, so passing 0, 0 still drops both tables and
			// recreates them empty, erasing every owner's data.
			dbHelper.onUpgrade(database, 0, 0);
		} catch ( Exception e ) {
		}
	}

	
	public void 
	deleteOwner(String owner)
	{
		// Both tables have an owner column, so one clause serves both deletes.
		String whereClause = "owner=" + sqlString(owner);
		
		synchronized ( lock ) 
		{
			try {
				database.delete(DatabaseHelper.EVENT_TABLE_NAME, whereClause, null);
				database.delete(DatabaseHelper.EVENT_IMAGE_TABLE_NAME, whereClause, null);
			} 
			catch( Exception e )
			{
			}
		}		
	}
	
	/**
	 * Delete all the events and images of a device
	 * @param devId
	 */
	public void 
	deleteHistory(String devId) 
	{
		// Both tables carry a devid column, so the same clause clears the device's event rows and
		// its image rows.
		String whereClause = "devid=" + sqlString(devId);
		
		synchronized ( lock ) 
		{
			try {
				database.delete(DatabaseHelper.EVENT_TABLE_NAME, whereClause, null);
				database.delete(DatabaseHelper.EVENT_IMAGE_TABLE_NAME, whereClause, null);
			} catch ( Exception e ) {
			}
		}		
	}
	
	/**
	 * Delete all the images for a particular event
	 * @param devId
	 * @param eventStr
	 */
	public void 
	deleteEvent(String devId, String eventStr) 
	{
		// Matches by devid and event columns, not by the composite key, so it works on both
		// tables.
		String whereClause = "devid=" + sqlString(devId) + " AND event=" + sqlString(eventStr);
		
		synchronized ( lock ) 
		{
			try {
				database.delete(DatabaseHelper.EVENT_TABLE_NAME, whereClause, null);
				database.delete(DatabaseHelper.EVENT_IMAGE_TABLE_NAME, whereClause, null);
			} catch ( Exception e ) {
			}
		}		
	}

	/**
	 * Removes a particular image from the database and reduces the count
	 * @param devId
	 * @param eventStr
	 * @param position
	 */
	public void 
	deleteImage(String devId, String eventStr, int position) 
	{	
		// Finds the image at the given index in the event's image list and reads its file name. It
		// then deletes image rows for that device, event and file, and lowers the event's stored
		// total by one.
		String fileName = null;
		
		Cursor c;
		int total = 0;
		try {
			c = getEventImageCursor(devId, eventStr, position);
			// Null means there are no images or pos is out of range, so nothing is deleted and the
			// total is left as it was.
			if ( c == null ) {
				return;
			}
			
			fileName = c.getString(c.getColumnIndex(DatabaseHelper.EVENT_IMAGE_FILE_NAME));
			c.close();
		} catch ( Exception e ) {
			return;
		}
				
		// Deletion is by file name, not by position, so every image row of this event with the
		// same file name goes.
		String whereClause = "devid=" + sqlString(devId) + " AND event=" + sqlString(eventStr) + " AND file=" + sqlString(fileName);
		
		/*
		 * Remove the image from the database
		 */
		synchronized ( lock ) 
		{
			try {
				database.delete(DatabaseHelper.EVENT_IMAGE_TABLE_NAME, whereClause, null);
			} catch ( Exception e ) {
			}
		}
		
		/*
		 * Remove the image count
		 */
		c = getHistoryCursor(devId, eventStr);
		// With no event row the image is already gone, but there is no total to lower.
		if ( c == null ) {
			return;
		}
		
		try {
			total = c.getInt(c.getColumnIndex(DatabaseHelper.DEVICE_TOTAL));
			c.close();
		} catch ( Exception e ) {
			return;
		}

		// For example, a total of 3 becomes 2 and is written back. A total of 0 becomes -1 and the
		// method returns, so this path never stores a negative total.
		total--;
		
		if ( total < 0 ) {
			return;
		}
		
		ContentValues values = new ContentValues();		
		values.put(DatabaseHelper.DEVICE_TOTAL, total);
		
		synchronized ( lock ) 
		{
			try {
				// Uses the same devId-event key format that addHistory writes, bound as a
				// parameter, not quoted inline.
				database.update(DatabaseHelper.EVENT_TABLE_NAME, values, DatabaseHelper.DEVICE_ID_EVENT_STR + "=?",
			    		new String[]{devId + "-" + eventStr});	
			} catch ( Exception e ) {
			}
		}
	}
	
	/**
	 * Checks if a device's event has been added to the db
	 * @param devId
	 * @param eventStr
	 * @return
	 */
	public boolean
	checkHistoryExists(String devId, String eventStr) 
	{
		// Returns true when at least one event row has the composite key. An exception gives
		// false, which makes addHistory try an insert.
		boolean b = false;
		
		try {			
			String devIdEvent = devId + "-" + eventStr;
			String whereClause = "devid_event=" + sqlString(devIdEvent);
			
			Cursor cursor = null;
	
			synchronized ( lock ) 
			{
				cursor = database.query(true, 
						DatabaseHelper.EVENT_TABLE_NAME,
						new String[] {  DatabaseHelper.DEVICE_ID_EVENT_STR },
						whereClause,
						null, null, null, null, null);
			}
	
			if (cursor != null) {
				cursor.moveToFirst();	
								
				if ( cursor.getCount() > 0 ) {
					b = true;	
				}
				
				cursor.close();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return b;		
	}
	
	/**
	 * 
	 * @param devId
	 * @param eventStr
	 * @return
	 */
	public Cursor
	getHistoryCursor(String devId, String eventStr) 
	{
		// Returns the event row for one device and event with seven columns, positioned on its
		// first row. It returns null when there is none or on error.
		try {
			String devIdEvent = devId + "-" + eventStr;
			String whereClause = "devid_event=" + sqlString(devIdEvent);
			
			Cursor cursor = null;
	
			synchronized ( lock ) 
			{
				cursor = database.query(true, 
						DatabaseHelper.EVENT_TABLE_NAME,
						new String[] {  DatabaseHelper.DEVICE_ID_EVENT_STR , DatabaseHelper.DEVICE_ID_STR, DatabaseHelper.DEVICE_TIME_STR, DatabaseHelper.DEVICE_EVENT_STR, 
										DatabaseHelper.DEVICE_EVENT_URL, DatabaseHelper.DEVICE_TOTAL, DatabaseHelper.DEVICE_ISREAD},
						whereClause,
						null, null, null, DatabaseHelper.DEVICE_ID_EVENT_STR + " DESC", null);
			}
	
			if (cursor != null) {			
				// Empty cursors are closed here, so callers only need to test for null.
				if ( cursor.getCount() > 0 ) {
					cursor.moveToFirst();	
				} else {
					cursor.close();
					cursor = null;
				}				
			}
			
			return cursor;
		
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Gets the images cursor for a particular event 
	 * @param devId
	 * @param eventStr
	 * @return
	 */
	public Cursor 
	getEventImageCursor(String devId, String eventStr) 
	{
		// No ORDER BY is given, so image rows come back in whatever order SQLite yields; both
		// overloads depend on that same order.
		try {	
			String whereClause = "devid=" + sqlString(devId) + " AND event=" + sqlString(eventStr);
			
			Cursor cursor = null;
	
			synchronized ( lock ) 
			{
				cursor = database.query(DatabaseHelper.EVENT_IMAGE_TABLE_NAME,
						new String[] {  DatabaseHelper.EVENT_IMAGE_ISREAD, DatabaseHelper.EVENT_IMAGE_FILE_NAME, DatabaseHelper.EVENT_IMAGE_BLOB_BB},
						whereClause,
						null, null, null, null);
			}
	
			if (cursor != null) {
				
				if ( cursor.getCount() > 0 ) {
					cursor.moveToFirst();
				} else {
					cursor.close();
					cursor = null;
				}				
			}
			
			return cursor;
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Gets a cursor for a certain image in a particular event
	 * @param devId
	 * @param eventStr
	 * @param pos
	 * @return
	 */
	public Cursor 
	getEventImageCursor(String devId, String eventStr, int pos) 
	{
		// pos is a zero-based index into the event's image rows. With 3 images, pos 2 gives the
		// third row and pos 3 gives null.
		try {			
			String whereClause = "devid=" + sqlString(devId) + " AND event=" + sqlString(eventStr);
			
			Cursor cursor = null;
	
			synchronized ( lock ) 
			{
				cursor = database.query(DatabaseHelper.EVENT_IMAGE_TABLE_NAME,
						new String[] {  DatabaseHelper.EVENT_IMAGE_ISREAD, DatabaseHelper.EVENT_IMAGE_FILE_NAME, DatabaseHelper.EVENT_IMAGE_BLOB_BB},
						whereClause,
						null, null, null, null);
			}
	
			if (cursor != null) {
				int count = cursor.getCount();
				cursor.moveToFirst();	
				
				if ( count > 0 && pos < count ) {
					cursor.moveToPosition(pos);
				} else {
					cursor.close();
					cursor = null;
				}				
			}
			
			return cursor;
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return null;
	}	

	/**
	 * Every event row has the same devid prefix in its key, so sorting by key in descending order
	 * is the same as sorting by event string in descending order.
	 */
	public Cursor
	getHistoryCursorById(String devId) 
	{
		try {
			String whereClause = "devid=" + sqlString(devId);
			
			Cursor cursor = null;
	
			synchronized ( lock ) 
			{
				cursor = database.query(DatabaseHelper.EVENT_TABLE_NAME,
						new String[] {  DatabaseHelper.DEVICE_ID_EVENT_STR , DatabaseHelper.DEVICE_ID_STR, DatabaseHelper.DEVICE_TIME_STR, DatabaseHelper.DEVICE_EVENT_STR, 
										DatabaseHelper.DEVICE_EVENT_URL, DatabaseHelper.DEVICE_TOTAL,  DatabaseHelper.DEVICE_ISREAD},
						whereClause,
						null, null, null, DatabaseHelper.DEVICE_ID_EVENT_STR + " DESC");
			}
	
			if (cursor != null) {	
				if ( cursor.getCount() > 0 ) {
					cursor.moveToFirst();
				} else {
					cursor.close();
					cursor = null;
				}				
			}
			
			return cursor;
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Add an event into the database
	 * @param owner
	 * @param devId
	 * @param dateStr
	 * @param eventStr
	 * @param eventUrl
	 * @param numOfImages
	 * @return
	 */
	public boolean
	addHistory(String owner, String devId, String dateStr, String eventStr, String eventUrl, int numOfImages) 
	{
		// Acts as an upsert. A new key inserts a full row. An existing key only gets its total
		// replaced, so owner, date, url and the read flag stay as first stored. The existence
		// check and the write take the lock separately.
		boolean b = true;
		
		try {
			/*
			 * If the event does not exist, we do the insert
			 */
			if ( !checkHistoryExists(devId, eventStr) ) {				
				
				ContentValues values = new ContentValues();		
				values.put(DatabaseHelper.DEVICE_ID_EVENT_STR, devId + "-" + eventStr);				
				values.put(DatabaseHelper.OWNER_STR, owner);
				values.put(DatabaseHelper.DEVICE_ID_STR, devId);
				values.put(DatabaseHelper.DEVICE_TIME_STR, dateStr);
				values.put(DatabaseHelper.DEVICE_EVENT_STR, eventStr);
				values.put(DatabaseHelper.DEVICE_EVENT_URL, eventUrl);
				values.put(DatabaseHelper.DEVICE_TOTAL, numOfImages);
				// New events start unread; setHistoryRead changes this to 1.
				values.put(DatabaseHelper.DEVICE_ISREAD, 0);
				
				synchronized ( lock ) 
				{
					database.insert(DatabaseHelper.EVENT_TABLE_NAME, null, values);	
				}
			}
			/*
			 * otherwise we just update the numOfImages field
			 */
			else {
				
				ContentValues values = new ContentValues();		
				values.put(DatabaseHelper.DEVICE_TOTAL, numOfImages);
				
				synchronized ( lock ) 
				{
					database.update(DatabaseHelper.EVENT_TABLE_NAME, values, DatabaseHelper.DEVICE_ID_EVENT_STR + "=?",
				    		new String[]{devId + "-" + eventStr});	
				}				
			}
			
			
		} catch ( Exception e ) {
			e.printStackTrace();
			// b reflects only thrown exceptions; the row id returned by insert is not inspected.
			b = false;
		}
		
		return b;
	}
	
	/**
	 * Set the isRead of an event in Db
	 * @param devId
	 * @param eventTimeStr
	 * @return
	 */
	public boolean 
	setHistoryRead(String devId, String eventTimeStr) 
	{
		// Returns true only when the event row existed and the UPDATE ran without throwing.
		boolean b = false;
		
		try {
			/*
			 * First check if the data exists in the database
			 */
			if ( checkHistoryExists(devId, eventTimeStr) ) {				
				
				String devIdEvent = devId + "-" + eventTimeStr;
				
				String sql = "UPDATE " + DatabaseHelper.EVENT_TABLE_NAME +
												" SET " + DatabaseHelper.DEVICE_ISREAD + "=1" + 
												" WHERE " + DatabaseHelper.DEVICE_ID_EVENT_STR + "=" + sqlString(devIdEvent);
				synchronized ( lock ) 
				{
					database.execSQL(sql);	
					b = true;
				}
			}
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return b;
	}

	/**
	 * Get a image from db give deviceId, eventStr, and position ( not DB position, just @param pos)
	 * @param devId
	 * @param eventStr
	 * @param pos - just position for that eventStr - not DB internal position!
	 * @return
	 */
	public byte[] 
	getEventImage(String devId, String eventStr, int pos) 
	{
		// pos has the same meaning as in getEventImageCursor(devId, eventStr, pos). The result is
		// null when pos is out of range or the read fails.
		byte [] imgBlob = null;
		
		try {
			Cursor c = getEventImageCursor(devId, eventStr, pos);
			if ( c != null ) {
				
				if ( c.getCount() > 0 ) {
					
					imgBlob = c.getBlob(c.getColumnIndex(DatabaseHelper.EVENT_IMAGE_BLOB_BB));		
				}
				
				c.close();
			}
			
		} catch ( Exception e ) {
		}
		
		return imgBlob;
	}
	
	public byte[] 
	getMostRecentEventImage(String devId) 
	{
		byte [] imgBlob = null;
		String eventImageTable = DatabaseHelper.EVENT_IMAGE_TABLE_NAME;		
		// Takes the image row with the largest rowid for the device, normally the one inserted
		// last, across all of that device's events.
		String rawQuery = "select " + DatabaseHelper.EVENT_IMAGE_BLOB_BB + " from " + eventImageTable + 		
										" where " + DatabaseHelper.DEVICE_ID_STR + "=" + sqlString(devId) + 
										" order by rowid DESC LIMIT 1;";
		try {
			
			Cursor cursor = null;
			
			synchronized ( lock ) 
			{				
				cursor = database.rawQuery(rawQuery, null);				
			}
					
			if ( cursor != null )
			{				
				// When no image exists the cursor is closed and imgBlob stays null.
				if ( cursor.getCount() > 0 ) {					
					cursor.moveToFirst();
					
					imgBlob = cursor.getBlob(cursor.getColumnIndex(DatabaseHelper.EVENT_IMAGE_BLOB_BB));
					
					cursor.close();					
				} else {
					cursor.close();
					cursor = null;
				}				
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return imgBlob;
	}

	/**
	 * Count number of the images for a particular eventStr
	 * @param devId
	 * @param eventStr
	 * @return
	 */
	public int 
	getNumOfReadEventImage(String devId, String eventStr) 
	{
		try {
			// Counts every image row of the event whatever its isread value; addEventImage sets
			// that flag to 1 on every row it writes. Returns 0 when there are no images or on
			// error.
			Cursor c = getEventImageCursor(devId, eventStr);
			
			if ( c != null ) {
				int count = c.getCount();
				c.close();
				return count;
			}
			
		} catch ( Exception e ) {
		}
		
		return 0;
	}

	/**
	 * Check if an image has been added to the db
	 * @param owner
	 * @param devId
	 * @param event
	 * @param file
	 * @return
	 */
	public boolean
	checkEventExists(String owner, String devId, String event, String file) 
	{
		boolean b = false;
		
		try {			
			// All four columns must match for an image to count as a duplicate.
			String whereClause = "owner=" + sqlString(owner) + " AND devid=" + sqlString(devId) + " AND event=" + sqlString(event) + " AND file=" + sqlString(file);
			
			Cursor cursor = null;
	
			synchronized ( lock ) 
			{
				cursor = database.query(true, 
						DatabaseHelper.EVENT_IMAGE_TABLE_NAME,
						new String[] {  DatabaseHelper.EVENT_IMAGE_ISREAD},
						whereClause,
						null, null, null, null, null);
			}
	
			if (cursor != null) {
				cursor.moveToFirst();	
								
				if ( cursor.getCount() > 0 ) {
					b = true;	
				}
				
				cursor.close();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return b;		
	}
	
	/**
	 * Add an image into the db, NOT counting duplicates images
	 * @param owner
	 * @param devId
	 * @param event
	 * @param file
	 * @param blob
	 * @return
	 */
	public boolean	
	addEventImage(String owner, String devId, String event, String file, byte[] blob) 
	{
		// Returns false for a duplicate as well as for an exception, so callers cannot tell the
		// two apart.
		boolean b = true;
		
		try {
			/*
			 * Check if the eventStr item has already been inserted
			 */
			if ( checkEventExists(owner, devId, event, file) ) {
				return false;
			}

			/*
			 * If the eventStr does not exist, we do the insert
			 */
			
			ContentValues values = new ContentValues();
			// There is no separator between event and file, so devId "d1", event "e2" and file
			// "f.jpg" give "d1-e2f.jpg".
			values.put(DatabaseHelper.EVENT_IMAGE_ID_STR, devId + "-" + event + file);
			values.put(DatabaseHelper.OWNER_STR, owner);
			values.put(DatabaseHelper.DEVICE_ID_STR, devId);
			values.put(DatabaseHelper.DEVICE_EVENT_STR, event);
			values.put(DatabaseHelper.EVENT_IMAGE_ISREAD, 1);
			values.put(DatabaseHelper.EVENT_IMAGE_FILE_NAME, file);
			values.put(DatabaseHelper.EVENT_IMAGE_BLOB_BB, blob);
			
			synchronized ( lock ) 
			{
				database.insert(DatabaseHelper.EVENT_IMAGE_TABLE_NAME, null, values);	
			}
			
		} catch ( Exception e ) {
			e.printStackTrace();
			b = false;
		}
		
		return b;
	}


	public
	int	
	getCount(String owner) {
		// The query groups by devid, so the result is the number of distinct devices with event
		// rows for this owner, not the number of events.
		int numEntries = 0;
		String whereClause = "owner=" + sqlString(owner);
		
		try {
			
			Cursor cursor = null;
			
			synchronized ( lock ) 
			{
				cursor = database.query(DatabaseHelper.EVENT_TABLE_NAME,
						new String[] {  DatabaseHelper.DEVICE_ID_EVENT_STR },
						whereClause, null, DatabaseHelper.DEVICE_ID_STR, null, null);
			}
			
			if (cursor != null) {
				numEntries = cursor.getCount();
				cursor.close();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return numEntries;
	}
	
	/**
	 * Gets the oldest or newest event string of a device
	 * @param devId
	 * @param findOldest
	 * @return
	 */
	public String getOldestNewestEventStrFromDB(String devId, boolean findOldest) {
		String strEvent = null;
		String whereClause = "devid=" + sqlString(devId);
		
		// Sorting by key equals sorting by event string, because every row for the device shares
		// its prefix. ASC yields the event that sorts first as text, and DESC the one that sorts
		// last.
		String orderBy = " DESC";
		if ( findOldest ) {
			orderBy = " ASC";
		}
		
		try {
			
			Cursor cursor = null;
			
			synchronized ( lock ) 
			{
				cursor = database.query(DatabaseHelper.EVENT_TABLE_NAME,
										new String[] { DatabaseHelper.DEVICE_ID_EVENT_STR, DatabaseHelper.DEVICE_ID_STR, DatabaseHelper.DEVICE_EVENT_STR },
										whereClause,
										null, null, null, DatabaseHelper.DEVICE_ID_EVENT_STR + orderBy);
			}
		
			if (cursor != null) {
				if ( cursor.getCount() > 0 ) {
					cursor.moveToFirst();
					strEvent = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DEVICE_EVENT_STR));
				}
				
				cursor.close();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return strEvent;
	}

	public
	Cursor	
	getDevInHistory(String owner)
	{
		String eventTableName = DatabaseHelper.EVENT_TABLE_NAME;
		// Column 0 is devid and column 1 is that device's event count. COUNT(event) skips rows
		// whose event is NULL, which the event table allows. The open cursor is returned and the
		// caller closes it.
		String rawQuery = "select " + DatabaseHelper.DEVICE_ID_STR + ", COUNT(" + DatabaseHelper.DEVICE_EVENT_STR + ") " +
											" from " + eventTableName + 
											" where " + DatabaseHelper.OWNER_STR + "=" + sqlString(owner) + 
											" group by " + DatabaseHelper.DEVICE_ID_STR + ";";
		try {
			Cursor cursor = null;
			
			synchronized ( lock ) 
			{
				cursor = database.rawQuery(rawQuery, null);				
			}
			
			if ( cursor != null )
			{				
				if ( cursor.getCount() > 0 ) {					
					cursor.moveToFirst();
					return cursor;
				} else {
					cursor.close();
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public
	Cursor	
	getReadDevInHistory(String owner)
	{
		String eventTableName = DatabaseHelper.EVENT_TABLE_NAME;
		
		// CASE yields NULL for unread rows and COUNT ignores NULLs, so column 1 is the number of
		// read events. A device with none read still appears, with 0.
		String rawQuery = "select " + DatabaseHelper.DEVICE_ID_STR + ", COUNT(case when " + DatabaseHelper.DEVICE_ISREAD + " = 1" + " then 1 end)" +
										" from " + eventTableName + 
										" where " + DatabaseHelper.OWNER_STR + "=" + sqlString(owner) + 
										" group by " + DatabaseHelper.DEVICE_ID_STR + ";";  
		
		try {			
			Cursor cursor = null;
						
			synchronized ( lock ) 
			{
				cursor = database.rawQuery(rawQuery, null);				
			}
			
			if ( cursor != null )
			{				
				if ( cursor.getCount() > 0 ) {
					
					cursor.moveToFirst();
					return cursor;
				} else {
					
					cursor.close();
					
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return null;
	}
		
	/**
	 * Counts all the stored images
	 * @return
	 */
	public int
	getTotalNumOfImages() {
		int rc = 0;
		
		try {
			Cursor cursor = null;
			synchronized ( lock ) 
			{	
				// An aggregate query returns one row even for an empty table. COUNT(bb) counts
				// only non-NULL blobs, across all owners and devices.
				String query = "select COUNT(" + DatabaseHelper.EVENT_IMAGE_BLOB_BB + ") from " + DatabaseHelper.EVENT_IMAGE_TABLE_NAME + ";";
				cursor = database.rawQuery(query, null);
				
			}

			if ( cursor != null && cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				rc = cursor.getInt(0);
				cursor.close();
			}			
		} catch ( Exception e ) {			
		}		 
		
		return rc;
	}

	
	// database
	public class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this number makes onUpgrade run, which drops all stored data.
		 */
		private static final int DATABASE_VERSION = 1;
		
		private static final String DATABASE_NAME = "mbeventdb";
		private static final String EVENT_TABLE_NAME = "mbhistory";
		private static final String EVENT_IMAGE_TABLE_NAME= "mbevent";
		/**
		 * Composite key of devId, "-" and eventStr, built by the adapter methods.
		 */
		private static final String DEVICE_ID_EVENT_STR = "devid_event";
		private static final String EVENT_IMAGE_ID_STR = "devid_event_file";
		private static final String OWNER_STR = "owner";
		private static final String DEVICE_ID_STR = "devid";
		private static final String DEVICE_TIME_STR = "date";
		private static final String DEVICE_EVENT_STR = "event";
		private static final String DEVICE_EVENT_URL = "url";
		private static final String DEVICE_TOTAL = "total";
		private static final String DEVICE_ISREAD = "isread";
		private static final String EVENT_IMAGE_FILE_NAME = "file";
		private static final String EVENT_IMAGE_BLOB_BB = "bb";
		/**
		 * Same column name as DEVICE_ISREAD, but this one belongs to the image table.
		 */
		private static final String EVENT_IMAGE_ISREAD = "isread";
		
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Neither table declares a primary key or unique constraint. Rows stay unique only through
		 * the checks in addHistory and addEventImage.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				String sql = null;
				
				sql = "create table " + EVENT_TABLE_NAME + " (" + 
																DEVICE_ID_EVENT_STR + " text not null, " +
																OWNER_STR + " text not null, " +
																DEVICE_ID_STR + " text not null, " +
																DEVICE_TIME_STR + " text not null, " +
																DEVICE_EVENT_STR + " text, " +
																DEVICE_EVENT_URL + " text, " +
																DEVICE_TOTAL + " integer, " +
																DEVICE_ISREAD + " integer );"; 
				db.execSQL(sql);

				sql = "create table " + EVENT_IMAGE_TABLE_NAME + " (" + 
																EVENT_IMAGE_ID_STR + " text not null, " +
																OWNER_STR + " text not null, " +
																DEVICE_ID_STR + " text not null, " +
																DEVICE_EVENT_STR + " text not null, " +
																EVENT_IMAGE_ISREAD + " integer, " +
																EVENT_IMAGE_FILE_NAME + " text not null, " +
																EVENT_IMAGE_BLOB_BB + " blob );";
				db.execSQL(sql);
				
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				/*
				 * Empty the table!
				 */
				db.execSQL("drop table if exists " + EVENT_TABLE_NAME);
				db.execSQL("drop table if exists " + EVENT_IMAGE_TABLE_NAME);
			} catch ( Exception e ) {
				e.printStackTrace();
			}
								
			// Runs even if a drop threw; onCreate catches its own failures.
			onCreate(db);
		}
	}

}
