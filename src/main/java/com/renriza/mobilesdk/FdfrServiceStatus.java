package com.renriza.mobilesdk;

/**
 * Adds nothing to ServiceOptions. It gives the face detection and face recognition service status
 * its own type.
 */
public class FdfrServiceStatus extends ServiceOptions {
	/**
	 * The face detection face recognition service status
	 */
}
