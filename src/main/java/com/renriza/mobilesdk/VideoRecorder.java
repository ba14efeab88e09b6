package com.renriza.mobilesdk;

import android.os.Environment;

import com.renriza.im.AudioEncoder;
import com.renriza.im.AudioEncoderListener;
import com.renriza.im.MediaWrapper;
import com.renriza.im.RecordingListener;
import com.renriza.im.VideoEncoder;
import com.renriza.im.VideoEncoderListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** used to record video while displaying. */
public class VideoRecorder implements AudioEncoderListener, VideoEncoderListener {
    /**
     * Log tag passed to LogUtils.
     */
    public static final String TAG = "VideoRecorder";

    /**
     * Guards recording, mediaWrapper and both encoders. Every public entry point takes it, so
     * writes never run during start or stop.
     */
    private final Object lock = new Object();
    private RecordingListener listener;
    private MediaWrapper mediaWrapper;
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private String outputPath;
    private int width;
    private int height;
    private boolean recording;

    /** Creates a media recorder to a file.
     * @param listener listener to be notified when the recording has finished and becomes available.
     * @param width recording video width.
     * @param height recording video height.
     */
    public VideoRecorder(RecordingListener listener, int width, int height) {
        // Without an app context the recorder keeps its defaults: no listener, width and height 0.
        if (SdkConfig.getAppContext() == null) {
            return;
        }

        this.listener = listener;
        this.width = width;
        this.height = height;
        recording = false;
    }

    /** Starts recording.
     * @param outputFolderName the desired output folder name (null means use 'Renriza' folder).
     * @return true on success.
     */
    public boolean start(String outputFolderName) {
        // Calling start while already recording returns true and keeps the current output file.
        synchronized (lock) {
            if (recording) return true;

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                LogUtils.println(TAG, "Unable to get mounted storage");
                return false;
            }

            // The folder is created under the external storage root. A null folder name falls back
            // to "Renriza".
            String outputFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                (outputFolderName == null ? "Renriza" : outputFolderName);
            File outputFolder = new File(outputFolderPath);
            if (!outputFolder.exists() && !outputFolder.mkdirs()) {
                LogUtils.println(TAG, "Unable to get valid storage path");
                return false;
            }

            // Locale.US keeps the digits ASCII in the name. Names have one-second resolution, so
            // two starts within the same second map to the same file.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            outputPath = outputFolderPath + "/" + format.format(new Date()) + ".mp4";
            mediaWrapper = new MediaWrapper(MediaWrapper.MEDIA_WRAPPER_TYPE_MP4_WRITER);
            if (!mediaWrapper.InitMp4Writer(outputPath)) {
                LogUtils.println(TAG, "Unable to initialize mp4 writer");
                mediaWrapper.Destroy();
                mediaWrapper = null;
                return false;
            }

            // Set only after the writer is ready. On any earlier failure every write call keeps
            // returning false.
            recording = true;
            return true;
        }
    }

    /** Stops recording.
     */
    public void stop() {
        synchronized (lock) {
            if (!recording) return;

            // Cleared first, so encoder output that arrives after this point is dropped by
            // writeH264Video and writeAacAudio.
            recording = false;

            if (mediaWrapper != null) {
                mediaWrapper.Destroy();
            }
            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder = null;
            }
            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder = null;
            }
        }

        // notify that a new video file was created, when a listener was assigned
        if (listener != null) {
            listener.scanMedia(outputPath);
        }
    }

    /** Writes an encoded video frame (H264) to the recording file.
     * @param data (encoded) video frame data.
     * @param offset video frame data offset in {@code data}.
     * @param count video frame data size.
     * @return true on success.
     */
    public boolean writeH264Video(byte[] data, int offset, int count) {
        synchronized (lock) {
            if (!recording) {
                return false;
            }

            return mediaWrapper.addH264Video(data, offset, count);
        }
    }

    /** Writes encoded audio (AAC) data to the recording file.
     * @param data encoded audio frame data.
     * @param offset offset in {@code data}.
     * @param count audio data size.
     * @return true on success.
     */
    public boolean writeAacAudio(byte[] data, int offset, int count) {
        synchronized (lock) {
            if (!recording) {
                return false;
            }

            return mediaWrapper.addAacAudio(data, offset, count);
        }
    }

    /** Writes an uncompressed video (YUV) frame to the recording file.
     * @param frame video frame data.
     * @return true on success.
     */
    public boolean writeVideo(DecodedVideoFrameData frame) {
        synchronized (lock) {
            if (!recording) {
                return false;
            }

            // The encoder is created on the first frame, using the size given to the constructor.
            // If start fails it is dropped, and the next frame tries again.
            if (videoEncoder == null) {
                videoEncoder = new VideoEncoder(this);
                if (!videoEncoder.start(width, height)) {
                    videoEncoder = null;
                }
            }

            if (videoEncoder != null) {
                // Java monitors are reentrant. An encoder that reports output on this thread can
                // take the lock again in encodedVideoData.
                videoEncoder.encode(frame);
                return true;
            } else {
                return false;
            }
        }
    }

    /** Writes uncompressed audio (PCM) data to the recording file.
     * @param data PCM audio frame data.
     * @param offset offset in {@code data}.
     * @param count audio data size.
     * @return true on success.
     */
    public boolean writeAudio(byte[] data, int offset, int count) {
        synchronized (lock) {
            if (!recording) {
                return false;
            }

            if (audioEncoder == null) {
                audioEncoder = new AudioEncoder(this);
                // The encoder starts with fixed parameters; the constructor's settings do not
                // apply to audio.
                if (!audioEncoder.start(8000, 1)) {
                    audioEncoder = null;
                }
            }

            if (audioEncoder != null) {
                audioEncoder.encode(data, offset, count);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void encodedVideoData(VideoFrameData encodedVideoFrameData) {
        // Goes through writeH264Video, so output after stop is discarded and the result is
        // ignored.
        writeH264Video(encodedVideoFrameData.getVideoFrameData(), 0, encodedVideoFrameData.getDataSize());
    }

    @Override
    public void encodedAudioData(byte[] encodedAudioData, int encoderType) {
        // The whole array is written. encoderType is not used.
        writeAacAudio(encodedAudioData, 0, encodedAudioData.length);
    }
}
