/*
 * Captures microphone audio and streams it to a device as framed talkback packets, using two
 * threads that share a byte buffer. The capture thread records 16-bit mono PCM, resamples it when
 * needed, denoises it, G711-encodes it and writes the encoded bytes into audioBuffer. The sender
 * thread waits for a pre-buffer, sends a start packet, then reads fixed-size blocks and sends each
 * one as a data packet, paced against the wall clock. It sends a stop packet once `running` is
 * false and the buffer has run short. With the MINION effect, the capture thread adds to a
 * lock-guarded byte count, and the sender uses that count to insert runs of 0xFF bytes at quiet
 * spots.
 */
package com.renriza.im;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.mobilesdk.AudioConnectionManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MutableByteBuffer;

import java.util.Arrays;

@SuppressLint("DefaultLocale")
public class TalkbackManager {

	/**
	 * MINION makes setTalkbackEffect capture at 6000 Hz and turns on block insertion in both
	 * threads; NONE captures at 8000 Hz.
	 */
	public enum TalkbackEffect {
		@Expose @SerializedName("none") NONE,
		@Expose @SerializedName("minion") MINION
	}
	
	/**
	 * Read by both worker threads on every loop pass; volatile so that the flag set by stop() is
	 * seen without locking.
	 */
	private volatile boolean running = false;
	/**
	 * Holds G711 bytes, written by the capture thread and read in fixed-size blocks by the sender
	 * thread.
	 */
	private MutableByteBuffer audioBuffer = new MutableByteBuffer();
	private int sampleRate = 8000;
	private TalkbackEffect effect = TalkbackEffect.NONE;
	
	/**
	 * Guards bufferedBytes, recordedBytes and sentBytes, which the capture thread updates and the
	 * sender thread consumes.
	 */
	private Object lock = new Object();
	/**
	 * Encoded bytes owed as inserted filler; the sender subtracts whole blocks from it.
	 */
	private long bufferedBytes = 0;
	private long recordedBytes = 0;
	private long sentBytes = 0;
	
	// the thread to do actual audio capturing
	private Runnable captureThread = new Runnable() {
		@Override
		public void run() {
			LogUtils.println("TalkbackManager: AudioCaptureThread start");
			
			DevicesManager devMgr = DevicesManager.getInstance();
			Device device = devMgr.getDeviceByAlias(deviceAlias);
			AudioConnectionManager acm = AudioConnectionManager.getAudioConnectionManagerByDeviceId(device.getDeviceId());
			
			if (null == acm)
				return;
			
			byte[] originalCapturedBuffer = new byte[1024];
			byte[] pcma = new byte[1024];
			MediaWrapper resampler = null;
			AudioRecord audioRecord = null;
			
            // Uses at least 3072 bytes, or the platform minimum if that is larger.
            int bufferSize = Math.max(3072,
            		AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));

            // Sets the bytes per read: 1024 at 8000 Hz and 768 at 6000 Hz. That is 512 or 384
            // 16-bit samples, the same frame size given to the denoiser below.
            int originalCapturedDataLen = sampleRate * 1024 / 8000;
            boolean resampling = false;
            
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
            		AudioFormat.CHANNEL_IN_MONO,
            		AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            
            // Recording at the effect's rate can fail. Only MINION falls back to 8000 Hz plus
            // resampling; with NONE the thread just exits.
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            	LogUtils.println("TalkbackManager: Initialize AudioRecord failed");
            	audioRecord.release();
            	if (effect != TalkbackEffect.MINION)
            		return;
            	
            	// recording at the effect's sample rate failed: record at 8000 Hz
            	// and resample to the effect's rate before encoding
            	
            	resampler = new MediaWrapper(MediaWrapper.MEDIA_WRAPPER_TYPE_RESAMPLER);
            	if (!resampler.InitResampler(8000, sampleRate)) {
            		resampler.Destroy();
            		return;
            	}
            	
            	bufferSize = Math.max(3072, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            	originalCapturedDataLen = 1024;
            	resampling = true;
            	
            	audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                		AudioFormat.CHANNEL_IN_MONO,
                		AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            	if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            		audioRecord.release();
            		resampler.Destroy();
            		return;
            	}
            }
            
            // The connection manager is flagged as talkback-running only once a recorder has
            // initialised, and the flag is cleared again after the loop ends.
            acm.setTalkbackRunning(true);
            audioRecord.startRecording();

            MediaWrapper denoiser = new MediaWrapper(MediaWrapper.MEDIA_WRAPPER_TYPE_SPEEXDSP);
            denoiser.InitSpeexDsp(sampleRate, sampleRate * 512 / 8000);
            
            while (running)
            {
            	int len = audioRecord.read(originalCapturedBuffer, 0, originalCapturedDataLen);
            	
            	// Skips invalid-operation reads. Any other negative or zero count, including a
            	// zero result from the resampler, is dropped by the len <= 0 check below.
            	if (len == AudioRecord.ERROR_INVALID_OPERATION) {
            		continue;
            	}
            	
            	if (resampling) {
            		// Resamples in place, reusing the capture buffer as output. The returned byte
            		// count replaces len.
            		len = resampler.resample(originalCapturedBuffer, 0, len, 
            				originalCapturedBuffer, 0, len, 0);
            	}
            	
            	if (len <= 0)
            		continue;
            	
            	denoiser.deNoise(originalCapturedBuffer, 0, len);
            	
            	// Converts the PCM byte count to a sample count, because the encoder writes one
            	// byte per sample. For example, 768 PCM bytes become 384 encoded bytes.
            	len >>= 1;
            	G711.encode(originalCapturedBuffer, 0, pcma, 0, len, 0);
            	
            	audioBuffer.write(pcma, 0, len);
            	
            	if (effect == TalkbackEffect.MINION) {
	            	synchronized(lock) {
	            		recordedBytes += len;
	            		
	            		// Every 480 encoded bytes recorded owe 160 filler bytes. For example,
	            		// recordedBytes 1000 and sentBytes 480 give one block, so bufferedBytes
	            		// grows by 160 and sentBytes becomes 960. sentBytes here is only this
	            		// accounting mark, not the sender's traffic.
	            		long shouldSentBlocks = (recordedBytes - sentBytes)/480;
	            		bufferedBytes += 160 * shouldSentBlocks; // 160 for minion effect
	            		sentBytes += 480 * shouldSentBlocks;
	            	}
            	}
            }
            
            audioRecord.stop();
            audioRecord.release();
            denoiser.Destroy();
            
            if (resampler != null)
            	resampler.Destroy();
            
			acm.setTalkbackRunning(false);
			LogUtils.println("TalkbackManager: AudioCaptureThread exit");
		}
	};
	
	private class TalkbackSender implements Runnable {
		@Override
		public void run() {
			LogUtils.println("TalkbackManager: TalkbackManagerThread start");
			
			DevicesManager devMgr = DevicesManager.getInstance();
			Device device = devMgr.getDeviceByAlias(deviceAlias);
			AudioConnectionManager acm = AudioConnectionManager.getAudioConnectionManagerByDeviceId(device.getDeviceId());
			
			if (null == acm)
				return;

			// Uses 160-byte blocks for RTP-capable cameras and 512 otherwise. At 8000 bytes per
			// second these give a pacing interval of 20 ms or 64 ms.
			int bytes2Send = device.getCapabilities().getCamCapabilities().isRtpSupported() ? 160 : 512;
			int sleep20Ms = bytes2Send * 1000 / 8000;
			
			// pre-buffer

			int mseconds = 3072000 / sampleRate;
			try {
				Thread.sleep(mseconds);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			
			writeStartPacket();
			acm.sendTalkback(headerBuffer, headerLength);

			if (device.getCapabilities().getCamCapabilities().isRtpSupported()) {
				try {
					Thread.sleep(sleep20Ms);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
			byte[] data = new byte[bytes2Send];
			long starttime = System.currentTimeMillis();
			long blocksSent = 0;
			while (true) {
				// A short read either ends the loop, once stop has cleared `running`, or triggers
				// a rebuffer wait of 192 ms at 8000 Hz (256 ms at 6000 Hz). The wait restarts the
				// pacing clock so the lost time is not made up in a burst.
				int dataRead = audioBuffer.read(data, 0, bytes2Send, true);
				if (dataRead != bytes2Send) {
					if (!running)
						break;
					
					LogUtils.println("TalkbackManager: no enough data, need to do pre-buffering, dataLen=" + audioBuffer.getDataLen());
					mseconds = 1536000 / sampleRate;
					try {
						Thread.sleep(mseconds);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					starttime = System.currentTimeMillis();
					blocksSent = 0;
					continue;
				}
				
				byte[] duplicate = null;
				int duplicateBlocks = 0;
				
				if (effect == TalkbackEffect.MINION) {
					synchronized(lock) {
						// Only whole blocks of owed filler are inserted, at most 5 per packet. For
						// example, bufferedBytes 400 with 160-byte blocks gives 2 blocks and
						// leaves 80 owed. Nothing is deducted if the block has no quiet run.
						if (bufferedBytes >= bytes2Send) {
							duplicateBlocks = (int)(bufferedBytes/bytes2Send);
							if (duplicateBlocks > 5)
								duplicateBlocks = 5;
							
							int offset = findSilenceOffset(data, bytes2Send);
							
							if (offset != -1) {
								bufferedBytes -= bytes2Send * duplicateBlocks;
								
								// Builds the packet as data before offset, then duplicateBlocks ×
								// bytes2Send bytes of 0xFF, then the rest of the data. With 2
								// blocks of 160 the packet is 480 bytes.
								duplicate = new byte[bytes2Send + duplicateBlocks * bytes2Send];
								if (offset > 0)
									System.arraycopy(data, 0, duplicate, 0, offset);
								Arrays.fill(duplicate, offset, offset + bytes2Send * duplicateBlocks, (byte)0xFF);
								System.arraycopy(data, offset, duplicate, offset + bytes2Send * duplicateBlocks, bytes2Send - offset);
							}
						}
					}
				}
				
				if (duplicate != null && duplicate.length > 0) {
					sendChunk(acm, duplicate, duplicate.length);
					// Sleeps for the inserted blocks' playing time and counts them in blocksSent.
					// This keeps the pacing formula below in step with the extra audio sent.
					int silentLen = sleep20Ms * duplicateBlocks;
					try {
						Thread.sleep(silentLen);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					blocksSent+=duplicateBlocks;
				} else {
					sendChunk(acm, data, bytes2Send);
				}
				
				// Lag is the elapsed time minus the time owed for the blocks already sent, floored
				// at 0. The thread then sleeps for the interval less that lag. For example, with
				// 10 blocks sent at 205 ms, the lag is 5 ms and the sleep is 15 ms.
				long timeSpend = (System.currentTimeMillis() - starttime - blocksSent * sleep20Ms);
				if (timeSpend < 0)
					timeSpend = 0;
				
				timeSpend = sleep20Ms - timeSpend; 
				
				if (timeSpend > 0) {
					try {
						Thread.sleep(timeSpend);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				blocksSent++;
			}
			
			// Sends whatever the final read returns, passing false as its last argument, before
			// the stop packet.
			sendChunk(acm, data, audioBuffer.read(data, 0, bytes2Send, false));
			
			writeStopPacket();
			acm.sendTalkback(stopBuffer, stopLength);
			LogUtils.println("TalkbackManager: TalkbackManagerThread exit");
		}
		
		/**
		 * Returns the first index holding a quiet byte from which more than 80 quiet bytes follow,
		 * or -1 if none does. Quiet bytes need not be contiguous, since loud ones are skipped
		 * rather than ending the count. The counter starts at 1 and the loop also counts the
		 * starting byte, so an all-quiet 160-byte block stops at i = 79 and returns 0. A 0xFF byte
		 * counts as quiet, because its inverted low 7 bits are 0.
		 */
		private int findSilenceOffset(byte[] data, int bytes2Send) {
			int startOffset = 0;
			
			while (startOffset < bytes2Send) {
				// a code byte whose inverted low 7 bits are below 31 counts as quiet
				short mulawVal = (byte)((~data[startOffset]) & 0x7F);
				if (mulawVal < 31) {
					// count quiet bytes from here on, stopping once more than 80 are found
					int duplicateBlocks = 1;
					for (int i = startOffset; i < bytes2Send; i++) {
						mulawVal = (byte)((~data[i]) & 0x7F);
						if (mulawVal >= 31)
							continue;
						duplicateBlocks++;
						if (duplicateBlocks > 80)
							break;
					}
					
					if (duplicateBlocks > 80 || duplicateBlocks == bytes2Send)
						return startOffset;
				}
				startOffset++;
			}
			
			return -1;
		}

		/**
		 * Each call overwrites the shared dataBuffer and dataLength, then hands them to the
		 * connection manager.
		 */
		private void sendChunk(AudioConnectionManager acm, byte[] data, int len) {
			writeDataPacket(data, len);
			acm.sendTalkback(dataBuffer, dataLength);
		}
	}
	
	String deviceAlias = "";
	String sessionId = "";
	/**
	 * Cached by the constructor and used as the copy length for the session id in all three packet
	 * writers.
	 */
	byte sessionIdLength;
	
	int headerLength = 0;
	int stopLength = 0;
	int dataLength = 0;
	
	/**
	 * Incremented once for each data packet. start() does not reset it, so it keeps counting
	 * across sessions of the same instance.
	 */
	int sequenceNumber = 0;
	byte[] headerBuffer = new byte[0x8000 << 1]; // 32k x 2 = 64k
	byte[] stopBuffer = new byte[0x8000 << 1]; // 32k x 2 = 64k
	byte[] dataBuffer = new byte[0x8000 << 1]; // 32k x 2 = 64k
	
	/**
	 * Matches the 65536-byte size of the three packet buffers.
	 */
	public static int getMaxPacketSize() {
		return 0x8000 << 1; // 32k x 2 = 64k
	}
	
	/**
	 * Every packet begins with "SDNK", a byte 1, then a type byte (7 start, 8 stop, 9 data)
	 * followed by 1, 0, 0. Next come the alias length as little-endian int16, the alias bytes, the
	 * little-endian int32 body length, the session id length byte and the session id.
	 */
	private void writeStartPacket() {
		headerLength = 0;
		headerBuffer[0] = 'S';
		headerBuffer[1] = 'D';
		headerBuffer[2] = 'N';
		headerBuffer[3] = 'K';
		headerLength += 4;
		
		headerBuffer[4] = 1;
		headerLength++;
		headerBuffer[5] = 7;
		headerBuffer[6] = 1;
		headerLength += 2;
		headerBuffer[7] = 0;
		headerBuffer[8] = 0;
		headerLength += 2;
		
		short controllingSlaveAddrLen = (short)(deviceAlias.length());
		
		headerBuffer[9] = (byte)controllingSlaveAddrLen; // media controlling slave address length
		headerBuffer[10] = (byte)(controllingSlaveAddrLen>>8); // media controlling slave address length
		headerLength += 2;
		
		int offset = 11;

		if (controllingSlaveAddrLen > 0) {
			System.arraycopy(deviceAlias.getBytes(), 0, headerBuffer, offset, controllingSlaveAddrLen);
			offset += controllingSlaveAddrLen;
			headerLength += controllingSlaveAddrLen;
		}
		
		// body length, int32
		int bodyLength = 1 + 2 + 2 + 4;
		// Counts the session length byte, version, port and element list length, plus the id
		// itself. A 13-digit id gives 22.
		bodyLength += sessionId.length();
		
		headerBuffer[offset++] = (byte)(bodyLength&0xFF);
		headerBuffer[offset++] = (byte)((bodyLength>>8)&0xFF);
		headerBuffer[offset++] = (byte)((bodyLength>>16)&0xFF);
		headerBuffer[offset++] = (byte)((bodyLength>>24)&0xFF);
		headerLength += 4;
		
		// session id length 
		headerBuffer[offset++] = (byte)sessionId.length();
		headerLength++;
		// session id
		System.arraycopy(sessionId.getBytes(), 0, headerBuffer, offset, sessionIdLength);
		offset += sessionIdLength;
		headerLength += sessionIdLength;
		
		// version, int16
		headerBuffer[offset++] = 1;
		headerBuffer[offset++] = 0;
		headerLength += 2;
		// port
		headerLength += 2;
		// element list length
		headerLength += 4;
	}

	private void writeStopPacket() {
		stopLength = 0;
		stopBuffer[0] = 'S';
		stopBuffer[1] = 'D';
		stopBuffer[2] = 'N';
		stopBuffer[3] = 'K';
		stopLength += 4;
		
		stopBuffer[4] = 1;
		stopLength++;
		stopBuffer[5] = 8;
		stopBuffer[6] = 1;
		stopLength += 2;
		stopBuffer[7] = 0;
		stopBuffer[8] = 0;
		stopLength += 2;
		
		short controllingSlaveAddrLen = (short)(deviceAlias.length());
		
		stopBuffer[9] = (byte)controllingSlaveAddrLen; // controlling slave address length
		stopBuffer[10] = (byte)(controllingSlaveAddrLen>>8); // controlling slave address length
		stopLength += 2;
		
		int offset = 11;
		
		if (controllingSlaveAddrLen > 0) {
			System.arraycopy(deviceAlias.getBytes(), 0, stopBuffer, offset, controllingSlaveAddrLen);
			offset += controllingSlaveAddrLen;
			stopLength += controllingSlaveAddrLen;
		}
		
		// body length, int32
		int bodyLength = 1 + 4;
		// Counts the session length byte and element list length, plus the id. A 13-digit id gives
		// 18.
		bodyLength += sessionId.length();
		
		stopBuffer[offset++] = (byte)(bodyLength&0xFF);
		stopBuffer[offset++] = (byte)((bodyLength>>8)&0xFF);
		stopBuffer[offset++] = (byte)((bodyLength>>16)&0xFF);
		stopBuffer[offset++] = (byte)((bodyLength>>24)&0xFF);
		stopLength += 4;
				
		// session id length 
		stopBuffer[offset++] = (byte)(sessionId.length());
		stopLength++;
		// session id
		System.arraycopy(sessionId.getBytes(), 0, stopBuffer, offset, sessionIdLength);
		offset += sessionIdLength;
		stopLength += sessionIdLength;

		// element list length
		stopLength += 4;
	}

	private void writeDataPacket(byte[] data, int dataLen) {
		dataLength = 0;
		dataBuffer[0] = 'S';
		dataBuffer[1] = 'D';
		dataBuffer[2] = 'N';
		dataBuffer[3] = 'K';
		dataLength += 4;
		
		dataBuffer[4] = 1;
		dataLength++;
		dataBuffer[5] = 9;
		dataBuffer[6] = 1;
		dataLength += 2;
		dataBuffer[7] = 0;
		dataBuffer[8] = 0;
		dataLength += 2;
		
		short controllingSlaveAddrLen = (short)(deviceAlias.length());
		
		dataBuffer[9] = (byte)controllingSlaveAddrLen; // media controlling slave address length
		dataBuffer[10] = (byte)(controllingSlaveAddrLen>>8); // media controlling slave address length
		dataLength += 2;
		
		int offset = 11;
		
		if (controllingSlaveAddrLen > 0) {
			System.arraycopy(deviceAlias.getBytes(), 0, dataBuffer, offset, controllingSlaveAddrLen);
			offset += controllingSlaveAddrLen;
			dataLength += controllingSlaveAddrLen;
		}
		
		// body length, int32
		int bodyLength = 1 + 4 + 4 + dataLen + 4; // 4 for audio data length, 4 for sequence number
		// For example, a 160-byte block with a 13-digit session id gives a body length of 186.
		bodyLength += sessionId.length();
		
		dataBuffer[offset++] = (byte)(bodyLength&0xFF);
		dataBuffer[offset++] = (byte)((bodyLength>>8)&0xFF);
		dataBuffer[offset++] = (byte)((bodyLength>>16)&0xFF);
		dataBuffer[offset++] = (byte)((bodyLength>>24)&0xFF);
		dataLength += 4;
		
		// session id length 
		dataBuffer[offset++] = (byte)(sessionId.length());
		dataLength++;
		// session id
		System.arraycopy(sessionId.getBytes(), 0, dataBuffer, offset, sessionIdLength);
		offset += sessionIdLength;
		dataLength += sessionIdLength;
		
		// sequence number, int32
		dataBuffer[offset++] = (byte)(sequenceNumber & 0xFF);
		dataBuffer[offset++] = (byte)((sequenceNumber >> 8) & 0xFF);
		dataBuffer[offset++] = (byte)((sequenceNumber >> 16) & 0xFF);
		dataBuffer[offset++] = (byte)((sequenceNumber >> 24) & 0xFF);
		dataLength += 4;
		sequenceNumber++;
		
		// audio data length, int32
		dataBuffer[offset++] = (byte)(dataLen & 0xFF);
		dataBuffer[offset++] = (byte)((dataLen >> 8) & 0xFF);
		dataBuffer[offset++] = (byte)((dataLen >> 16) & 0xFF);
		dataBuffer[offset++] = (byte)((dataLen >> 24) & 0xFF);
		dataLength += 4;
				
		// audio data
		System.arraycopy(data, 0, dataBuffer, offset, dataLen);
		offset += dataLen;
		
		dataLength += dataLen;
		
		// element list length
		Arrays.fill(dataBuffer, offset, offset + 4, (byte)0);
		dataLength += 4;
	}
	
	public TalkbackManager(String deviceAlias) {
		this.deviceAlias = deviceAlias;

		// Uses the current time in milliseconds as a decimal string for the session id, typically
		// 13 characters.
		sessionId = String.valueOf(System.currentTimeMillis());
		sessionIdLength = (byte)sessionId.length();
	}
	
	public TalkbackEffect getTalkbackEffect() {
		return effect;
	}
	
	public void setTalkbackEffect(TalkbackEffect talkbackEffect) {
		this.effect = talkbackEffect;
		
		// Ties the capture sample rate to the effect. Capture reads sampleRate once when its
		// thread begins, while both loops check `effect` on every pass.
		switch (talkbackEffect) {
		case MINION:
			this.sampleRate = 6000;
			break;
		case NONE:
			this.sampleRate = 8000;
			break;
		}
	}
	
	/**
	 * Does nothing while a session is running. Otherwise it zeroes the insertion counters before
	 * both threads start, so they never see stale values.
	 */
	public void start() {
		if (!running) {
			running = true;
			
			bufferedBytes = 0;
			recordedBytes = 0;
			sentBytes = 0;
			
			Thread inputThread = new Thread(captureThread, "AudioCaptureThread");
			inputThread.start();
			
			Thread inputThread2 = new Thread(new TalkbackSender(), "TalkbackManagerThread");
			inputThread2.start();
		}
	}
	
	public void stop() {
		// Uses new Handler(), so stop must be called on a thread with a Looper. Clearing `running`
		// one second later lets capture and sending continue for that second. A start() call
		// within that window sees `running` still true and does nothing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				running = false;
			}
		}, 1000);
	}
}
