/*
 * Holds one encoded video frame in its own copy of the bytes, together with its format,
 * resolution, sequence number and a key-frame flag that the constructor derives from the data
 * where the codec allows.
 */
package com.renriza.mobilesdk;

import com.renriza.im.VideoDecoder;

public class VideoFrameData {
	
	private byte[] frameData = null;
	
	private int videoFormat = Device.Codec.UNKNOWN.getValue();
	
	private int width = 0;
	
	private int height = 0;
	
	private long seqNumber = 0;
	
	private boolean keyFrame = false;
	
	/**
	 * Copying makes the frame independent of the packet buffer it was cut from. H.264 and MPEG-4
	 * key frames are detected from the bitstream, every MJPEG frame counts as a key frame, and
	 * only other formats use the protocol flag.
	 */
	public VideoFrameData(byte[] srcData, int offset, int length, int videoFormat, int width, int height, long seqNumber, boolean isKeyFrameInProtocol) {
		this.frameData = new byte[length];
		
		System.arraycopy(srcData, offset, this.frameData, 0, length);
		
		this.videoFormat = videoFormat;
		this.width = width;
		this.height = height;
		this.seqNumber = seqNumber;
		
		if (this.videoFormat == Device.Codec.H264.getValue()) {
			this.keyFrame = VideoDecoder.IsH264KeyFrame(frameData);
			
		} else if (this.videoFormat == Device.Codec.MJPEG.getValue()) {
			this.keyFrame = true;
			
		} else if (this.videoFormat == Device.Codec.MPEG4.getValue()) {
			this.keyFrame = VideoDecoder.IsMpeg4KeyFrame(frameData);
			
		} else {
			this.keyFrame = isKeyFrameInProtocol;
		}
	}
	
	public final byte[] getVideoFrameData() {
		return frameData;
	}
	
	public final int getDataSize() {
		return (null == frameData ? 0 : frameData.length);
	}
	
	public final int getVideoFormat() {
		return videoFormat;
	}
	
	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}
	
	public final long getSeqNumber() {
		return seqNumber;
	}
	
	public final boolean isKeyFrame() {
		return keyFrame;
	}
}
