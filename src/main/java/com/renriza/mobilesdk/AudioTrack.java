/*
 * Describes an audio track that Gson reads or writes; each exposed field maps to the JSON key in
 * its SerializedName, and the class offers getters only.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AudioTrack {
	
	@Expose
	@SerializedName("id")
	private String trackId;
	
	@Expose
	@SerializedName("name")
	private String trackName;
	 
	/**
	 * SerializedName lets Gson map the JSON strings noise and music to these constants; getValue
	 * returns the same string.
	 */
	public enum Type {
		@SerializedName("noise")
		NOISE("noise"),
		@SerializedName("music")
		MUSIC("music");
		
		private final String value;
		
		private Type(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	};
	
	@Expose
	@SerializedName("descr")
	private String description;
	
	@Expose
	@SerializedName("type")
	private Type type;
	
	@Expose
	@SerializedName("lengthSec")
	private int lengthSec = 0;
	
	@Expose
	@SerializedName("folder")
	private String folder;

	
	@Expose
	@SerializedName("category")
	private String category;
	
	/**
	 * A Boolean rather than a boolean, so it is null when the key is absent.
	 */
	@Expose
	@SerializedName("isLocal")
	private Boolean isLocal;
	
	public String getId() {
		return trackId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Type getType() {
		return type;
	}
	
	public int getLengthSec() {
		return lengthSec;
	}
	
	public String getFolder() {
		return folder;
	}
	
	public String getName() {
		return trackName;
	}
	
	public String getCategory() {
		return category;
	}
	
	public Boolean getIsLocal() {
		return isLocal;
	}
}
