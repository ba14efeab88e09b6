/*
 * Holds one Gson-mapped date under the JSON key impRmdDttm, with a plain getter and setter; it
 * stays null until set or read from JSON.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FirmwareUiSettings {
	@Expose
	@SerializedName("impRmdDttm")
	private Date importanceRemindDate;
	
	/**
	 * Date to remind the user of firmware updates
	 */
	public Date getImpRmdDttm() {
    	return this.importanceRemindDate;
    }
	
	public void setImpRmdDttm(Date importanceRemindDate) {
		this.importanceRemindDate = importanceRemindDate;
	}
}
