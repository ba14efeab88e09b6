/*
 * Manages one audio stream from a device on top of MediaConnectionManager. startAudio records the
 * device and posts connection setup to the main handler. The chosen link type and the result
 * arrive through handleConnType and handleConnResult. Packets arriving through processP2PData or
 * processServerRelayData are unpacked and passed to handleAudioData. handleAudioData decodes or
 * copies the payload into a reused buffer and logs the first frame; on link types 8 and 9 it also
 * measures arrival jitter and withholds frames to absorb it before handing audio to the listener.
 * A static table maps each device id to its manager, and startCount lets a queued stop detect a
 * newer start.
 */
package com.renriza.mobilesdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.renriza.im.AesUtility;
import com.renriza.im.ConnectionManager;
import com.renriza.im.G711;
import com.renriza.im.MediaConnectionManager;

import java.util.Hashtable;

public class AudioConnectionManager extends MediaConnectionManager {

	/**
	 * Shared by all instances: maps a device id to the manager last started for it, so
	 * getAudioConnectionManagerByDeviceId can route by id. Entries are removed only when the
	 * stored manager is this one, so a stop never removes another manager's entry. Hashtable
	 * rejects null keys and values.
	 */
	private static final Hashtable<String, AudioConnectionManager> managersByDeviceId = new Hashtable<String, AudioConnectionManager>();

	public interface AudioConnectionListener {
		/**
		 * After the audio connection has been established. Audio can be
		 * stopped only by calling stopAudio().
		 */
		void onAudioConnected();

		/**
		 * After audio connection failed.
		 */
		void onAudioConnectFailed();

		/**
		 * For the first audio data received after audio stream connected. User
		 * can do some initialization prior to data trasfer.
		 */
		void onFirstAudioDataReceived();

		/**
		 * For the following audio data after onFirstAudioDataReceived called.
		 * User should process these data as soon as possible.
		 */
		void onAudioDataReceived(short[] pcm, byte[] chunk, int chunkSize,
				boolean is8k);

		/**
		 * When no audio data has been received for a long time
		 * 
		 * @param timeout
		 *            time passed after receiving the last frame
		 */
		void onDataReceiveTimedOut(long timeout);
	}

	private AudioConnectionListener listener;

	/**
	 * Set by handleConnType to 0, 2, 8 or 9. It is -1 before a link is chosen, after a full stop,
	 * and for any other type.
	 */
	private int audioConnType = -1;
	private byte[] audioBuffer = null;
	/**
	 * False until the first frame of a connection is handled. It is reset on a successful connect
	 * and when talkback ends, so the first-frame callback and log entries fire again.
	 */
	private boolean firstDataReceived = false;
	/**
	 * Jitter bookkeeping for link types 8 and 9, in milliseconds except lastFrameIndex.
	 * dataReceiveStartMs and lastFrameIndex anchor the first frame, initialDelayMs is the baseline
	 * lateness, and jitterSum and jitterCount average lateness over windows of 100 frames.
	 */
	private long dataReceiveStartMs = 0, lastFrameIndex = 0, initialDelayMs = 0, jitterSum = 0, jitterCount = 0;
	private boolean firstJitterSample = true;
	/**
	 * jitterTolerance is how far a window average may exceed initialDelayMs before frames are
	 * withheld; jitterToCover counts down the milliseconds still to withhold.
	 */
	private long jitterTolerance = 200, jitterToCover = 0;
	private boolean talkbackRunning = false;
	/**
	 * Incremented on each startAudio. It is volatile because stopAudio reads it on the caller's
	 * thread and compares it again inside the posted runnable.
	 */
	private volatile int startCount = 0;

	public AudioConnectionManager() {
		super(false);
	}

	/**
	 * Start audio connection. The result will be notified back in
	 * AudioConnectionListener.
	 * 
	 * @param device
	 *            current active device
	 * @param aListener
	 *            receives the connection result and the audio data
	 */
	public void startAudio(final Device device, AudioConnectionListener aListener) {
		startAudio(device, MediaConnType.AUTO, aListener);
	}
	/**
	 * Start audio connection. The result will be notified back in
	 * AudioConnectionListener.
	 * 
	 * @param device
	 *            current active device
	 * @param connType
	 *            desired audio connection type. MediaConnType.AUTO: automatic
	 *            selection of best available connection method;
	 *            MediaConnType.P2P_TCP: use P2P connection;
	 *            MediaConnType.RTP: use UDP connection;
	 *            MediaConnType.SERVER_RELAY: use relay server to connect.
	 * @param aListener
	 *            receives the connection result and the audio data
	 */
	public void startAudio(final Device device, final MediaConnType connType, AudioConnectionListener aListener) {
		// Fails before any field changes, so the listener passed here is never stored.
		// handleConnResult then only logs, unless an earlier start left a device set, in which
		// case the earlier listener gets onAudioConnectFailed.
		if (ConnectionManager.getInstance() == null	|| device == null || device.getDeviceId() == null
				|| device.getDeviceId().length() == 0) {
			handleConnResult(connType, false);
			return;
		}

		m_currentDevice = device;
		m_deviceAlias = device.getDeviceAlias();
		m_deviceId = device.getDeviceId();
		this.listener = aListener;
		// Marks a new start, so a stopAudio queued before this call closes only the old link and
		// leaves these new fields alone.
		startCount++;

		audioConnType = -1;
		// Replaces any manager registered for the same id.
		AudioConnectionManager.managersByDeviceId.put(m_deviceId, this);

		Runnable startAudioRunnable = new Runnable() {
			@Override
			public void run() {
				ActivityLogHelper.getInstance().startAudioLog();

				// Runs on the main handler's thread; the cast assumes device is a DeviceInfo.
				setupMediaConnection((DeviceInfo) device, connType);
			}
		};
		mMainHandler.post(startAudioRunnable);
	}

	/**
	 * Stopping the audio link has to be from main thread
	 */
	public void stopAudio() {
		// Snapshot taken on the caller's thread. If startAudio runs before the posted runnable
		// does, the counts differ and the runnable keeps the newer start's device, listener and
		// registration.
		final int stopCount = startCount;
		final String stoppedDeviceId = m_deviceId;
		Runnable stopAudioRunnable = new Runnable() {
			@Override
			public void run() {
				if (stopCount == startCount) {
					// No newer start has happened, so tear everything down.
					armSetupTimeout();
				} else {
					// A later start already set the fields; only the old link is closed.
					stopResponseTimer();
					closeMediaConnection();
					// Drops the stopped id's entry only if the new start switched to a different
					// id and the entry still points here; with the same id, the new start's entry
					// stays.
					if (stoppedDeviceId != null && !stoppedDeviceId.equals(m_deviceId)
							&& AudioConnectionManager.managersByDeviceId.get(stoppedDeviceId) == AudioConnectionManager.this)
						AudioConnectionManager.managersByDeviceId.remove(stoppedDeviceId);
				}
			}
		};
		mMainHandler.post(stopAudioRunnable);
	}

	/**
	 * Full teardown: stops the response timer, closes the media link, and unregisters this manager
	 * if it still owns its id. It then clears the device and listener, so later callbacks reach no
	 * one, and resets the audio log if one is open.
	 */
	private void armSetupTimeout() {
		stopResponseTimer();
		
		closeMediaConnection();

		if (AudioConnectionManager.managersByDeviceId.get(this.m_deviceId) == this)
			AudioConnectionManager.managersByDeviceId.remove(this.m_deviceId);
		m_currentDevice = null;
		m_deviceAlias = "";
		m_deviceId = "";
		listener = null;
		audioConnType = -1;

		if (ActivityLogHelper.getInstance().isAudioLogStarted())
			ActivityLogHelper.getInstance().resetAudioLog();
	}

	/**
	 * Get current audio connection type
	 * 
	 * @return the media connection type of the audio stream, or -1 while the
	 *         audio stream connection is not established yet.
	 */

	public int getConnection() {
		return audioConnType;
	}

	public static AudioConnectionManager getAudioConnectionManagerByDeviceId(String deviceId) {
		return managersByDeviceId.get(deviceId);
	}

	public boolean sendTalkback(byte[] data, int len) {
		// Type 0 sends through the shared ConnectionManager, and any other set type uses the
		// inherited sendTalkbackData. Type -1, or a missing ConnectionManager, returns false
		// without sending.
		if (m_connType == 0) {
			if (ConnectionManager.getInstance() != null) 
				return ConnectionManager.getInstance().sendTalkbackData(data, len);
		} else if (m_connType != -1)
			return sendTalkbackData(data, len);
		return false;
	}

	@Override
	protected void handleConnType(int connType) {
		// Only types 0, 2, 8 and 9 are kept; every other value leaves getConnection at -1.
		switch (connType) {
		case 0:
		case 2:
		case 8:
		case 9:
			audioConnType = connType;
			break;
		default:
			audioConnType = -1;
		}
	}

	@Override
	protected void handleConnResult(MediaConnType connType, boolean success) {

		if (m_currentDevice == null) {
			LogUtils.println("AudioConnectionManager: handleConnResult, m_currentDevice = null, success=" + success);
			ActivityLogHelper.getInstance().flushAudioLog("action_result_failed");
			return;
		}

		// A non-empty AES key marks the stream as encrypted, which picks the last letter of the
		// P2P_TCP and RTP labels.
		boolean encryptedMedia = !TextUtils.isEmpty(m_aesKey);
		String tmp = "ASTN";

		// Other connection types keep the default label; the success or failure suffix is appended
		// to whichever label was chosen.
		switch (connType) {
		case P2P_TCP:
			tmp = "ADT"
					+ (encryptedMedia ? "A" : "N");
			break;
		case RTP:
			tmp = "APR"
					+ (encryptedMedia ? "A" : "N");
			break;
		}

		if (success)
			tmp = tmp + " CE";
		else {
			ActivityLogHelper.getInstance().addStandardAudioConnectionErrorLog();
			tmp = tmp + " FL";
		}

		Bundle bundle = new Bundle();
		bundle.putString("cn", tmp);
		ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(
				System.currentTimeMillis(), bundle);

		// A relay failure flushes the audio log as failed; failures on other types only add the
		// error entry.
		if (!success && connType == MediaConnType.SERVER_RELAY)
			ActivityLogHelper.getInstance().flushAudioLog("action_result_failed");

		if (success) {
			ActivityLogHelper.getInstance().markAudioConnected();
			// Resets per-connection state, so the first frame on this link fires
			// onFirstAudioDataReceived again and jitter measurement starts fresh.
			firstDataReceived = false;
			firstJitterSample = true;
			jitterToCover = 0;
			if (null != listener)
				listener.onAudioConnected();
		} else if (null != listener)
			listener.onAudioConnectFailed();
	}

	public void handleAudioData(String streamSrc, int codecType, long frameIndex,
			boolean isResponse, byte[] data, int offset, int dataLen) {
		try {
			// Reallocates the shared buffer when the codec needs another size: 640 bytes for 8195,
			// 8192 for 8193 and 8194. Listeners receive this same array on every call, so they
			// must consume or copy it before the next frame.
			if (audioBuffer != null)
				if ((codecType == 8195 && audioBuffer.length != 640)
						|| (codecType == 8193 && audioBuffer.length != 8192)
						|| (codecType == 8194 && audioBuffer.length != 8192))
					audioBuffer = null;

			if (audioBuffer == null)
				audioBuffer = new byte[(codecType == 8195 ? 640
						: 8192)];

			// 8195 is Speex audio
			if (codecType == 8195) {
				// Codec 8195 frames are only logged and never reach the listener.
				LogUtils.println("speex audio is no longer support");
			} else if (codecType == 8193) {

				// First frame after a connect: notify the listener, add two log entries built from
				// the last connection type, and flush the log as a success.
				if (!firstDataReceived) {
					firstDataReceived = true;
					if (listener != null)
						listener.onFirstAudioDataReceived();
					

					ActivityLogHelper instance = ActivityLogHelper.getInstance();
					instance.setGotFirstAudioData();

					Bundle bundle = new Bundle();
					bundle.putString(
							"cn",
							(instance.getLastAudioConnectionType() + " DS")
									.trim());
					instance.addAudioConnectionLogDescriptionItem(
							System.currentTimeMillis(), bundle);
					bundle.putString(
							"cn",
							(instance.getLastAudioConnectionType() + " SC")
									.trim());
					instance.addAudioConnectionLogDescriptionItem(
							System.currentTimeMillis(), bundle);

					instance.flushAudioLog("action_result_success");
				}

				// A length that is a multiple of 644 is treated as a frame with a 4-byte prefix;
				// the prefix is dropped and 640 bytes are reported at 16 kHz (is8k false). Any
				// other length is copied whole and reported as 8192 bytes at 8 kHz.
				if (dataLen % 644 == 0) {
					System.arraycopy(data, offset + 4, audioBuffer, 0,
							dataLen - 4);

					if (listener != null)
						listener.onAudioDataReceived(null, audioBuffer, 640,
								false);
				} else {
					System.arraycopy(data, offset, audioBuffer, 0, dataLen);
					if (listener != null)
						listener.onAudioDataReceived(null, audioBuffer, 8192,
								true);
				}

			} else if (codecType == 8194) {
				if (dataLen > 0) {
					// Decoded 16-bit samples go into audioBuffer; the listener is later told
					// dataLen * 2 bytes, since each G.711 byte expands to one two-byte sample.
					G711.decode(data, offset, dataLen, audioBuffer);

					// Records whether a frame was seen before this one, so false here means this
					// is the connection's first frame.
					boolean firstFrame = firstDataReceived;
					
					if (!firstDataReceived) {
						firstDataReceived = true;
						if (listener != null)
							listener.onFirstAudioDataReceived();

						ActivityLogHelper instance = ActivityLogHelper.getInstance();
						instance.setGotFirstAudioData();

						Bundle bundle = new Bundle();
						bundle.putString(
								"cn",
								(instance.getLastAudioConnectionType() + " DS")
										.trim());
						instance.addAudioConnectionLogDescriptionItem(
								System.currentTimeMillis(), bundle);
						bundle.putString(
								"cn",
								(instance.getLastAudioConnectionType() + " SC")
										.trim());
						instance.addAudioConnectionLogDescriptionItem(
								System.currentTimeMillis(), bundle);

						instance.flushAudioLog("action_result_success");
					}
					
					// For RTP connections, measure the receive jitter and cover it.
					if (m_connType == 8 || m_connType == 9) {
						// First frame: restart the receive timers and anchor the timeline to this
						// arrival time and frame index.
						if (!firstFrame) {
							stopFirstDataReceiveTimer();
							startDataReceiveTimer();
							dataReceiveStartMs = System.currentTimeMillis();
							lastFrameIndex = frameIndex;
							
						} else {
							// Lateness in ms against the expected arrival time. Each G.711 byte is
							// one 8 kHz sample, so a frame lasts dataLen / 8 ms. Example: with
							// 160-byte frames of 20 ms, frame index 10 after the anchor is due 200
							// ms later; arriving at 230 ms gives a jitter of 30.
							long jitter =  System.currentTimeMillis() - 
								(dataReceiveStartMs + (frameIndex - lastFrameIndex) * dataLen / 8);
							
							// The first measured lateness becomes the baseline delay.
							if(firstJitterSample){
								firstJitterSample = false;
								initialDelayMs = jitter;
								jitterSum = 0;
								jitterCount = 0;
							}
							
							jitterSum += jitter;
							jitterCount++;
							long avgJitter = jitterSum / jitterCount;
							// While nothing is being withheld, the baseline follows the lowest
							// running average.
							if (0 >= jitterToCover && avgJitter < initialDelayMs)
								initialDelayMs = avgJitter;
							
							
							// Every 100 samples, if the average ran more than jitterTolerance past
							// the baseline, start withholding that many ms. Then start a new
							// window.
							if (jitterCount % 100 == 0) {
								if (0 >= jitterToCover && avgJitter - initialDelayMs > jitterTolerance){
									jitterToCover = (avgJitter - initialDelayMs);
									LogUtils.println("audio player frameIndex=" + frameIndex
											+ ", jitter to cover=" + jitterToCover);
								}
								
								jitterSum = 0;
								jitterCount = 0;
							}
							
							// Withholds one frame's duration and raises the baseline by the same
							// amount. Example: 250 ms to cover with 20 ms frames falls to 10 after
							// 12 frames; the 13th takes it to -10 and is delivered.
							if (jitterToCover > 0) {
								jitterToCover -= dataLen / 8;
								initialDelayMs += dataLen / 8;
								LogUtils.println("audio player frameIndex=" + frameIndex
										+ ", jitter to cover=" + jitterToCover
										+ ", init_delay=" + initialDelayMs);
							}
						}
					} else {
						// Other link types never withhold frames.
						jitterToCover = 0;
					}
					
					// Frames are skipped, not queued, while jitterToCover is positive.
					if (listener != null && jitterToCover <=0)
						listener.onAudioDataReceived(null, audioBuffer,
								dataLen * 2, true);
				}
			}

		} catch (Exception e) {
			// frames that cannot be processed are dropped
		}
	}

	/**
	 * Packet layout: the bytes 'w' and 'a', then a 4-byte little-endian length that must equal the
	 * remaining bytes and be at least 4. Next comes a byte whose low 5 bits pick the codec (0
	 * gives 8195, 1 gives 8193, others 8194) and whose high 3 bits give the encryption mode. Then
	 * follow 3 reserved bytes and length - 4 bytes of payload.
	 */
	@Override
	protected void processP2PData(byte[] data, long frameIndex) {
		
		int totalLen = data.length;
		if ((byte) 'w' != data[0] || (byte) 'a' != data[1]) {
			LogUtils.println("Audio processP2PData: invalid packet header, cmd=" + data[0] + ", AID=" + data[1]);
			return;
		}

		if (6 > totalLen) {
			LogUtils.println("Audio processP2PData: imcomplete packet, size="	+ totalLen);
			return;
		}

		int off = 2;
		int b0 = data[off++] & 0xff;
		int b1 = data[off++] & 0xff;
		int b2 = data[off++] & 0xff;
		int b3 = data[off++] & 0xff;
		int dataLen = ((b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0));
		if (dataLen < 4 || (6 + dataLen) != totalLen) {
			LogUtils.println("Audio processP2PData: invalid dataLen=" + dataLen + ", totalLen=" + totalLen);
			return;
		}

		int codecType = 8194;
		byte tmp = data[off++];
		switch ((byte) (tmp & 0x1f)) {
		case 0:
			codecType = 8195;
			break;
		case 1:
			codecType = 8193;
			break;
		}
		// Mode 1 means the payload is AES-decrypted with m_aesKey; any other mode copies it as
		// plain bytes.
		byte encryptMode = (byte) ((tmp & 0xe0) >> 5);

		dataLen -= 4;
		if (dataLen <= 0) {
			LogUtils.println("Audio processP2PData: invalid combinedBuffer size=" + dataLen);
			return;
		}
		// the combined buffer follows a 3-byte reserved field
		byte[] combinedBuffer = null;
		if (encryptMode == 1) {
			if (m_aesKey == null) {
				LogUtils.println("Audio processP2PData: AES key is null");
				return;
			}
			combinedBuffer = AesUtility.decrypt(m_aesKey.getBytes(), data,
					off + 3, dataLen);
			if (combinedBuffer == null) {
				LogUtils.println("Audio processP2PData: AES decrypt failed");
				return;
			}
		} else {
			combinedBuffer = new byte[dataLen];
			System.arraycopy(data, off + 3, combinedBuffer, 0, dataLen);
		}

		// The payload holds a 4-byte little-endian length that must equal the payload size minus 4
		// or minus 8, then 4 more header bytes, then the audio. Example: 160 audio bytes make a
		// 168-byte payload with a length of 164 or 160, a packet length field of 172, and 178
		// bytes in total.
		off = 0;
		int combinedLen = combinedBuffer.length;
		if (combinedLen <= 4) {
			LogUtils.println("Audio processP2PData: invalid audioLen, size=" + combinedLen);
			return;
		}
		b0 = combinedBuffer[off++] & 0xff;
		b1 = combinedBuffer[off++] & 0xff;
		b2 = combinedBuffer[off++] & 0xff;
		b3 = combinedBuffer[off++] & 0xff;
		int audioLen = ((b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0));
		if (audioLen <= 4 || (audioLen + 4 != combinedLen && audioLen + 8 != combinedLen)) {
			LogUtils.println("Audio processP2PData: invalid combinedLen="	+ audioLen + ", totalLen=" + totalLen);
			return;
		}

		// skip the 4-byte audio header
		off += 4;
		// The size comes from the payload size, not the stored length, so both accepted lengths
		// yield combinedLen - 8 bytes starting at offset 8.
		audioLen = combinedLen - 8; // 4-byte stream header + 4-byte audio
									// header
		handleAudioData(m_peerId, codecType, frameIndex, true, combinedBuffer, off, audioLen);
	}

	/**
	 * Packet layout: byte 11 and one skipped byte, a 4-byte big-endian source id length and the
	 * id, then a 4-byte big-endian length that must exceed 12 and end exactly at the packet end.
	 * Next come a codec byte compared whole (0 gives 8195, 1 gives 8193, others 8194), 3 reserved
	 * bytes, a 4-byte little-endian audio length and 4 more header bytes. This path applies no
	 * decryption.
	 */
	@Override
	protected void processServerRelayData(byte[] data) {
		int totalLen = data.length;
		if ((byte) 11 != data[0]) {
			LogUtils.println("Audio processServerRelayData: invalid packet header, cmd=" + data[0]);
			return;
		}

		if (6 > totalLen) {
			LogUtils.println("Audio processServerRelayData: imcomplete packet 1, size=" + totalLen);
			return;
		}

		int off = 2;
		int b0 = data[off++] & 0xff;
		int b1 = data[off++] & 0xff;
		int b2 = data[off++] & 0xff;
		int b3 = data[off++] & 0xff;
		int srcIdLen = ((b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0));
		int tmp = off + srcIdLen;
		if (tmp > totalLen) {
			LogUtils.println("Audio processServerRelayData: invalid srcIdLen="
					+ srcIdLen, ", totalLen=" + totalLen);
			return;
		}
		String srcId = new String(data, off, srcIdLen);

		tmp += 4;
		if (tmp > totalLen) {
			LogUtils.println("Audio processServerRelayData: imcomplete packet 2, size=" + totalLen);
			return;
		}

		off += srcIdLen;
		b0 = data[off++] & 0xff;
		b1 = data[off++] & 0xff;
		b2 = data[off++] & 0xff;
		b3 = data[off++] & 0xff;
		int dataLen = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);
		if (dataLen <= 12 || (off + dataLen) != totalLen) {
			LogUtils.println("Audio processServerRelayData: invalid dataLen="	+ dataLen + ", totalLen=" + totalLen);
			return;
		}

		int codecType = 8194;
		byte tmp1 = data[off++];
		switch (tmp1) {
		case 0:
			codecType = 8195;
			break;
		case 1:
			codecType = 8193;
			break;
		}

		off += 3; // 3-byte reserved field

		// The length field also covers the codec and reserved bytes. Removing them leaves the
		// audio part, which must equal the audio length plus 4 or 8. Example: 160 audio bytes give
		// a length field of 172, 168 after this step, and an audio length of 164 or 160.
		dataLen -= 4;

		b0 = data[off++] & 0xff;
		b1 = data[off++] & 0xff;
		b2 = data[off++] & 0xff;
		b3 = data[off++] & 0xff;
		int audioLen = (b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0);
		if (audioLen <= 4 || (audioLen + 4 != dataLen && audioLen + 8 != dataLen)) {
			LogUtils.println("Audio processServerRelayData: invalid combinedLen=" + audioLen + ", totalLen=" + totalLen);
			return;
		}

		// skip the 4-byte audio header
		off += 4;
		audioLen = dataLen - 8; // 4-byte stream header + 4-byte audio header
		// Relay packets carry no frame index, so one is counted locally, one per packet.
		m_lastFrameIndex ++;
		handleAudioData(srcId, codecType, m_lastFrameIndex, true, data, off, audioLen);
	}

	@Override
	protected void OnCheckDataReceiveTimeout(long timeout) {
		LogUtils.println("Have not received audio data for a long time, duration=" + timeout);
		if (listener != null)
			listener.onDataReceiveTimedOut(timeout);
	}
	
	/**
	 * Ending talkback clears firstDataReceived, so the next frame fires onFirstAudioDataReceived
	 * again and, on link types 8 and 9, re-anchors the jitter timing.
	 */
	public void setTalkbackRunning(boolean aTalkbackRunning){
		if(talkbackRunning && !aTalkbackRunning)
			firstDataReceived = false;
			
		talkbackRunning = aTalkbackRunning;
	}
}
