/*
 * Tunes a remote camera's video quality, frame rate and resolution from the rate of video data
 * that actually arrives. setInitialValues stores the connection type and loads the device's saved
 * camera settings. When auto adjust is on, it also pushes a per-model starting preset through
 * applySettings, which clamps values to the camera's range, reports them to the listener and sends
 * one combined modify request. The receive path calls updateReceivedDataSize once per frame under
 * lock, and a Timer task started by startBitRateCalculationTimer turns those counts into rates
 * every five seconds. Every two or three ticks the task compares generated and received fps and
 * hands the result to a per-model method that picks new settings from a bitrate table.
 */
package com.renriza.im;

import com.renriza.im.MediaConnectionManager.MediaConnType;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.Resolution;
import com.renriza.util.MyStaticObject;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoBitRateManager {
	public static final String TAG = "VideoBitRateManager";
	
	private Device device;
	private VideoBitRateListener listener;
	/**
	 * Read by the timer task to choose the check interval, the divisor of adjustBitrate and the
	 * lowest quality when adjusting down. It stays null until setInitialValues runs, and the task
	 * treats null like any non-RTP type.
	 */
	private MediaConnType connType;
	
	/**
	 * The constructor replaces these defaults. maxFps720P below 12 makes every preset except the
	 * 320-wide one choose 640 wide, and both values cap the fps that adjustBitrateUp tries at 1280
	 * and 640 wide.
	 */
	private int maxFps720P = 20;
	private int maxVgaFps = 30;
	private Resolution resolution;
	private int width;
	private int height;
	/**
	 * cameraGenFps is the reference rate set through setCameraGenFPS. receivedFps and
	 * receivedBitrate describe only the last 5-second window, while adjustBitrate covers the data
	 * of the whole check interval.
	 */
	private double cameraGenFps;
	private double receivedFps;
	private double receivedBitrate;
	private double adjustBitrate;
	/**
	 * fps and quality mirror the last values loaded or sent; 0 means no setting was loaded.
	 */
	private double fps = 0;
	private int quality = 0;
	/**
	 * Outputs of the adjust methods, read by applySettings right after they are set; 0 or less
	 * means the value stays as it is.
	 */
	private double adjustFps = 0;
	private int adjustQuality = 0;
	
	private Timer timer;
	/**
	 * Guards receivedDataSize, receivedFrameCount, width and height between the frame-delivery
	 * caller and the timer thread.
	 */
	private Object lock = new Object();
	private long receivedDataSize = 0;
	private long receivedFrameCount = 0;
	/**
	 * Sum of the per-window byte counts since the last check tick; cleared at each check.
	 */
	private long accumulatedDataSize = 0;
	private int timerTick = 0;
	
	/**
	 * The timer is not started here. The limits come from the shared static configuration and
	 * override the field defaults.
	 */
	public VideoBitRateManager(VideoBitRateListener listener, Device device) {
		this.timer = null;
		this.listener = listener;
		this.device = device;
		this.maxFps720P = MyStaticObject.getMax720PFPS();
		this.maxVgaFps = MyStaticObject.getMaxVGAFPS();
	}

	/**
	 * Quality or fps of 0 or less and a null resolution are skipped, so callers pass -1, 0 or null
	 * for parts they keep. Quality and fps are clamped to the camera's range before being stored
	 * and reported; for example, quality 7 with a max of 5 becomes 5. Parts are joined with '+',
	 * as in QTY=2+FPS=15+SIZE=<index>+SAVE=0, and the request is sent only when at least one part
	 * was added.
	 */
	private void applySettings(int newQuality, double newFps, Resolution newsolution) {
		int maxQuality = device.getCapabilities().getCamCapabilities().getQualityMax();
		int minQuality = device.getCapabilities().getCamCapabilities().getQualityMin();
		double maxFps = device.getCapabilities().getCamCapabilities().getFpsMax();
		double minFps = device.getCapabilities().getCamCapabilities().getFpsMin();
		String request = "";
		if (newQuality > 0) {
			if (newQuality > maxQuality) {
				newQuality = maxQuality;
			}
			if (newQuality < minQuality) {
				newQuality = minQuality;
			}
			quality = newQuality;
			
			if (listener != null) {
				listener.handleNewVideoQuality(quality);
			}
			
			request += String.format(Locale.US, "QTY=%d", quality);
		}
		if (newFps > 0) {
			if (newFps > maxFps) {
				newFps = maxFps;
			}
			if (newFps < minFps) {
				newFps = minFps;
			}
			fps = newFps;
			
			if (listener != null) {
				listener.handleNewVideoFPS(fps);
			}
			
			if (request.length() == 0) {
				request += "FPS=";
			}
			else {
				request += "+FPS=";
			}
	        // A whole fps prints with no decimals (15.0 as 15); any other value keeps one decimal,
	        // so 12.5 stays 12.5.
	        if (CameraInfoUtils.isZeroAfterDecimal(fps)) {
				request += String.format(Locale.US, "%.0f", fps);	        	
	        }
	        else {
	        	request += String.format(Locale.US, "%.1f", fps);	        	
	        }
		}
		if (newsolution != null) {
			// Only a resolution updates width and height here. The request carries the
			// resolution's position in the capability list, not its pixel size.
			resolution = newsolution;
			width = resolution.getWidth();
			height = resolution.getHeight();
			
			int sizeSet = device.getCapabilities().getCamCapabilities().getResolutionPosition(resolution);
			if (request.length() == 0) {
				request += String.format("SIZE=%s", sizeSet);
			}
			else {
				request += String.format("+SIZE=%s", sizeSet);				
			}
		}
		if (request.length() > 0) {
			request += "+SAVE=0";
			
			LogUtils.println(TAG, "Auto adjust change camera setting:" + request);
			ContactManager.getInstance().modifyDevice(device.getDeviceAlias(), request);
		}
	}
	
	/**
	 * Sets connType, which the timer task reads on every tick. A missing fps or quality setting
	 * loads as 0. With auto adjust off, or for the first listed model, the listener only hears the
	 * loaded values; the other models get a fixed preset that is sent to the camera at once.
	 */
	public void setInitialValues(MediaConnType connType) {
		this.connType = connType;
		
		if (device.getSettings().getCamSettings().getFps() == null) {
			fps = 0;	
		}
		else {
			fps = device.getSettings().getCamSettings().getFps();			
		}

		if (device.getSettings().getCamSettings().getQuality() == null) {
			quality = 0;
		}
		else {
			quality = device.getSettings().getCamSettings().getQuality();			
		}
		
		String resolutionString = device.getSettings().getCamSettings().getResolutionId();
		// resolution is null when the id matches nothing; width and height then keep their
		// previous values.
		resolution = device.getCapabilities().getCamCapabilities().getResolutionById(resolutionString);
		if (resolution != null) {
			width = resolution.getWidth();
			height = resolution.getHeight();
		}
		
		if (device.getSettings().getCamSettings().isVideoAutoAdjustEnabled()) {
			// Names are matched exactly. Any model not listed gets applyDefaultSettings, including
			// the models that only the timer task handles.
			String modelName = device.getModelName();
			if (modelName.equals("Imogen-I")) {
				this.notifyCurrentValues();
			}
			else if (modelName.equals("Imogen-II")) {
				this.applyQvgaSettings();
			}
			else if (modelName.equals("Imogen-A5") || modelName.equals("Imogen-A51")) {
				this.applyStandardSettings();
			}
			else if (modelName.equals("Imogen-X860-I") || modelName.equals("Imogen-X860-IV")) {
				this.applyX860Settings();
			}
			else if (modelName.equals("Imogen-AIT8328-I") || modelName.equals("Imogen-AIT8328-II") || modelName.equals("Imogen-AIT8328-III") || modelName.equals("Imogen-AIT8328-IV")) {
				this.applyAit8328Settings();
			}
			else if (modelName.equals("Chicony-MSC528-I") || modelName.equals("Chicony-MSC528-II")) {
				this.applyChiconySettings();
			}
			else {
				this.applyDefaultSettings();
			}
		}
		else {
			if (listener != null) {
				listener.handleNewVideoFPS(fps);
				listener.handleNewVideoQuality(quality);
			}
		}
	}
	
	private void notifyCurrentValues() {
		if (listener != null) {
			listener.handleNewVideoFPS(fps);
			listener.handleNewVideoQuality(quality);
		}
	}
	
	/**
	 * Always 320 wide at quality 5, with 20 fps on RTP and 15 fps on other connection types.
	 */
	private void applyQvgaSettings() {
		int setQuality = 5;
		double setFps;
		if (this.connType == MediaConnType.RTP) {
			setFps = 20;
		}
		else {
			setFps = 15;
		}
		Resolution setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(320);
		this.applySettings(setQuality, setFps, setSolution);
	}
	
	/**
	 * When the 720p fps limit is below 12, 1280-wide video is avoided and 640 wide at 15 fps is
	 * used. Otherwise it uses 1280 wide at 20 fps on RTP and 15 fps elsewhere, with quality 2 in
	 * both cases.
	 */
	private void applyStandardSettings() {
		int setQuality = 2;
		double setFps;
		Resolution setSolution;
		if (this.maxFps720P < 12) {
			setFps = 15;
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(640);
		}
		else {
			if (this.connType == MediaConnType.RTP) {
				setFps = 20;
			}
			else {
				setFps = 15;
			}
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(1280);
		}
		this.applySettings(setQuality, setFps, setSolution);
	}
	
	/**
	 * Same shape as applyStandardSettings, but the 640-wide path uses quality 5 at 20 fps.
	 */
	private void applyX860Settings() {
		int setQuality;
		double setFps;
		Resolution setSolution;
		if (this.maxFps720P < 12) {
			setQuality = 5;
			setFps = 20;
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(640);
		}
		else {
			setQuality = 2;
			if (this.connType == MediaConnType.RTP) {
				setFps = 20;
			}
			else {
				setFps = 15;
			}
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(1280);
		}
		this.applySettings(setQuality, setFps, setSolution);
	}
	
	/**
	 * Makes the same choices as applyX860Settings.
	 */
	private void applyAit8328Settings() {
		int setQuality;
		double setFps;
		Resolution setSolution;
		if (this.maxFps720P < 12) {
			setQuality = 5;
			setFps = 20;
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(640);
		}
		else {
			setQuality = 2;
			if (this.connType == MediaConnType.RTP) {
				setFps = 20;
			}
			else {
				setFps = 15;
			}
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(1280);
		}
		this.applySettings(setQuality, setFps, setSolution);
	}

	/**
	 * Like applyX860Settings, except that the 1280-wide path uses quality 3.
	 */
	private void applyChiconySettings() {
		int setQuality;
		double setFps;
		Resolution setSolution;
		if (this.maxFps720P < 12) {
			setQuality = 5;
			setFps = 20;
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(640);
		}
		else {
			setQuality = 3;
			if (this.connType == MediaConnType.RTP) {
				setFps = 20;
			}
			else {
				setFps = 15;
			}
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(1280);
		}
		this.applySettings(setQuality, setFps, setSolution);
	}
	
	/**
	 * On the 1280-wide path, a server relay gets the lowest preset, quality 1 at 12 fps. Types
	 * other than RTP and relay get quality 2 at 12 fps.
	 */
	private void applyDefaultSettings() {
		int setQuality;
		double setFps;
		Resolution setSolution;
		if (this.maxFps720P < 12) {
			setQuality = 2;
			setFps = 15;
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(640);			
		}
		else {
			if (this.connType == MediaConnType.RTP) {
				setQuality = 2;
				setFps = 20;
			}
			else if (this.connType == MediaConnType.SERVER_RELAY) {
				setQuality = 1;
				setFps = 12;
			}
			else {
				setQuality = 2;
				setFps = 12;
			}
			setSolution = device.getCapabilities().getCamCapabilities().getResolutionByWidth(1280);
		}
		this.applySettings(setQuality, setFps, setSolution);
	}
	
	/**
	 * Sets the denominator of fpsJitter. While it is 0, the jitter is NaN when no frames arrived,
	 * which skips adjustment, and negative infinity otherwise, which counts as extra frames.
	 */
	public void setCameraGenFPS(int fps) {
		cameraGenFps = fps;
	}
	
	/**
	 * The task runs on the Timer's own thread, so the listener callbacks and modify requests it
	 * triggers happen off the caller's thread.
	 */
	public void startBitRateCalculationTimer() {
		// Stopping first keeps only one task running. accumulatedDataSize is cleared here too, so
		// each run starts its first adjustment window empty.
		stopBitRateCalculationTimer();

		receivedDataSize = 0;
		receivedFrameCount = 0;
		accumulatedDataSize = 0;
		timerTick = 0;

		TimerTask calcBitrateTask = new TimerTask() {
			@Override
			public void run() {
				// timerTick counts from 1, so the first check fires on tick 2 (10 s) without RTP
				// and on tick 3 (15 s) with RTP.
				timerTick++;

				synchronized (lock) {
					LogUtils.println(TAG, "calcBitrateTask: mReceivedFrameCount=" + receivedFrameCount + ", mReceivedDataSize=" + receivedDataSize);
					// The counts cover one 5-second period, so 75 frames give 15 fps. Reading and
					// resetting inside one lock ensures that no frame added by
					// updateReceivedDataSize falls between the read and the reset.
					receivedFps = (receivedFrameCount * 1.0) / 5;
					
					if (listener != null) {
						listener.handleRealVideoFPS(receivedFps);
					}
					
					// Divides the window's bytes by 640. This value is only logged by the adjust
					// methods.
					receivedBitrate = (receivedDataSize * 1.0) / 640;
					accumulatedDataSize = accumulatedDataSize + receivedDataSize;
					
					receivedDataSize = 0;
					receivedFrameCount = 0;
				}
	
				long tick;
				if (connType == MediaConnType.RTP) {
					tick = timerTick % 3;
					// 1920 and 1280 are three and two times 640, so adjustBitrate is the same
					// per-window rate averaged over the check interval. For example, 48,000 bytes
					// in each of three RTP windows gives 144,000 / 1920 = 75.
					adjustBitrate = (accumulatedDataSize * 1.0) / 1920;
				}
				else {
					tick = timerTick % 2;
					adjustBitrate = (accumulatedDataSize * 1.0) / 1280;
				}
	
				// accumulatedDataSize is cleared before the model methods run, because
				// adjustBitrate already holds the value they need.
				if (tick == 0) {
					LogUtils.println(TAG, "check fpsJitter");
					accumulatedDataSize = 0;
					
					// check fps
					double fpsJitter = (cameraGenFps - receivedFps) / cameraGenFps;
					// Positive jitter means fewer frames arrived than were generated. With 20
					// generated, 15 received gives 0.25 and triggers a check, while 17 received
					// gives 0.15 and is left alone. Any negative value also triggers, so only the
					// range 0 to 0.2 is skipped.
					if (fpsJitter < 0 || fpsJitter > 0.2) {
						// Re-read at each check, so turning auto adjust off stops changes without
						// stopping the timer.
						if (device.getSettings().getCamSettings().isVideoAutoAdjustEnabled()) {
							String modelName = device.getModelName();
							if (modelName.equals("Imogen-I")) {
								adjustForImogenI(fpsJitter);
							}
							else if (modelName.equals("Imogen-II")) {
								adjustForImogenII(fpsJitter);
							}
							else if (modelName.equals("Imogen-IV")) {
								adjustBitrateImogenIV(fpsJitter);
							}
							else if (modelName.equals("Imogen-V") || modelName.equals("Imogen-VII") || modelName.equals("Imogen-VI") || modelName.equals("Imogen-VIII") ||
								modelName.equals("Imogen-IX") || modelName.equals("Imogen-XI") || modelName.equals("Imogen-XIII")) {
								adjustBitrateGroupV(fpsJitter);
							}
							else if (modelName.equals("Imogen-A5") || modelName.equals("Imogen-A51")) {
								adjustBitrateA5(fpsJitter);
							}
							else if (modelName.equals("Imogen-X860-I") || modelName.equals("Imogen-X860-IV")) {
								adjustQualityX860(fpsJitter);
							}
							else if (modelName.equals("Imogen-AIT8328-I") || modelName.equals("Imogen-AIT8328-II") || modelName.equals("Imogen-AIT8328-III") || modelName.equals("Imogen-AIT8328-IV")) {
								adjustQualityAit8328(fpsJitter);
							}
							else if (modelName.equals("Chicony-MSC528-I") || modelName.equals("Chicony-MSC528-II")) {
								adjustQualityChicony(fpsJitter);
							}
							else {
								LogUtils.println("Unsupported camera model:" + modelName);
							}
						}					
					}
					else {
						LogUtils.println(TAG, "fpsJitter=" + fpsJitter + ", no need to adjust down");
					}
				}
			}
		};

		timer = new Timer();
		timer.scheduleAtFixedRate(calcBitrateTask, 5000L, 5000L);
	}

	/**
	 * Timer.cancel stops future runs. A tick that is already running still completes, so one last
	 * adjustment can be sent after this returns.
	 */
	public void stopBitRateCalculationTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Looks up the sequence number in the camera's resolution list and uses that entry's size only
	 * when it differs from the current resolution. Any lookup failure, such as an index out of
	 * range, keeps the current width and height. this.resolution itself is left unchanged.
	 */
	public void updateReceivedDataSize(long dataSize, int newSolutionSeq) {
		int newWidth = width;
		int newHeight = height;
		try {
			Resolution resolution = device.getCapabilities().getCamCapabilities().getResolutionList().get(newSolutionSeq);
			if (resolution != null && !resolution.equals(this.resolution)) {
				newWidth = resolution.getWidth();
				newHeight = resolution.getHeight();
			}			
		}
		catch (Exception e) {}
		this.updateReceivedDataSize(dataSize, newWidth, newHeight);		
	}
	
	/**
	 * Each call adds its bytes and counts one frame toward the current 5-second window. The last
	 * caller's size wins for width and height, which the adjust methods use to choose formulas.
	 */
	public void updateReceivedDataSize(long dataSize, int width, int height) {
		synchronized (lock) {
			receivedDataSize += dataSize;
			receivedFrameCount += 1;
			
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Fills adjustQuality and adjustFps for the caller, leaving either at 0 when it should stay as
	 * it is. Each estimate is table[q] * (2 * fps + 15) / (factor * 35), with factor forced to 1
	 * at 1280 wide, and the first candidate at or below adjustBitrate wins. When quality and fps
	 * are both at the camera minimum, both stay 0, so only the current SIZE is re-sent.
	 */
	private void adjustBitrateDown(int[] bitrateTable, int factor) {
        adjustFps = 0;
        int downFps = 0;
        adjustQuality = 0;
        
		int area = this.width;
		if (area == 1280) {
			factor = 1;
		}
				
        if (quality == device.getCapabilities().getCamCapabilities().getQualityMin() && fps == device.getCapabilities().getCamCapabilities().getFpsMin()) {
            LogUtils.println(TAG, "already use the lowest quality and fps setting, can't adjust down now");
        }
        else {
	        // The first search stops at quality 1 on RTP and 2 otherwise. Example at 640 wide with
	        // table {0,240,480,720,960,1200}, factor 4, quality 3, 20 fps and adjustBitrate 150:
	        // quality 2 estimates 480 * 55 / 140 = 188.6, which is too high, and quality 1 gives
	        // 94.3, so adjustQuality becomes 1 and fps is left alone.
	        int lowestQuality = connType == MediaConnType.RTP ? 1 : 2;
			
			boolean found = false;
			// find suitable quality for adjust down			
			int downQuality = quality;
			while (downQuality > lowestQuality) {
				downQuality--;
				double val = bitrateTable[downQuality] * (2 * fps + 15) / (factor * 35);
				if (val <= adjustBitrate) {
					adjustQuality = downQuality;
					found = true;
					break;
				}
			}
			
			// find suitable quality + fps for adjust down
			if (!found) {
				// Starts at the integer part of fps and the quality the first search ended on,
				// then steps toward 12 in int arithmetic, so estimates are truncated. If fps is
				// already 12 or less, downFps stays at that value for the last search.
				downFps = (int)fps;
				while (downFps > 12) {
					downFps--;
					int val = bitrateTable[downQuality] * (2 * downFps + 15) / (factor * 35);
					if (val <= adjustBitrate) {
						adjustQuality = downQuality;
						adjustFps = downFps;
						found = true;
						break;
					}
				}
			}
			
			// find suitable quality for 12 fps
			if (!found) {
				while (downQuality > device.getCapabilities().getCamCapabilities().getQualityMin()) {
					downQuality--;
					// 39 is 2 * 12 + 15, the fps term at 12 fps.
					int val = bitrateTable[downQuality] * 39 / (factor * 35);
					if (val <= adjustBitrate) {
						adjustQuality = downQuality;
						adjustFps = 12;
						found = true;
						break;
					}
				}
			}

			// find suitable fps for camera lowest quality
			if (!found) {
				// Steps toward the camera minimum from where the fps search stopped (12, or the
				// starting fps if it was lower), at the quality the third search reached.
				while (downFps > device.getCapabilities().getCamCapabilities().getFpsMin()) {
					downFps--;
					int val = bitrateTable[downQuality] * (2 * downFps + 15) / (factor * 35);
					if (val <= adjustBitrate) {
						adjustQuality = downQuality;
						adjustFps = downFps;
						found = true;
						break;
					}
				}
			}
			
			if (!found) {
				// Last resort; applySettings clamps quality 1 and 5 fps into the camera's range.
				adjustQuality = 1;
				adjustFps = 5;
			}
        }
	}
	
	/**
	 * Handles only 1280- and 640-wide video; any other width leaves both outputs at 0. It raises
	 * fps by up to three steps, capped at 20 and the per-resolution limit. It keeps the step
	 * before the first estimate that exceeds adjustBitrate, which is the highest rate the measured
	 * data still covers.
	 */
	private void adjustBitrateUp(int[] bitrateTable, int factor) {
		adjustFps = 0;
		adjustQuality = 0;
		
		int area = this.width;
		if (area == 1280) {
			int qualityIndex = quality;
			int fpsToTry = (int)fps;
			double maxFps = Math.min(20, Math.min(maxFps720P, device.getCapabilities().getCamCapabilities().getFpsMax()));
			boolean found = false;
			for (int i = 0; i < 3; i++) {
				if (fpsToTry < maxFps) {
					fpsToTry = fpsToTry + 1;
					// At 1280 wide factor is not applied and the division is done on ints. Example
					// with {0,420,700,980,1400,2100}, quality 2, 15 fps and adjustBitrate 950: 16
					// fps gives 700 * 47 / 35 = 940, which is still covered, and 17 fps gives 980,
					// which is above it, so adjustFps becomes 16.
					double bitrate = (bitrateTable[qualityIndex] * (15 + 2 * fpsToTry)) / 35;
					if (bitrate > adjustBitrate) {
						found = true;
						adjustQuality = qualityIndex;
						adjustFps = fpsToTry - 1;
						break;
					}
				}
				else {
					break;
				}
			}
			
			// Reached when no step exceeded the measured rate or the cap was hit. At quality 4 or
			// above only fps rises by 3; fps + 3 is not checked against maxFps here, and
			// applySettings clamps it only to the camera's range.
			if (!found) { 
				if (qualityIndex >= 4) {
					adjustQuality = qualityIndex;
					adjustFps = fps + 3;
				}
				else {
					qualityIndex = qualityIndex + 1;
					fpsToTry = 	(int)fps;
					found = false;
					double bitrate = (bitrateTable[qualityIndex] * (15 + 2 * fpsToTry)) / 35;
					// The next quality already exceeds the measured rate at the current fps, so
					// quality stays at its starting value and fps rises by 3 instead.
					if (bitrate > adjustBitrate) {
						found = true;
						adjustQuality = qualityIndex - 1;
						adjustFps = fpsToTry + 3;
					}
					else {
						for (int i = 0; i < 3; i++) {
							if (fpsToTry < maxFps) {
								fpsToTry = fpsToTry + 1;
								bitrate = (bitrateTable[qualityIndex] * (15 + 2 * fpsToTry)) / 35;
								if (bitrate > adjustBitrate) {
									found = true;
									adjustQuality = qualityIndex;
									adjustFps = fpsToTry - 1;
									break;
								}
							}
							else {
								break;
							}
						}
						
						if (!found) {
							adjustQuality = qualityIndex;
							adjustFps = fps + 3;
						}
					}
				}
			}
		}
		else if (area == 640) {
			// Same search as the 1280 branch, but with the VGA fps limit, factor in the divisor
			// and a quality ceiling of 5 instead of 4.
			int qualityIndex = quality;
			int fpsToTry = (int)fps;
			double maxFps = Math.min(20, Math.min(maxVgaFps, device.getCapabilities().getCamCapabilities().getFpsMax()));
			boolean found = false;
			for (int i = 0; i < 3; i++) {
				if (fpsToTry < maxFps) {
					fpsToTry = fpsToTry + 1;
					double bitrate = (bitrateTable[qualityIndex] * (15 + 2 * fpsToTry)) / (factor * 35);
					if (bitrate > adjustBitrate) {
						found = true;
						adjustQuality = qualityIndex;
						adjustFps = fpsToTry - 1;
						break;
					}
				}
				else {
					break;
				}
			}
			
			if (!found) { 
				if (qualityIndex >= 5) {
					adjustQuality = qualityIndex;
					adjustFps = fps + 3;
				}
				else {
					qualityIndex = qualityIndex + 1;
					fpsToTry = 	(int)fps;
					found = false;
					double bitrate = (bitrateTable[qualityIndex] * (15 + 2 * fpsToTry)) / (factor * 35);
					if (bitrate > adjustBitrate) {
						found = true;
						adjustQuality = qualityIndex - 1;
						adjustFps = fpsToTry + 3;
					}
					else {
						for (int i = 0; i < 3; i++) {
							if (fpsToTry < maxFps) {
								fpsToTry = fpsToTry + 1;
								bitrate = (bitrateTable[qualityIndex] * (15 + 2 * fpsToTry)) / (factor * 35);
								if (bitrate > adjustBitrate) {
									found = true;
									adjustQuality = qualityIndex;
									adjustFps = fpsToTry - 1;
									break;
								}
							}
							else {
								break;
							}
						}
						
						if (!found) {
							adjustQuality = qualityIndex;
							adjustFps = fps + 3;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Expected bitrate at the current quality, scaled by fps and by frame area relative to
	 * 1280x720. Example with quality 2, 20 fps generated and 640x480: 700 * (55 / 35) * 307200 /
	 * 921600 = 366.7. A measured 250 then gives bitrateJitter (366.7 - 250) / 366.7 = 0.32, which
	 * adjusts down.
	 */
	private void adjustBitrateImogenIV(double fpsJitter) {
		final int[] bitrateTable = new int[] { 0, 420, 700, 980, 1400, 2100 };
		
		double normalBitrate = bitrateTable[quality] * ((2 * cameraGenFps + 15) / 35.0) * width * height / (1280 * 720);
        double settingBitrate = normalBitrate;
        double bitrateJitter = ((settingBitrate - adjustBitrate) / settingBitrate);
        
        LogUtils.println(TAG, "----- setting bitrate:" + settingBitrate);
        LogUtils.println(TAG, "----- received bitrate:" + receivedBitrate);
        LogUtils.println(TAG, "----- adjust bitrate:" + adjustBitrate);
        LogUtils.println(TAG, "----- jitter:" + bitrateJitter);
        
    	// Fps and bitrate must point the same way; extra frames with less data than expected, or
    	// fewer frames with more data, leave the settings alone. With quality 0 the table entry is
    	// 0, so bitrateJitter is negative infinity, or NaN when no data was counted.
    	if ((fpsJitter < 0 && bitrateJitter > 0) || (fpsJitter > 0 && bitrateJitter < 0)) {
    		LogUtils.println(TAG, "----- fpsJitter=" + fpsJitter + ", bitrateJitter=" + bitrateJitter + ", no need to adjust");
    		return;
    	}
    	
        // A shortfall of 25% or more lowers the settings, an excess of 10% or more raises them,
        // and anything between changes nothing.
        if (bitrateJitter >= 0.25) {
        	this.adjustBitrateDown(bitrateTable, 3);
        }
        else if (bitrateJitter <= -0.1) {
        	this.adjustBitrateUp(bitrateTable, 3);
        }
        else {
        	return;
        }
        
        // resolution is passed back unchanged, so SIZE is always in the request, while zero
        // outputs leave quality or fps out.
        this.applySettings(adjustQuality, adjustFps, resolution);
	}
	
	/**
	 * Same logic as the method above with its own table and factor 4.
	 */
	private void adjustBitrateGroupV(double fpsJitter) {
		final int[] bitrateTable = new int[] { 0, 560, 840, 1200, 1640, 2160 };
        
        double normalBitrate = bitrateTable[quality] * ((2 * cameraGenFps + 15) / 35.0) * width * height / (1280 * 720);
        double settingBitrate = normalBitrate;
        double bitrateJitter = ((settingBitrate - adjustBitrate) / settingBitrate);
        
        LogUtils.println(TAG, "----- setting bitrate:" + settingBitrate);
        LogUtils.println(TAG, "----- received bitrate:" + receivedBitrate);
        LogUtils.println(TAG, "----- adjust bitrate:" + adjustBitrate);
        LogUtils.println(TAG, "----- jitter:" + bitrateJitter);
        
    	if ((fpsJitter < 0 && bitrateJitter > 0) || (fpsJitter > 0 && bitrateJitter < 0)) {
    		LogUtils.println(TAG, "----- fpsJitter=" + fpsJitter + ", bitrateJitter=" + bitrateJitter + ", no need to adjust");
    		return;
    	}
    	
        if (bitrateJitter >= 0.25) {
        	this.adjustBitrateDown(bitrateTable, 4);
        }
        else if (bitrateJitter <= -0.1) {
        	this.adjustBitrateUp(bitrateTable, 4);
        }
        else {
        	return;
        }
        
        this.applySettings(adjustQuality, adjustFps, resolution);
	}

	/**
	 * Same logic again with the smallest table and factor 4.
	 */
	private void adjustBitrateA5(double fpsJitter) {
		final int[] bitrateTable = new int[] { 0, 240, 480, 720, 960, 1200 };
		
		double normalBitrate = bitrateTable[quality] * ((2 * cameraGenFps + 15) / 35.0) * width * height / (1280 * 720);
        double settingBitrate = normalBitrate;
        double bitrateJitter = ((settingBitrate - adjustBitrate) / settingBitrate);
        
        LogUtils.println(TAG, "----- setting bitrate:" + settingBitrate);
        LogUtils.println(TAG, "----- received bitrate:" + receivedBitrate);
        LogUtils.println(TAG, "----- adjust bitrate:" + adjustBitrate);
        LogUtils.println(TAG, "----- jitter:" + bitrateJitter);
        
    	if ((fpsJitter < 0 && bitrateJitter > 0) || (fpsJitter > 0 && bitrateJitter < 0)) {
    		LogUtils.println(TAG, "----- fpsJitter=" + fpsJitter + ", bitrateJitter=" + bitrateJitter + ", no need to adjust");
    		return;
    	}
    	
        if (bitrateJitter >= 0.25) {
        	this.adjustBitrateDown(bitrateTable, 4);
        }
        else if (bitrateJitter <= -0.1) {
        	this.adjustBitrateUp(bitrateTable, 4);
        }
        else {
        	return;
        }
        
        this.applySettings(adjustQuality, adjustFps, resolution);
	}
	
	/**
	 * Steps quality by one on fps jitter alone: 25% or more missing frames lowers it, and 20% or
	 * more extra frames raises it. The caller passes only jitter above 0.2 or below 0, so values
	 * from 0.2 to 0.25 and from -0.2 to 0 return without change. At the matching limit
	 * adjustQuality stays -1, and applySettings gets nothing to send.
	 */
	private void adjustQualityX860(double fpsJitter) {
		LogUtils.println(TAG, "----- received bitrate:" + receivedBitrate);
        LogUtils.println(TAG, "----- adjust bitrate:" + adjustBitrate);
        
		int minQuality = device.getCapabilities().getCamCapabilities().getQualityMin();
		int maxQuality = device.getCapabilities().getCamCapabilities().getQualityMax();
        
        adjustQuality = -1;
		
        if (fpsJitter >= 0.25) {
        	if (quality != minQuality) {
        		adjustQuality = quality - 1;            	
        	}
        }
        else if (fpsJitter <= -0.2) {
        	if (quality != maxQuality) {
        		adjustQuality = quality + 1;
        	}
        }
        else {
        	return;
        }
        
        this.applySettings(adjustQuality, -1, null);
	}

	/**
	 * Identical to adjustQualityX860.
	 */
	private void adjustQualityAit8328(double fpsJitter) {
		LogUtils.println(TAG, "----- received bitrate:" + receivedBitrate);
        LogUtils.println(TAG, "----- adjust bitrate:" + adjustBitrate);
        
		int minQuality = device.getCapabilities().getCamCapabilities().getQualityMin();
		int maxQuality = device.getCapabilities().getCamCapabilities().getQualityMax();
        
        adjustQuality = -1;
		
        if (fpsJitter >= 0.25) {
        	if (quality != minQuality) {
        		adjustQuality = quality - 1;            	
        	}
        }
        else if (fpsJitter <= -0.2) {
        	if (quality != maxQuality) {
        		adjustQuality = quality + 1;
        	}
        }
        else {
        	return;
        }
        
        this.applySettings(adjustQuality, -1, null);
	}

	/**
	 * Identical to adjustQualityX860.
	 */
	private void adjustQualityChicony(double fpsJitter) {
		LogUtils.println(TAG, "----- received bitrate:" + receivedBitrate);
        LogUtils.println(TAG, "----- adjust bitrate:" + adjustBitrate);
        
		int minQuality = device.getCapabilities().getCamCapabilities().getQualityMin();
		int maxQuality = device.getCapabilities().getCamCapabilities().getQualityMax();
        
        adjustQuality = -1;
		
        if (fpsJitter >= 0.25) {
        	if (quality != minQuality) {
        		adjustQuality = quality - 1;            	
        	}
        }
        else if (fpsJitter <= -0.2) {
        	if (quality != maxQuality) {
        		adjustQuality = quality + 1;
        	}
        }
        else {
        	return;
        }
        
        this.applySettings(adjustQuality, -1, null);
	}

	/**
	 * Empty, so the models routed here are measured but never adjusted by the timer task.
	 */
	private void adjustForImogenI(double fpsJitter) {
	}
	
	private void adjustForImogenII(double fpsJitter) {
	}
}
