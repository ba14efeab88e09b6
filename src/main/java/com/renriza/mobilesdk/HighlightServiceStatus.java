/*
 * Reads highlight service limits from fields inherited from ServiceOptions: val1 and val2 give the
 * maximums, and opt1 and opt2 hold comma-separated detection lists that are parsed on first
 * request and then cached.
 */
package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.List;

public class HighlightServiceStatus extends ServiceOptions {
	/**
	 * The Highlight Service Status
	 */
	private List<Highlight.Detection> requiredDetections = null;
	private List<Highlight.Detection> excludedDetections = null;
	
	public HighlightServiceStatus() {}
	
	public String getServiceType() {
		return this.serviceType;
	}
	
	public int getSourceDurationHoursMax() {
		return this.val1;
	}

	public int getDurationSecMax() {
		return this.val2;
	}

	public List<Highlight.Detection> getRequiredDetections() {
		// A null cache means not yet parsed, and a null parse result from an empty opt1 is not
		// cached, so such calls parse again each time.
		if (this.requiredDetections != null) return this.requiredDetections;
		this.requiredDetections = parseDetections(this.opt1);
		return this.requiredDetections;
	}
	
	public List<Highlight.Detection> getExcludedDetections() {
		if (this.excludedDetections != null) return this.excludedDetections;
		this.excludedDetections = parseDetections(this.opt2);
		return this.excludedDetections;
	}
	
	// parses a comma-separated list of detection values
	private List<Highlight.Detection> parseDetections(String opt) {
		if (opt == null || opt.equals("")) return null;
		List<Highlight.Detection> detectionList = null;
		String[] parts = opt.split(",");
		if (parts != null && parts.length > 0) {
			detectionList = new ArrayList<Highlight.Detection>();
			for (String part: parts) {
				// Pieces are not trimmed and unknown values become null entries, so "catCount,
				// dogCount" yields [CAT_COUNT, null].
				detectionList.add(Highlight.Detection.fromValue(part));
			}
		}
		return detectionList;
	}
}
