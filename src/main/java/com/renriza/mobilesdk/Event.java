/*
 * Holds one event as read from or written to JSON by Gson, each field's @SerializedName giving its
 * JSON key and the nested enums mapping JSON strings to constants. Media and Values are non-static
 * inner classes reached through getMedia and getValues, and Media groups several EventMediaObject
 * slots. The start time is kept as the raw string and parsed only when getStartTime is called.
 * Several boxed Integer and Boolean fields are returned as primitives, so their getters throw
 * NullPointerException when the key was absent, while isSharedPublic maps an absent flag to false.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Event {
	/**
	 * An event represents device activity or data sent by a device.
	 * Media and values contents depend on the type of event.
	 * Anything missing from a response will be null and should be checked for.
	 */

    public enum SourceType {

		/**
		 * Each constant's annotation string is what Gson reads and writes, and it equals the
		 * constructor value, so getValue returns the same text that appears in JSON.
		 */
		@SerializedName("cam")
		CAM("cam"),

		@SerializedName("widget")
		WIDGET("widget"),

		@SerializedName("user")
		USER("user");
		
		private String value;
		private SourceType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}		
	};
	
	/**
	 * Event types
	 */
	public enum Type {

		/**
		 * Log entry
		 */
		@SerializedName("LOG_ENTRY")
		LOG_ENTRY("LOG_ENTRY"),

		/**
		 * As in SourceType, annotation and constructor value are the same string, so
		 * MOTION_MP4.getValue() returns "MOTION_MP4".
		 */
		@SerializedName("AUDIO_DATAONLY")
		AUDIO_DATAONLY("AUDIO_DATAONLY"),

		@SerializedName("MOTION_MJPEG")
		MOTION_MJPEG("MOTION_MJPEG"),

		@SerializedName("MOTION_MP4")
		MOTION_MP4("MOTION_MP4"),
			
		@SerializedName("DOORBELL")
		DOORBELL("DOORBELL");
				
		private String value;
		private Type(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}		
	};
	
	/**
	 * Being a non-static inner class, every instance belongs to an enclosing Event; all fields are
	 * boxed, stay null when their key is missing, and are returned unchanged.
	 */
	public class EventMediaObject {
		@Expose
		@SerializedName("num")
		private Integer num;

		@Expose
		@SerializedName("contentType")
		private String contentType;

	    @Expose
	    @SerializedName("urlPattern")
	    private String urlPattern;

	    @Expose
	    @SerializedName("w")
	    private Integer w;

	    @Expose
	    @SerializedName("h")
	    private Integer h;

		public Integer getNum() {
			return num;
		}

		public String getContentType() {
			return contentType;
		}

	    public String getUrlPattern() {
	    	return urlPattern;
	    }
	    
		public Integer getW() {
			return w;
		}

		public Integer getH() {
			return h;
		}
	}

	/**
	 * Each slot stays null unless the response carried that key, so every getter's result must be
	 * checked before use.
	 */
	public class Media {
		@Expose
		@SerializedName("imageFrames")
		private EventMediaObject imageFrames;
		
		@Expose
		@SerializedName("video")
		private EventMediaObject video;
		
	    @Expose
	    @SerializedName("videoCdn")
	    private EventMediaObject videoCdn;
	    
	    @Expose
	    @SerializedName("videoCdnInfo")
	    private EventMediaObject videoCdnInfo;
	    
	    @Expose
	    @SerializedName("objectTrack")
	    private EventMediaObject objectTrack;

	    @Expose
	    @SerializedName("download")
	    private EventMediaObject download;

	    @Expose
	    @SerializedName("thumbnail")
	    private EventMediaObject thumbnail;

	    /**
	     * Getter for imageFrames
	     */
	    public EventMediaObject getImageFrames() {
	    	return imageFrames;
	    }

	    /**
	     * Getter for video
	     */	    
	    public EventMediaObject getVideo() {
	    	return video;
	    }
	    
	    /**
	     * Getter for videoCdn
	     */	    
	   public EventMediaObject getVideoCdn() {
	    	return videoCdn;
	    }
	
	   /**
	     * Getter for videoCdnInfo
	     */	    
	    public EventMediaObject getVideoCdnInfo() {
	    	return videoCdnInfo;
	    }
	    
	    /**
	     * Getter for objectTrack
	     */
	    public EventMediaObject getObjectTrack() {
	    	return objectTrack;
	    }

	    /**
	     * Getter for download
	     */
	    public EventMediaObject getDownload() {
	    	return download;
	    }

	    /**
	     * Getter for thumbnail
	     */
	    public EventMediaObject getThumbnail() {
	    	return thumbnail;
	    }
	}; // end Media
	
	/**
	 * The String fields have setters so a caller can fill them after initValues, while the two
	 * counts can only come from JSON.
	 */
	public class Values {
		@Expose
		@SerializedName("text")
		private String text;
		
		@Expose
		@SerializedName("val1")
		private String val1;

	    @Expose
	    @SerializedName("val2")
	    private String val2;

	    @Expose
	    @SerializedName("unit1")
	    private String unit1;

	    @Expose
	    @SerializedName("unit2")
	    private String unit2;

	    @Expose
	    @SerializedName("cat")
	    private String category;

	    @Expose
	    @SerializedName("code")
	    private String code;
	    
	    @Expose
	    @SerializedName("peopleCount")
	    private Integer peopleCount;

	    @Expose
	    @SerializedName("objectCount")
	    private Integer objectCount;


	    public String getText() {
	    	return text;
	    }
	    
	    public void setText(String val) {
	    	this.text = val;
	    }

	    public String getVal2() {
	    	return val2;
	    }
	    
	    public void setVal2(String val) {
	    	this.val2 = val;
	    }

	    public String getVal1() {
	    	return val1;
	    }
	    
	    public void setVal1(String val) {
	    	this.val1 = val;
	    }

	    public String getUnit1() {
	    	return unit1;
	    }
	    
	    public void setUnit1(String val) {
	    	this.unit1 = val;
	    }

	    public String getUnit2() {
	    	return unit2;
	    }
	    
	    public void setUnit2(String val) {
	    	this.unit2 = val;
	    }

	    public String getCode() {
	    	return code;
	    }
	    
	    public void setCode(String val) {
	    	this.code = val;
	    }

	    public String getCategory() {
	    	return category;
	    }

	    public void setCategory(String val) {
	    	this.category = val;
	    }

	    /**
	     * peopleCount is a boxed Integer returned as int, so this throws NullPointerException when
	     * the key was absent; getObjectCount behaves the same way.
	     */
	    public int getPeopleCount() {
	    	return peopleCount;
	    }

	    public int getObjectCount() {
	    	return objectCount;
	    }
	};
	
	
	@Expose
	@SerializedName("id")
	private String eventId;

	@Expose
	@SerializedName("dttm")
	private String startTime;
	
	@Expose
	@SerializedName("type")
	private Type type; 
	
	@Expose
	@SerializedName("srcType")
	private SourceType sourceType;
	
	@Expose
	@SerializedName("srcId")
	private String sourceId;
	
	@Expose
	@SerializedName("deviceAlias")
	private String deviceAlias;
	
	@Expose
	@SerializedName("location")
	private String location;
	
	@Expose
	@SerializedName("duration")
	private Integer duration; // null fails

	@Expose
	@SerializedName("viewed")
	private Boolean viewed;
	
	@Expose
	@SerializedName("favorite")
	private Boolean favorite;
	
	@Expose
	@SerializedName("values")
	private Values values;
	
    @Expose
    @SerializedName("media")
    private Media media;
    
    @Expose
    @SerializedName("sharedPublic")
    private Boolean sharedPublic;
    
    @Expose
    @SerializedName("shareCode")
    private String shareCode;
    
    /**
     * Leaves every field null; Gson can use this constructor when it builds an event from JSON.
     */
    public Event() {
    	
    }
    
    public Event(String eventId) {
    	this.eventId = eventId;
    }

	public String getID() {
		return eventId;
	}
	
	/**
	 * Parses the stored string through ISO8601DateFormat on every call, so the result is not
	 * cached; behaviour for a null or malformed string is up to that parser.
	 */
	public Date getStartTime() {
		return ISO8601DateFormat.parse(startTime);
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type val) {
		this.type = val;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getDeviceAlias() {
		return deviceAlias;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Unboxes duration, and isViewed and isFavorite below unbox their flags the same way, so each
	 * throws NullPointerException if the JSON lacked that key.
	 */
	public int getDuration() {
		return duration;
	}

	public boolean isViewed() {
		return viewed;
	}

	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Replaces values with a fresh Values whose fields are all null, discarding any values already
	 * held; until this runs or JSON supplies values, getValues returns null.
	 */
	public void initValues() {
		this.values = new Values();
	}
	
	public Values getValues() {
    	return this.values;
    }

    public Media getMedia() {
    	return this.media;
    }
    
    /**
     * Returns true if this event is shared publicly
     * @return true if the event is shared publicly
     */
    public boolean isSharedPublic() {
    	// An absent flag counts as not shared, so this getter never throws, unlike isViewed and
    	// isFavorite.
    	if (sharedPublic == null) {
    		return false;
    	}
    	return sharedPublic;
    }
    
    /**
     * Set a flag indicating whether this event is shared publicly
     * @param sharedPublic boolean specifying whether this event is shared publicly
     */
    public void setSharedPublic(boolean sharedPublic) {
    	// Autoboxes the argument, so after any call here isSharedPublic no longer relies on the
    	// null fallback.
    	this.sharedPublic = sharedPublic;
    }
    
    /**
     * Returns the share code of this event
     * @return a share code if it has been assigned
     */
    public String getShareCode() {
    	return shareCode;
    }
    
    /**
     * Sets a share code mapped to this event.
     * @param shareCode a share code mapped to this event
     */
    public void setShareCode(String shareCode) {
    	this.shareCode = shareCode;
    }
}
