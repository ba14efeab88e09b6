/*
 * Callback for a finished media scan, carrying the caller's request id.
 */
package com.renriza.im;

public interface MediaScanListener {
	void scanCompleted(String path, int requestId);
}
