/*
 * Receives video for one device over a media connection, unpacks P2P or server-relay packets into
 * frames, decodes them and paces delivery of decoded frames to a listener on a dedicated render
 * thread. startVideo registers the manager by device id and posts connection setup to the main
 * handler. The superclass reports the outcome through handleConnResult and hands raw packets to
 * processP2PData or processServerRelayData. Both parsers feed handleVideoData, which starts the
 * render thread on the first key frame, restarts the decoder on a size or codec change and
 * forwards frames; the decoder calls back decodedVideoDataUpdated, which queues frames for the
 * render loop. stopVideo posts a teardown that stops the loop, joins the thread and clears the
 * per-session state.
 */
package com.renriza.mobilesdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.renriza.im.AesUtility;
import com.renriza.im.ConnectionManager;
import com.renriza.im.MediaConnectionManager;
import com.renriza.im.VideoBitRateListener;
import com.renriza.im.VideoBitRateManager;
import com.renriza.im.VideoDecoder;
import com.renriza.im.VideoDecoderListener;

import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

public class VideoConnectionManager extends MediaConnectionManager
								    implements VideoBitRateListener, VideoDecoderListener {
	public static final String TAG = "VideoConnectionManager";
	
	/**
	 * Registry from device id to the manager streaming it: written by startVideo, read by the
	 * static lookups, and cleared by teardown only while it still maps to this instance.
	 */
	private static final Hashtable<String, VideoConnectionManager> managersByDeviceId = new Hashtable<String, VideoConnectionManager>();
	
	public interface VideoConnectionListener {
		public void onVideoConnected();
		public void onVideoConnectFailed();
		public void onFirstVideoDataReceived();
		public void onEncodedVideoDataReceived(VideoFrameData encodedData);
		public void onDecodedVideoDataReceived(DecodedVideoFrameData decodedData);
		public void onDataReceiveTimedOut(long ms);
		public void onVideoSizeUpdated(int width, int height);
		public void onDeviceFpsChanged(double fps);
		public void onAutoAdjustQualityChanged(int quality);
		public void onAutoAdjustFpsChanged(double fps);
		public void onAutoAdjustActualReceivedFpsCalculated(double recvfps);
	}
	
	private Timer timer = null;
	
	private VideoConnectionListener connectionListener;
	/**
	 * Last value accepted by handleConnType, or -1 when none was accepted or the value was
	 * unrecognised; reset to -1 at start and at teardown.
	 */
	private int connectionType = -1;

	// video streaming related
	private boolean gotFirstVideoData 	 = false;
	/**
	 * Set by the first key frame; until then non-key frames are only counted in the activity log
	 * and the render thread is not started.
	 */
	private boolean gotFirstKeyFrame 	 = false;
	private boolean gotFirstDecodedFrame = false;

	/**
	 * Filled by decodedVideoDataUpdated only while renderRunning is true, and drained from the
	 * head by the render loop, one frame per pass.
	 */
	private Vector<DecodedVideoFrameData> decodedFrameQueue = new Vector<DecodedVideoFrameData>();
	
	private VideoDecoder videoDecoder = new VideoDecoder(this);
	
	/**
	 * Volatile because the render thread polls it between sleeps while other code sets and clears
	 * it.
	 */
	private volatile boolean renderRunning = false;
	
	private Thread renderThread = null;
	
	/**
	 * Each pass hands at most one queued frame to the listener, then sleeps for one frame interval
	 * minus the time spent, checking renderRunning every 50 ms.
	 */
	private class RenderVideoRunnable implements Runnable {
		@Override
		public void run() {
			
			LogUtils.println(TAG, "video render thread start---");
			
			while(true) {
				
				if(!renderRunning)
					break;
				
				long curMs = System.currentTimeMillis();
				
				long renderInterval;
				int fps;
				
				int totalFrames = decodedFrameQueue.size();
				
				if(totalFrames > 0) {
					DecodedVideoFrameData decodedFrame = decodedFrameQueue.remove(0);
					if (decodedFrame != null && connectionListener != null)
						connectionListener.onDecodedVideoDataReceived(decodedFrame);
				}
				
				
				// Pacing rate: the measured received fps if at least 1, else the auto-adjust fps,
				// else the device-reported fps, else 1; fractions are truncated, so 14.9 becomes
				// 14.
				if(actualReceivedFps < 1) {
					if(autoAdjustFps < 1) {
						if(deviceFps < 1)
							fps = 1;
						else
							fps = (int) deviceFps;
					} else {
						fps = (int) autoAdjustFps;
					}
				} else {
					fps = (int) actualReceivedFps;
				}
				
				// queued frames shorten the interval so the queue drains
				int denominator = fps + totalFrames;
				
				// Example: fps 10 with nothing queued gives 100 ms; fps 15 with 5 frames queued
				// gives 1000 / 20 = 50 ms.
				renderInterval = (long) (1000.0 / denominator);
				long t1 = System.currentTimeMillis();
				long processTime = 0;
				
				// Clamps to zero in case the wall clock steps backwards between the two readings.
				if(t1 - curMs < 0)
					processTime = 0;
				else
					processTime = t1 - curMs;

				renderInterval -= processTime;
				
				// Intervals of 50 ms or less skip sleeping entirely, so the next pass starts at
				// once; the 50 ms example above ends up here.
				if(renderInterval <= 0 || renderInterval <= 50)
					continue;
				
				try {
					// sleep in 50 ms steps so a stop request is noticed quickly
					long sleepCount = renderInterval / 50;
					// Example: 142 ms gives two 50 ms sleeps plus a 42 ms remainder.
					long sleepPart  = renderInterval % 50;
					
					for(int i = 0; i < sleepCount; i++) {
						if(renderRunning)
							Thread.sleep(50);
						else
							break;
					}
					
					if(renderRunning)
						Thread.sleep(sleepPart);
					else
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
			// Frames still queued when the loop ends are discarded, so a later session starts with
			// an empty queue.
			decodedFrameQueue.clear();
			
			LogUtils.println(TAG, "video render thread exit---");
		}
	}
	
	// auto adjust video streaming attributes
	private VideoBitRateManager bitRateManager = null;
	
	// video width/height
	private int videoWidth   = 0;
	private int videoHeight  = 0;
	/**
	 * Codec of the running decoder; handleVideoData restarts the decoder when an incoming frame
	 * differs.
	 */
	private int videoCodec   = Device.Codec.UNKNOWN.getValue();
	
	// fps values used to pace the render thread
	private double autoAdjustFps = 0.0;
	/**
	 * Set by handleRealVideoFPS and read by the render loop to pick its pacing rate.
	 */
	private double actualReceivedFps = 0.0;
	private double deviceFps = 0.0;
	
	public VideoConnectionManager() {
		super(true);
	}

	public int getCurrentVideoWidth() {
		return videoWidth;
	}
	
	public int getCurrentVideoHeight() {
		return videoHeight;
	}
	
	public int getCurrentVideoCodec() {
		return videoCodec;
	}
	
	
	/**
	 * Lets the connection type be chosen automatically via MediaConnType.AUTO.
	 */
	public void startVideo(final Device device, VideoConnectionListener listener) {
		startVideo(device, MediaConnType.AUTO, listener);
	}

	/**
	 * Validation runs on the caller's thread. A missing ConnectionManager instance, a null device
	 * or an empty device id goes to handleConnResult as a failure, which with no current device
	 * only flushes a failed video log. Otherwise the manager is registered at once, so lookups
	 * find it before setup runs, and the remaining work is posted to the main handler.
	 */
	public void startVideo(final Device device, final MediaConnType connType, final VideoConnectionListener listener) {
		if(ConnectionManager.getInstance() == null || device == null || device.getDeviceId() == null ||
				device.getDeviceId().length() == 0) {
			handleConnResult(connType, false);
			return;
		}
		
		managersByDeviceId.put(device.getDeviceId(), this);

		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				// Per-session state is reset on the main handler, the same thread the teardown
				// runs on, before setupMediaConnection starts the connection.
				m_currentDevice = device;
				m_deviceAlias   = device.getDeviceAlias();
				m_deviceId 		= device.getDeviceId();
				
				gotFirstVideoData = false;
				gotFirstKeyFrame = false;
				gotFirstDecodedFrame = false;
				connectionListener = listener;
				connectionType = -1;
				managersByDeviceId.put(m_deviceId, VideoConnectionManager.this);
				// For this one hardware model, a stored view state on camera 1 is sent back to the
				// device as single-camera mode before connecting.
				boolean isCFH_BVA10 = "CFH-BVA10".equals(device.getHardware().getModel());
				if (isCFH_BVA10) {
					ViewState viewState = device.getSettings().getCamSettings().getViewState();
					if (viewState != null && viewState.getCam() == 1) {
						// make it single camera mode
						ViewState state = new ViewState();
						state.setCam(1);
						state.setMode(ViewModes.ViewPortMode.SINGLE_CAM);
						DevicesManager.getInstance().updateViewState(m_deviceId, state, null);
					}
				}
				ActivityLogHelper.getInstance().startVideoLog();					
				// setup media connection with given media connection type
				setupMediaConnection(device, connType);
			}
		};
		
		mMainHandler.post(run);
	}
	
	/**
	 * Teardown is posted rather than run inline, so it runs after any startVideo setup already
	 * queued on the same handler.
	 */
	public void stopVideo() {
		Runnable run2 = () -> cancelSetupTimer();
		mMainHandler.post(run2);
	}	
	
	/**
	 * Order matters: renderRunning is cleared first, so the render loop exits within about one 50
	 * ms sleep and the join below returns. The media connection is closed before the join, and the
	 * decoder and bit-rate timer are stopped after it. The registry entry is removed only if it
	 * still points at this instance, so a newer manager for the same device keeps its entry.
	 */
	private void cancelSetupTimer() {
		
		renderRunning = false;

		armSetupTimeout();
		
		stopResponseTimer();
		
		closeMediaConnection();
		
		if(renderThread != null) {
			try {
				renderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			renderThread = null;
		}
		
		videoDecoder.stop();
		
		if(bitRateManager != null) {
			bitRateManager.stopBitRateCalculationTimer();
			bitRateManager = null;
		}
		
		if (managersByDeviceId.get(m_deviceId) == this)
			managersByDeviceId.remove(m_deviceId);
		
		m_currentDevice = null;
		m_deviceAlias = "";
		m_deviceId = "";
		
		gotFirstVideoData = false;
		gotFirstKeyFrame = false;
		gotFirstDecodedFrame = false;
		this.connectionListener = null;
		this.connectionType = -1;
		
		if (ActivityLogHelper.getInstance().isVideoLogStarted()) {
			ActivityLogHelper.getInstance().flushVideoLogOnStop();
		}
	}
	
	public int getConnection() {
		return connectionType;
	}
	
	/**
	 * Returns null for an unknown id; Hashtable throws on a null key, so callers must pass a
	 * non-null id.
	 */
	public static VideoConnectionManager getVideoManagerByDeviceId(String deviceId) {
		return managersByDeviceId.get(deviceId);
	}
	
	public static VideoConnectionManager getVideoManagerByDevice(Device device) {
		if(null == device)
			return null;
		
		return getVideoManagerByDeviceId(device.getDeviceId());
	}
	
	@Override
	protected void handleConnType(int connType) {
		switch (connType) {
		case 0:
		case 2:
		case 8:
		case 9:
			connectionType = connType;
			break;
		default:
			connectionType = -1;
			break;
		}
	}

	@Override
	protected void handleConnResult(MediaConnType mediaConnType, boolean success) {
		
		LogUtils.println(TAG, "handleConnResult, success=" + success + ";  mediaConnType=" + mediaConnType.name());
		
		if (m_currentDevice == null) {
			LogUtils.println(TAG, "handleConnResult, m_currentDevice = null, success=" + success);
			ActivityLogHelper.getInstance().flushVideoLog("action_result_failed");
			return;
		}
		
		boolean usingAesKey = !TextUtils.isEmpty(m_aesKey);
		
		//First process log data
		String logTag = null;
		switch (mediaConnType) {
		case P2P_TCP:
			logTag = "VDT" + (usingAesKey ? "A" : "N");
			break;
		case RTP:
			logTag = "VPR" + (usingAesKey ? "A" : "N");
			break;
		default:
			logTag = "VSTN";
			break;
		}
		
		if (success) {
			logTag += " CE";
		} else {
			ActivityLogHelper.getInstance().addStandardVideoConnectionErrorLog();
			logTag += " FL";
		}
		
		Bundle logData = new Bundle();
		logData.putString("cn", logTag);
		ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), logData);
		
		if (success) {
			//to mark the connected happened.
			ActivityLogHelper.getInstance().markVideoConnected();

			// initialize video streaming settings
			initVideoStreamingSettings(mediaConnType);
			
			// for GUI update
			if (connectionListener != null) {
				connectionListener.onVideoConnected();
			}

		} else {
			if (mediaConnType == MediaConnType.SERVER_RELAY) {
				ActivityLogHelper.getInstance().flushVideoLog("action_result_failed");				
			}
			if (connectionListener != null) {
				connectionListener.onVideoConnectFailed();
			}			
		}
	}
	
	/**
	 * With auto-adjust enabled, a VideoBitRateManager drives fps and quality through the handleNew
	 * callbacks; otherwise the device's fixed fps and quality are pushed to the listener once. Any
	 * exception while reading settings counts as auto-adjust disabled or the value being absent.
	 */
	private void initVideoStreamingSettings(MediaConnType mediaConnType) {
		
		boolean autoAdjust = false;
		try {
			autoAdjust = m_currentDevice.getSettings().getCamSettings().isVideoAutoAdjustEnabled();
		} catch (Exception e) {
		}
		
		if(autoAdjust) {
			LogUtils.println(TAG, "----- initVideoStreamingSettings: mediaConnType=" + mediaConnType.name() + ", start VideoBitRateManager");
			bitRateManager = new VideoBitRateManager(this, m_currentDevice);
			bitRateManager.setInitialValues(mediaConnType);
		} else {
			LogUtils.println(TAG, "----- initVideoStreamingSettings: mediaConnType=" + mediaConnType.name() + ", video auto adjust disabled");
			
			if (connectionListener != null) {
				// update fps, quality to GUI
				Double fps = null;
				try {
					fps = m_currentDevice.getSettings().getCamSettings().getFps();
				} catch (Exception e) {
				}
				if (fps != null) {
					connectionListener.onAutoAdjustFpsChanged(fps);
				}
		
				Integer quality = null;			
				try {
					quality = m_currentDevice.getSettings().getCamSettings().getQuality();
				} catch (Exception e) {
				}
				if (quality != null) {
					connectionListener.onAutoAdjustQualityChanged(quality);
				}
			}			
		}
	}

	/**
	 * An out-of-range index falls back to the first resolution; a size byte of 0xFF arrives
	 * sign-extended as -1 and so also maps to index 0. Returns null when no device is current or
	 * the list is null or empty.
	 */
	private Resolution getResolution(int sizeIndex) {
		if(m_currentDevice == null)
			return null;
		
		List<Resolution> resolutionList = m_currentDevice.getCapabilities().getCamCapabilities().getResolutionList();
		if(resolutionList == null || resolutionList.size() == 0)
			return null;
		
		if(sizeIndex < 0 || sizeIndex >= resolutionList.size())
			sizeIndex = 0;
		
		return resolutionList.get(sizeIndex);
	}
	
	/**
	 * Frames are dropped unless a connection type is set and the source equals the current device
	 * alias; P2P data passes m_peerId as the source, so that value must match the alias.
	 */
	private void handleVideoData(String sourceID, int fps, VideoFrameData videoData) {
		if (m_connType == -1 || null == sourceID || !sourceID.equals(m_deviceAlias)) {
			LogUtils.println(TAG, "handleVideoData, invalid data from:" + sourceID + ", m_connType=" + m_connType);
			return;
		}
		
		// The int fps is compared with the double field; a change notifies both the listener and
		// the bit-rate manager.
		if(fps != deviceFps) {
			deviceFps = fps;
			if(connectionListener != null) {
				connectionListener.onDeviceFpsChanged(deviceFps);
			}
			
			if(bitRateManager != null)
				bitRateManager.setCameraGenFPS(fps);
		}
		
		// These locals shadow the fields; updateVideoSize writes the fields and reports whether
		// either dimension changed.
		int videoWidth = videoData.getWidth();
		int videoHeight = videoData.getHeight();
		
		boolean sizeUpdated = updateVideoSize(videoWidth, videoHeight);
		
		if (!gotFirstVideoData) {
			gotFirstVideoData = true;
				
			// record the first data received, and the first data got.
			ActivityLogHelper.getInstance().setGotFirstVideoData();
		}
		
		// Only the first key frame starts the render thread and the bit-rate timer; frames before
		// it are counted in the activity log but are still decoded below.
		if (videoData.isKeyFrame() && !gotFirstKeyFrame) {
			gotFirstKeyFrame = true;
			// record the first data got
			ActivityLogHelper.getInstance().setGotFirstKeyFrame();
			
			decodedFrameQueue.clear();
			
			renderRunning = true;
			renderThread = new Thread(new RenderVideoRunnable(), "RenderVideoThread");
			renderThread.start();
			
			if (bitRateManager != null) 
				bitRateManager.startBitRateCalculationTimer();
		} else {
			if(!gotFirstKeyFrame)
				ActivityLogHelper.getInstance().incrementVideoFrameCount();
		}

		// This usually fires on the first frame too, because the size fields start at 0 by 0 and
		// the codec starts as unknown.
		if (sizeUpdated || videoCodec != videoData.getVideoFormat()) {
			videoCodec = videoData.getVideoFormat();
			videoDecoder.stop();
			videoDecoder.start(videoCodec, videoWidth, videoHeight);
		}
		
		//Send video data to decoder
		videoDecoder.decode(videoData);
		//Update Video Data To Video Bit Manager
		if(bitRateManager != null)
			bitRateManager.updateReceivedDataSize(videoData.getDataSize(), videoWidth, videoHeight);
		
		if (connectionListener != null)
			connectionListener.onEncodedVideoDataReceived(videoData);
	}

	@Override
	public void handleNewVideoFPS(double newFPS) {
		autoAdjustFps = newFPS;
		if (connectionListener != null)
			connectionListener.onAutoAdjustFpsChanged(autoAdjustFps);
	}

	@Override
	public void handleNewVideoQuality(int newQuality) {
		if (connectionListener != null)
			connectionListener.onAutoAdjustQualityChanged(newQuality);
	}

	@Override
	public void handleRealVideoFPS(double realVideoFPS) {
		LogUtils.println(TAG, "handleRealVideoFPS:recvFps=" + realVideoFPS + ", cameraFps=" + deviceFps);
		
		// actual received video fps, also used to pace the render thread
		actualReceivedFps = realVideoFPS;
		
		if (connectionListener != null) {
			connectionListener.onAutoAdjustActualReceivedFpsCalculated(actualReceivedFps);
		}
	}
	
	@Override
	public void decodedVideoDataUpdated(DecodedVideoFrameData videoData) {
		if (!gotFirstDecodedFrame) {
			LogUtils.println(TAG, "-------- got first decoded frame! connection type: " +
										getMediaConnTypeByValue(m_connType).name());
			gotFirstDecodedFrame = true;
			stopFirstDataReceiveTimer();
			startDataReceiveTimer();

			if (connectionListener != null) {
				connectionListener.onFirstVideoDataReceived();
			}
			
			ActivityLogHelper.getInstance().setDecodedFirstKeyFrame();
			ActivityLogHelper.getInstance().flushVideoLog("action_result_success");
		}
		
		if(renderRunning)
			decodedFrameQueue.add(videoData);
	}

	private boolean updateVideoSize(int width, int height) {
		if (width != videoWidth || height != videoHeight) {
			videoWidth = width;
			videoHeight = height;
			if (connectionListener != null)
				connectionListener.onVideoSizeUpdated(videoWidth, videoHeight);
			return true;
		} else {
			return false;
		}		
	}

	/**
	 * Cancels and clears the timer if one is set; otherwise does nothing.
	 */
	private void armSetupTimeout() {
		if(null != timer) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void processP2PData(byte[] segmentData, long seqNumber) {
		if (segmentData.length < 6) {
			LogUtils.println(TAG, "processP2PData: imcomplete packet, size=" + segmentData.length);
			return;
		}
		
		final int totalLength = segmentData.length;
		int offset = 0;
		
		byte command = segmentData[offset++];
		byte aid = segmentData[offset++];
		
		if (command != (byte)0x77 || aid != '1') {
			LogUtils.println(TAG, "processP2PData: invalid packet header, cmd=" + command + ", AID=" + aid);
			return;
		}
		
		// little-endian length
		int dataLen = (segmentData[offset] & 0xff) + ((segmentData[offset + 1] & 0xff) << 8)
				+ ((segmentData[offset + 2] & 0xff) << 16) + ((segmentData[offset + 3] & 0xff) << 24);
		offset += 4;
		// Together with the 6-byte check, this guarantees the four header bytes exist; for
		// example, a 20-byte packet must declare dataLen 14.
		if (dataLen < 4 || offset + dataLen != totalLength) {
			LogUtils.println(TAG, "processP2PData: invalid dataLen=" + dataLen + ", totalLen=" + totalLength);
			return;
		}
		
		byte codecByte = segmentData[offset++];
		byte sizeByte  = segmentData[offset++];
		byte fpsByte   = segmentData[offset++];
		byte flagsByte = segmentData[offset++];
		
		Resolution resolution = getResolution(sizeByte);
		if(null == resolution) {
			LogUtils.println(TAG, "processP2PData: invalid sizeIndex=" + sizeByte);
			return;
		}
		
		int encryType = (codecByte & 0xe0) >> 5;
		int videoFormat = codecByte & 0x1f;
		boolean isKeyFrame = (flagsByte & 0x01) == 0x01;

		// A dataLen of exactly 4 leaves no payload and is rejected here.
		int combinedBufferLen = dataLen - 4;
		if(combinedBufferLen <= 0) {
			LogUtils.println(TAG, "processP2PData: invalid combinedBuffer size=" + combinedBufferLen);
			return;
		}
		
		byte[] combinedBuffer;
		
		if (encryType == 1) {
			if(null == m_aesKey) {
				LogUtils.println(TAG, "processP2PData: AES key is null");
				return;
			}
			
			combinedBuffer = AesUtility.decrypt(m_aesKey.getBytes(), segmentData, offset, combinedBufferLen);
			if(null == combinedBuffer) {
				LogUtils.println(TAG, "processP2PData: AES decrypt failed");
				return;
			}
		} else {
			combinedBuffer = new byte[combinedBufferLen];
			System.arraycopy(segmentData, offset, combinedBuffer, 0, combinedBufferLen);
		}
		// Decryption can return a different length than the encrypted span, so the frame loop is
		// bounded by the result.
		combinedBufferLen = combinedBuffer.length;
	
		offset = 0;

		// Example: a 10-byte payload of 06 00 00 00 followed by six bytes yields one 6-byte frame.
		// An invalid length stops the loop but keeps frames already handed on. All frames share
		// the packet's sequence number, format and resolution.
		while(offset + 4 <= combinedBufferLen) {
			// little-endian frame length
			int frameDataLen = (combinedBuffer[offset] & 0xff) + ((combinedBuffer[offset + 1] & 0xff) << 8)
					+ ((combinedBuffer[offset + 2] & 0xff) << 16) + ((combinedBuffer[offset + 3] & 0xff) << 24);
			offset += 4;
			
			if (frameDataLen <= 0 || frameDataLen > combinedBufferLen - offset) {
				LogUtils.println(TAG, "processP2PData: invalid video frameLen=" + frameDataLen + ", totalLen=" + combinedBufferLen);
				break;
			}
			
			VideoFrameData videoData = new VideoFrameData(combinedBuffer, offset, frameDataLen,
															  videoFormat, resolution.getWidth(), resolution.getHeight(), seqNumber, isKeyFrame);
			handleVideoData(m_peerId, fpsByte, videoData);
			offset += frameDataLen;
		}
		
	}
	
	@Override
	protected void processServerRelayData(byte[] segmentData) {
		if (segmentData.length < 6) {
			LogUtils.println(TAG, "processServerRelayData: imcomplete packet, size=" + segmentData.length);
			return;
		}
		
		final int totalLength = segmentData.length;
		int offset = 0;
		
		byte command = segmentData[offset++];
		byte aid = segmentData[offset++];
		
		if (command != (byte)0x05) {
			LogUtils.println(TAG, "processServerRelayData: invalid packet header, cmd=" + command);
			return;
		}
		
		// big-endian length
		int sourceIDLen = ((segmentData[offset] & 0xff) << 24) + ((segmentData[offset + 1] & 0xff) << 16)
				+ ((segmentData[offset + 2] & 0xff) << 8) + (segmentData[offset + 3] & 0xff);
		offset += 4;
		// The upper bound leaves room for the 4-byte data length that follows the source id.
		if (sourceIDLen < 0 || sourceIDLen > totalLength - offset - 4) {
			LogUtils.println(TAG, "processServerRelayData: invalid srcIdLen=" + sourceIDLen + ", totalLen=" + totalLength);
			return;
		}
			
		// Decoded with the platform default charset.
		String sourceID = new String(segmentData, offset, sourceIDLen);
		offset += sourceIDLen;

		// big-endian length
		int dataLen = ((segmentData[offset] & 0xff) << 24) + ((segmentData[offset + 1] & 0xff) << 16)
				+ ((segmentData[offset + 2] & 0xff) << 8) + (segmentData[offset + 3] & 0xff);
		offset += 4;
		if (dataLen < 4 || offset + dataLen != totalLength) {
			LogUtils.println(TAG, "processServerRelayData: invalid dataLen=" + dataLen + ", totalLen=" + totalLength);
			return;
		}
		
		byte codecByte = segmentData[offset++];
		byte sizeByte  = segmentData[offset++];
		byte fpsByte   = segmentData[offset++];
		byte flagsByte = segmentData[offset++];
		
		Resolution resolution = getResolution(sizeByte);
		if(null == resolution) {
			LogUtils.println(TAG, "processServerRelayData: invalid sizeIndex=" + sizeByte);
			return;
		}
		
		int videoFormat = codecByte & 0x1f;
		boolean isKeyFrame = (flagsByte & 0x01) == 0x01;
		
		// Frame lengths here are little-endian, even though the outer lengths are big-endian.
		while(offset + 4 <= totalLength) {
			// little-endian frame length
			int frameDataLen = (segmentData[offset] & 0xff) + ((segmentData[offset + 1] & 0xff) << 8)
					+ ((segmentData[offset + 2] & 0xff) << 16) + ((segmentData[offset + 3] & 0xff) << 24);
			offset += 4;
			if (frameDataLen <= 0 || frameDataLen > totalLength - offset) {
				LogUtils.println(TAG, "processServerRelayData: invalid video frameLen=" + frameDataLen + ", totalLen=" + totalLength);
				break;
			}
			
			// Relay packets carry no sequence number, so each frame takes the next value of the
			// inherited frame counter.
			m_lastFrameIndex++;
			VideoFrameData videoData = new VideoFrameData(segmentData, offset, frameDataLen, videoFormat, resolution.getWidth(),
					resolution.getHeight(), m_lastFrameIndex, isKeyFrame);
			handleVideoData(sourceID, fpsByte, videoData);
			offset += frameDataLen;
		}
	}

	@Override
	protected void OnCheckDataReceiveTimeout(long timeDiffSeconds) {
		if (connectionListener != null)
			connectionListener.onDataReceiveTimedOut(timeDiffSeconds);		
	}
}
