/*
 * Asks Android's media scanner to index one file and reports back through a MediaScanListener with
 * the caller's request id. Each call opens its own connection, scans once connected and
 * disconnects after the scan completes.
 */
package com.renriza.im;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.renriza.mobilesdk.SdkConfig;

public class MediaScanner {

	private MediaScannerConnection connection			= null;
	private MediaScanListener listener					= null;
	
	public void setMediaScanListener(MediaScanListener listener) {
		this.listener = listener;
	}

	public void scanMediaByName(final String path, final int requestId) {
		if(SdkConfig.getAppContext() == null) return;

		if(listener == null || path == null || path.length() <= 0) return;
		
		// The one-element array lets the anonymous client reach the connection that is still being
		// constructed.
		final MediaScannerConnection[] conn = new MediaScannerConnection[1];
		connection = conn[0] = new MediaScannerConnection(SdkConfig.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
			
			@Override
			public void onMediaScannerConnected() {
				conn[0].scanFile(path, null);
				
			}
			
			@Override
			public void onScanCompleted(String scannedPath, Uri uri) {
				if(scannedPath.equals(path)) {
					listener.scanCompleted(scannedPath, requestId);
				}
				conn[0].disconnect();
				
			}
		});
		
		conn[0].connect();
	}
}
