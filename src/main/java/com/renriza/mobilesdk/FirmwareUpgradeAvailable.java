/*
 * Describes an available firmware upgrade as read from JSON by Gson: version, release date,
 * importance level and release notes in HTML, plain-text and URL forms. Every field may be null
 * and is returned as stored.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FirmwareUpgradeAvailable {
	/**
	 * A representation of specific information regarding an available firmware.
	 */
	@Expose
	@SerializedName("version")
	private String version;
	
	@Expose
	@SerializedName("releaseDttm")
    private Date releaseDate;
	
    @Expose
    @SerializedName("importanceLevel")
    private UpgradeImportanceLevel importanceLevel;
    
    @Expose
    @SerializedName("releaseNotesHtml")
    private String releaseNotesHtml;
    
    @Expose
    @SerializedName("releaseNotesPlainText")
    private String releaseNotesPlainText;
    
    @Expose
    @SerializedName("releaseNotesUrl")
    private String releaseNotesUrl;
	
	public String getVersion() {
    	return this.version;
    }

	/**
	 * Package-private, so only code in this package can change the version after parsing.
	 */
	void setVersion(String version) {
		this.version = version;
	}
	
    public Date getReleaseDttm() {
    	return this.releaseDate;
    }
    
    public UpgradeImportanceLevel getImportanceLevel() {
    	return this.importanceLevel;
    }
    
    public String getReleaseNotesHtml() {
    	return this.releaseNotesHtml;
    }
    
    public String getReleaseNotesPlainText() {
    	return this.releaseNotesPlainText;
    }
    
    public String getReleaseNotesUrl() {
    	return this.releaseNotesUrl;
    }
}
