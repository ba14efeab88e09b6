/*
 * Gson-mapped model of a device schedule: the function it drives, when it starts and ends (clock
 * time, sun occasion plus offset, or duration) and on which weekdays. Each enum constant carries
 * its wire string twice, through @SerializedName for Gson and getValue for code. Setters compare
 * against the current value and raise the modified flag only on a change. Times and durations are
 * "HH:mm" or "HH:mm:ss" strings converted to seconds of the day. When endType is null, the end
 * time is not stored but derived from startTime plus duration, and setting it rewrites the
 * duration instead.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@KeepMembers
public class Scheduler implements Cloneable  {
	// Public Enums
	public enum Type {
		@SerializedName("action") ACTION("action"),
		@SerializedName("filter") FILTER("filter");
		
		private String value;

		private Type(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	public enum Function {
		@SerializedName("cam/motion") CAM_MOTION ("cam/motion"), 
		@SerializedName("feed/motion") FEED_MOTION("feed/motion"),
		@SerializedName("feed/notification") FEED_NOTIFICATION ("feed/notification"), 
		@SerializedName("feed/pushNotification") FEED_NOTIFICATION_PUSH ("feed/pushNotification"), 
		@SerializedName("feed/emailNotification") FEED_NOTIFICATION_EMAIL ("feed/emailNotification") ;
				
		private String value;

		private Function(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum StartType {
		@SerializedName("time") TIME("time"),
		@SerializedName("occasion") OCCASION("occasion");
		
		private String value;

		private StartType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	public enum EndType {
		@SerializedName("time") TIME("time"),
		@SerializedName("occasion") OCCASION("occasion"),
		@SerializedName("duration") DURATION("duration");
		
		private String value;

		private EndType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	public enum StartOccasion {
		@SerializedName("sunrise") 	SUNRISE("sunrise"),
		@SerializedName("sunset") SUNSET("sunset");
		
		private String value;

		private StartOccasion(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	public enum EndOccasion {
		@SerializedName("sunrise") 	SUNRISE("sunrise"),
		@SerializedName("sunset") SUNSET("sunset");
		
		private String value;

		private EndOccasion(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	
	/**
	 * isActive treats SINGLE_RUN, and also a null status, as active; only INACTIVE counts as off.
	 */
	public enum Status {
		@SerializedName("A") ACTIVE("A"),
		@SerializedName("I") INACTIVE("I"),
		@SerializedName("S") SINGLE_RUN("S"); 
		
		private String value;

		private Status(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	// Attributes
	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("deviceId") 
	private String deviceId;

	@Expose
	@SerializedName("type") 
	private Type type; 

	@Expose
	@SerializedName("function") 
	private Function function; 

	@Expose
	@SerializedName("startType") 
	private StartType startType; 

	@Expose
	@SerializedName("endType") 
	private EndType endType; 
	
	/**
	 * Expected as "HH:mm", "HH:mm:ss" or the literal "now"; anything else makes derived end times
	 * and durations fail with -1.
	 */
	@Expose
	@SerializedName("startTime") 
	private String startTime;

	@Expose
	@SerializedName("endTime") 
	private String endTime;  
	
	@Expose
	@SerializedName("startOccasion") 
	private StartOccasion startOccasion; 
	
	@Expose
	@SerializedName("startOffsetSec") 
	private Integer startOffsetSec; 
	
	@Expose
	@SerializedName("endOccasion") 
	private EndOccasion endOccasion;
	
	@Expose
	@SerializedName("endOffsetSec") 
	private Integer endOffsetSec;
	
	/**
	 * Same format as the times, read as a length: "01:30" is 5400 seconds.
	 */
	@Expose
	@SerializedName("duration") 
	private String duration; 
	
	@Expose
	@SerializedName("status") 
	private Status status; 
	
	@Expose
	@SerializedName("mo") 
	private Boolean mondayScheduled; 

	@Expose
	@SerializedName("tu") 
	private Boolean tuesdayScheduled; 

	@Expose
	@SerializedName("we") 
	private Boolean wednesdayScheduled; 

	@Expose
	@SerializedName("th") 
	private Boolean thursdayScheduled; 

	@Expose
	@SerializedName("fr") 
	private Boolean fridayScheduled; 

	@Expose
	@SerializedName("sa") 
	private Boolean saturdayScheduled; 

	@Expose
	@SerializedName("su") 
	private Boolean sundayScheduled; 
	
	@Expose
	@SerializedName("lastModTime") 
	private Date lastModTime;
	
	/**
	 * Raised by each setter when a value really changes; nothing in this class clears it again.
	 */
	private boolean modified = false;
	
	@Override
	public Scheduler clone() {
		try {
			return (Scheduler)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// Query Methods
	
	public boolean isOfType(Type t) {
		return this.type == t; 
	}

	public boolean isForFunction(Function f) {
		return this.function == f;
	}

	public boolean isActive() {
		// Returns true for a null status as well as for ACTIVE and SINGLE_RUN.
		return this.status != Status.INACTIVE; 
	}
	
	// Getters and Setters

	public String getId() {
		return id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		// A null argument is ignored, so the device id cannot be cleared through this setter.
		if (deviceId != null) {
			if (!deviceId.equals(this.deviceId)) {
				this.deviceId = deviceId;
				modified = true;
			} 
		}
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		if (this.type != type) {
			this.type = type; 
			modified = true;
		}
	}

	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		if (this.function != function) {
			this.function = function;
			modified = true;
		}
	}

	public StartType getStartType() {
		return startType;
	}

	public void setStartType(StartType startType) {
		if (this.startType != startType) {
			this.startType  = startType;
			modified = true;
		}
	}

	public EndType getEndType() {
		return endType;
	}

	public void setEndType(EndType endType) {
		if (this.endType != endType) {
			this.endType  = endType;
			modified = true;
		}
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		// A null argument always counts as a change, even when startTime is already null, because
		// the equals test is skipped.
		if (startTime == null || !startTime.equals(this.startTime)) {
			this.startTime  = startTime;
			this.modified = true;
		}
	}

	public String getEndTime() {
		// Derived mode. Example: startTime "22:30" (81000 s) with duration "02:00" (7200 s) gives
		// 88200 % 86400 = 1800, formatted as "00:30:00".
		if (endType == null) {
			// Compute it from the start time and the duration

			long durationSeconds = getDurationSeconds();
			long startSeconds = parseTimeToSeconds(startTime);
				
			// -1 comes from a missing or unparsable duration or start time.
			if (durationSeconds < 0 || startSeconds < 0) {
				return null;
			}
			return formatSeconds((startSeconds + durationSeconds) % 86400);			
		} 
		return endTime;
	}

	public void setEndTime(String endTime) {
		if (endType == null) {
			// Update the duration (implicit new end time)
			// (Will return immediately in case the start time wasn't valid)
			if (startTime == null) {
				return;
			}
			if (parseTimeToSeconds(startTime) < 0) {
				return;
			}
			// getEndTime returns "HH:mm:ss", so an "HH:mm" argument never matches here and always
			// goes on to recompute the duration.
			if (endTime != null && endTime.equals(getEndTime())) {
				return;
			}
			
			// Example: start "22:00" and end "01:00" give 3600 - 79200 + 86400 = 10800 s, stored
			// as "03:00:00". An unparsable end yields -1, which updateDuration ignores.
			updateDuration(computeDurationSeconds(endTime)); 
			this.modified = true; 
		} else {
			// Stored mode: a null argument always counts as a change, even when endTime is already
			// null.
			if (endTime != null) {
				if (endTime.equals(this.endTime)) {
					return;
				} 
			}
			this.endTime  = endTime;
			this.modified = true;
		}
	}

	public StartOccasion getStartOccasion() {
		return startOccasion;
	}

	public void setStartOccasion(StartOccasion startOccasion) {
		if (this.startOccasion != startOccasion) {
			this.startOccasion = startOccasion;
			this.modified = true;
		}
	}

	public Integer getStartOffsetSec() {
		return startOffsetSec;
	}

	public void setStartOffsetSec(Integer startOffsetSec) {
		// Null-safe comparison: null to null is no change, and null to a value or a value to null
		// is a change.
		if (this.startOffsetSec == null ? startOffsetSec != null : !this.startOffsetSec.equals(startOffsetSec)) {
			this.startOffsetSec = startOffsetSec;
			this.modified = true;
		}
	}

	public EndOccasion getEndOccasion() {
		return endOccasion;
	}

	public void setEndOccasion(EndOccasion endOccasion) {
		if (this.endOccasion != endOccasion) {
			this.endOccasion = endOccasion;
			this.modified = true; 
		}
	}

	public Integer getEndOffsetSec() { 
		return endOffsetSec;
	}

	public void setEndOffsetSec(Integer endOffsetSec) { 
		if (this.endOffsetSec == null ? endOffsetSec != null : !this.endOffsetSec.equals(endOffsetSec)) {
			this.endOffsetSec = endOffsetSec;
			this.modified = true;
		}
	}
	
	/**
	 * 
	 * @return  A duration in seconds or -1 in case of a failure (e.g.,
	 *          no duration set)  
	 */
	public long getDurationSeconds() {
		return parseTimeToSeconds(this.duration); 
	}
	
	private void updateDuration(long seconds) {
		// Zero or negative values are ignored, so a failed computation (-1) leaves the old
		// duration in place.
		if (seconds <= 0) {
			return; 
		}
		String formatted = formatSeconds(seconds);
		if (formatted != null) {
			if (!formatted.equals(this.duration)) {
				this.duration = formatted; 
				this.modified = true;
			}
		}
	}
	
	public void setDuration(String durationString) {
		// Rejects null and badly formed strings. A valid string is stored even when it is equal to
		// the current one; only the flag depends on equality.
		if (parseTimeToSeconds(durationString) < 0) {
			// The new string is invalid
			return;
		}
		if (!durationString.equals(this.duration)) {
			this.modified = true;
		}
		this.duration = durationString;
	}

	public Status getStatus() { 
		return status;
	}

	public void setStatus(Status status) {
		if (this.status != status) {
			this.status = status;
			this.modified = true;
		}
	}

	public boolean isMondayScheduled() {
		if (mondayScheduled == null) {
			return false;
		}
		return mondayScheduled;	
	}

	public void setMondayScheduled(boolean b) {
		// A null stored value always counts as a change, so the first call marks the object
		// modified even when b is false. Each weekday setter below follows the same rule.
		if ((mondayScheduled == null) || (mondayScheduled != b)) {
			this.mondayScheduled = b;
			this.modified = true;
		}
	}

	public boolean isTuesdayScheduled() {
		if (this.tuesdayScheduled == null) {
			return false;
		}
		return tuesdayScheduled; 
	}

	public void setTuesdayScheduled(boolean b) {
		if ((tuesdayScheduled == null) || (tuesdayScheduled != b)) {
			this.tuesdayScheduled = b;
			this.modified = true;
		}
	}

	public boolean isWednesdayScheduled() {
		if (this.wednesdayScheduled == null) {
			return false;
		}
		return wednesdayScheduled; 
	}

	public void setWednesdayScheduled(boolean b) {
		if ((wednesdayScheduled == null) || (wednesdayScheduled != b)) {
			this.wednesdayScheduled = b;
			this.modified = true;
		}
	}

	public boolean isThursdayScheduled() {
		if (this.thursdayScheduled == null) {
			return false;
		}
		return thursdayScheduled; 
	}

	public void setThursdayScheduled(boolean b) {
		if ((thursdayScheduled == null) || (thursdayScheduled != b)) {
			this.thursdayScheduled = b;
			this.modified = true; 
		}
	}

	public boolean isFridayScheduled() {
		if (this.fridayScheduled == null) {
			return false;
		}
		return fridayScheduled; 
	}

	public void setFridayScheduled(boolean b) {
		if ((fridayScheduled == null) || (fridayScheduled != b)) {
			this.fridayScheduled = b;
			this.modified = true; 
		}
	}

	public boolean isSaturdayScheduled() {
		if (this.saturdayScheduled == null) {
			return false;
		}
		return saturdayScheduled; 
	}

	public void setSaturdayScheduled(boolean b) {
		if ((saturdayScheduled == null) || (saturdayScheduled != b)) {
			this.saturdayScheduled = b;
			this.modified = true;
		}
	}

	public boolean isSundayScheduled() {
		if (this.sundayScheduled == null) {
			return false;
		}
		return sundayScheduled; 
	}

	public void setSundayScheduled(boolean b) {
		if ((sundayScheduled == null) || (sundayScheduled != b)) {
			this.sundayScheduled = b;
			this.modified = true;
		}
	}

	public Date getLastModTime() {
		return lastModTime;
	}

	private long computeDurationSeconds(String endTime) {
		if ((startTime == null) || (endTime == null)) {
			return -1; 
		}
		
		long start = parseTimeToSeconds(startTime);
		long end   = parseTimeToSeconds(endTime);
		if ((start < 0) || (end < 0)) {
			return -1;
		}
		
		// An end at or before the start wraps past midnight. Equal times give 0 + 86400, a full
		// day, rather than zero.
		if (end > start) {
			return end - start;
		} else {
			return (end - start) + 86400;
		}
	}

	private long parseTimeToSeconds(String timestampString) {
		int [] timeParts; 
		long res;
		
		if ("now".equals(timestampString)) {
			// currentTimeMillis counts from the UTC epoch, so this is the number of seconds since
			// UTC midnight.
			res = System.currentTimeMillis() / 1000 % 86400; 
			return res;
		}
		timeParts = splitTimeParts(timestampString);
		if (timeParts == null) {
			return -1; 
		}
		
		// At this point we know the format is valid
		res = timeParts[0] * 3600 + timeParts[1] * 60 ;
		if (timeParts.length == 3) {
			res += timeParts[2];
		}
		
		return res;
	}
	
	private String formatSeconds(long seconds) {
		String timeString;
		
		if (seconds < 0) {
			return null; 
		}
		
		// ":mm:ss" applied to an epoch-based Date in UTC gives the minutes and seconds within the
		// hour. Hours are printed separately, so values of a day or more do not wrap: 86400 prints
		// "24:00:00".
		SimpleDateFormat format = new SimpleDateFormat(":mm:ss", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC")); // Minutes and seconds are formatted in UTC
		
		Date thisDate = new Date(seconds * 1000);
		timeString = String.format("%02d", seconds / 3600) + format.format(thisDate); 
		
		return timeString;
	}
	
	private int [] splitTimeParts(String timeString) {
		String [] parts;
		int    [] res; 
		
		if (timeString == null) {
			return null; 
		}
		try {
			// split drops trailing empty strings, so "10:" yields one part and is rejected as too
			// short.
			parts = timeString.split(":");
			if ( parts == null ) { 
				// Do nothing 
			} else if ((parts.length < 2) || (parts.length > 3)) {
				return null;
			} else {
				res = new int[parts.length]; 
				for (int i = 0 ; i < parts.length; i++) {
					// parseInt throws on non-numeric text, and the catch below turns that into
					// null. Signed parts such as "-1" parse.
					res[i] = Integer.parseInt(parts[i]);	
				}
				return res;
			}
		} catch (Exception e) {
			return null;
		}
		
		return null; 
	}
}
