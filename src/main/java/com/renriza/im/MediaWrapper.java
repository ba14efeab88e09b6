/*
 * Wraps a native library for MP4 writing of H.264 and AAC, Speex DSP noise removal, audio
 * resampling and pixel-format conversion. An instance is bound to one type in the constructor; the
 * matching Init call creates a native handle, each operation works only when the type matches, and
 * Destroy frees the handle with the type's own release call. A missing library or failed Init
 * leaves the type UNKNOWN, so later operations return false or -1. The static conversion methods
 * need no instance, and the Opus methods always report failure.
 */
package com.renriza.im;

import android.graphics.Bitmap;

import com.renriza.mobilesdk.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaWrapper {
	public static final int MEDIA_WRAPPER_TYPE_UNKNOWN = 0;
	public static final int MEDIA_WRAPPER_TYPE_MP4_WRITER = 1;
	public static final int MEDIA_WRAPPER_TYPE_OPUS_AUDIO = 2;
	public static final int MEDIA_WRAPPER_TYPE_SPEEXDSP = 3;
	public static final int MEDIA_WRAPPER_TYPE_RESAMPLER = 4;

	/**
	 * Set by the static initializer when either library name loads; the constructor checks it.
	 */
	private static boolean libraryLoaded = false;
	private long nativeHandle;
	private int type;
	private boolean ready;

	static {
		try {
			System.loadLibrary("mediaWrapper");
			libraryLoaded = true;
			LogUtils.println("MediaWrapper", "libraries loaded!");
		} catch (Throwable t) {
			t.printStackTrace();

			// Retries with the prefixed name; if both loads fail the flag stays false.
			try {
				System.loadLibrary("libmediaWrapper");
				libraryLoaded = true;
				LogUtils.println("MediaWrapper", "libraries loaded2!");
			} catch (Throwable t2) {
				t2.printStackTrace();
			}
		}
	}

	public MediaWrapper(int type) {
		nativeHandle = 0;
		this.type = MEDIA_WRAPPER_TYPE_UNKNOWN;
		ready = false;

		// Without the library the type stays UNKNOWN, so every Init call fails.
		if(libraryLoaded == false) return;

		this.type = type;
	}

	public boolean InitMp4Writer(String fileName) {
		try {
			if(type == MEDIA_WRAPPER_TYPE_MP4_WRITER) {
				nativeHandle = initMp4writer(fileName);
				if(nativeHandle != 0) {
					return true;
				}
			}
		} catch (Throwable e) {
		}

		// Any failure, whether wrong type, zero handle or native error, resets the type to
		// UNKNOWN, after which no Init call can succeed on this instance.
		type = MEDIA_WRAPPER_TYPE_UNKNOWN;
		return false;
	}

	public boolean InitOpusAudio(boolean isEncoder, int sampleRate,
			int channels, int bitrate) {
		return false;
	}

	public boolean InitSpeexDsp(int sampleRate, int frameSize) {
		try {
			if(type == MEDIA_WRAPPER_TYPE_SPEEXDSP) {
				// The native call takes frame size before sample rate, the reverse of this
				// method's parameters.
				nativeHandle = initSpeexDsp(frameSize, sampleRate);
				if(nativeHandle != 0) {
					return true;
				}
			}
		} catch (Throwable e) {
		}

		type = MEDIA_WRAPPER_TYPE_UNKNOWN;
		return false;
	}

	public boolean InitResampler(int inputSampleRate, int outputSampleRate) {
		try {
			if (type == MEDIA_WRAPPER_TYPE_RESAMPLER) {
				nativeHandle = initResampler(inputSampleRate, outputSampleRate);
				if (nativeHandle != 0) {
					return true;
				}
			}
		} catch (Throwable e) {
		}

		type = MEDIA_WRAPPER_TYPE_UNKNOWN;
		return false;
	}

	/**
	 * Acts only when a handle exists and resets it to zero afterwards, so a second call does
	 * nothing.
	 */
	public void Destroy() {
		try {
			if(nativeHandle != 0) {
				switch(type) {
				case MEDIA_WRAPPER_TYPE_MP4_WRITER:
					unInitMp4writer(nativeHandle);
					break;
				case MEDIA_WRAPPER_TYPE_SPEEXDSP:
					unInitSpeexDsp(nativeHandle);
					break;
				case MEDIA_WRAPPER_TYPE_RESAMPLER:
					unInitResampler(nativeHandle);
					break;
				default:
					break;
				}

				nativeHandle = 0;
				type = MEDIA_WRAPPER_TYPE_UNKNOWN;
			}
		} catch (Throwable e) {
		}
	}

	public int encodePcmToOpus(byte[] pcmBuff, int pcmSize, int pcmBuffSize,
			byte[] opusBuff, int opusSize, int opusBuffSize) {
		return -1;
	}

	public int decodeOpusToPcm(byte[] opusBuff, int opusSize, int opusBuffSize,
			byte[] pcmBuff, int pcmSize, int pcmBuffSize) {
		return -1;
	}

	public boolean addH264Video(byte[] buf, int offset, int count) {
		if(type != MEDIA_WRAPPER_TYPE_MP4_WRITER) return false;
		int ret = writeH264Video(nativeHandle, buf, offset, count);
		// Only a native result of exactly 1 counts as success.
		if(ret == 1) return true;
		return false;
	}

	public boolean addAacAudio(byte[] buf, int offset, int count) {
		if(type != MEDIA_WRAPPER_TYPE_MP4_WRITER) return false;
		int ret = writeAacAudio(nativeHandle, buf, offset, count);
		if(ret == 1) return true;
		return false;
	}

	public int deNoise(byte[] buf, int offset, int byteCount){
		// Returns the native result, or -1 for a wrong type or a thrown error.
		if(type != MEDIA_WRAPPER_TYPE_SPEEXDSP) return -1;

		try {
			return speexDspProcess(nativeHandle, buf, offset, byteCount);
		} catch (Throwable e) {
		}

		return -1;
	}

	public int resample(byte[] in, int inOffset, int inBytes, byte[] out, int outOffset, int outBytes, int inputSampleRate) {
		if (type != MEDIA_WRAPPER_TYPE_RESAMPLER) return -1;

		try {
			return resamplerProcess(nativeHandle, in, inOffset, inBytes, out, outOffset, outBytes, inputSampleRate);
		} catch (Throwable e) { }

		return -1;
	}

	private native long initMp4writer(String fileName);
	private native void unInitMp4writer(long nativeHandle);
	private native int writeH264Video(long nativeHandle, byte[] buf, int offset, int count);
	private native int writeAacAudio(long nativeHandle, byte[] buf, int offset, int count);

	private native long initSpeexDsp(int frameSize, int sampleRate);
	private native void unInitSpeexDsp(long nativeHandle);
	private native int speexDspProcess(long nativeHandle, byte[] buf, int offset, int byteCount);

	private native long initResampler(int inSampleRate, int outSampleRate);
	private native void unInitResampler(long nativeHandle);
	private native int resamplerProcess(long nativeHandle, byte[] in, int inOffset, int inBytes, byte[] out, int outOffset, int outBytes, int inputSampleRate);

	public static Bitmap convertNv12ToBitmap(int width, int height, byte[] nv12) {
		// The int array holds one value per pixel; null is returned when the native conversion
		// reports failure.
		int[] argb = new int[width * height];
		if (!convertNv12ToArgb(width, height, nv12, argb)) {
			return null;
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	public static boolean convertNv12ToArgb(int width, int height, byte[] nv12, int[] argb) {
		ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
		// The native code writes four bytes per pixel; reading them as little-endian ints makes
		// bytes 01 02 03 04 the value 0x04030201. A non-zero native result means failure.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		if (nv12ToArgb(width, height, nv12, buffer.array()) != 0) {
			return false;
		}
		buffer.asIntBuffer().get(argb);
		return true;
	}

	public static boolean convertArgbToI420(int width, int height, int[] argb, byte[] i420) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Ints are written little-endian through the view, so 0x04030201 becomes bytes 01 02 03
		// 04. The view keeps its own position, so the byte buffer is still at position 0 and the
		// get below copies all width*height*4 bytes.
		buffer.asIntBuffer().put(argb);
		byte[] argbByteArray = new byte[buffer.capacity()];
		buffer.get(argbByteArray);
		return (argbToI420(width, height, argbByteArray, i420) == 0);
	}

	public static boolean convertArgbToNv12(int width, int height, int[] argb, byte[] nv12) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.asIntBuffer().put(argb);
		byte[] argbByteArray = new byte[buffer.capacity()];
		buffer.get(argbByteArray);
		return (argbToNv12(width, height, argbByteArray, nv12) == 0);
	}

	public static boolean convertI420ToNv12(int width, int height, byte[] i420, byte[] nv12) {
		// A native result of zero means success.
		return (i420ToNv12(width, height, i420, nv12) == 0);
	}

	private static native int nv12ToArgb(int width, int height, byte[] nv12, byte[] rgb);
	private static native int argbToI420(int width, int height, byte[] argb, byte[] i420);
	private static native int argbToNv12(int width, int height, byte[] argb, byte[] nv12);
	private static native int i420ToNv12(int width, int height, byte[] i420, byte[] nv12);
}
