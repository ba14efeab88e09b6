/*
 * Renders the latest decoded camera frame on a GLSurfaceView. A producer thread passes frames to
 * setYuvData, which copies the two planes into direct buffers under frameLock; the GL thread's
 * onDrawFrame uploads them as two textures only when a new frame has arrived, then draws a
 * full-screen quad. onSurfaceCreated must run first: it builds the shader program from raw
 * resources and creates the textures. If building fails, program stays 0 and each frame only
 * clears to black. The PTZ callback runs before coordVertices is copied into coordBuffer, so its
 * changes show in that same frame.
 */
package com.renriza.im;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.renriza.mobilecorelibrary.R;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws NV12 frames (a Y plane, then interleaved U,V at half resolution), the layout every
 * decoded frame has, with the raw shaders shader_vsh and shader_fsh_nv12. The texture
 * coordinates come from the shared coordVertices, which digital PTZ changes in place before each
 * frame is drawn.
 */
public class MyGLRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "MyGLRenderer";

    /**
     * Called on the GL thread at the start of each onDrawFrame once a program exists, before the
     * texture coordinates are read.
     */
    public interface OnTransctPTZListener {
        void transctPTZ();
    }

    // bottom-left, bottom-right, top-left, top-right
    private static final float[] squareVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    // texture (s, t) for the same corners; t runs downwards
    private static float[] coordVertices = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * Returns the live static array, not a copy, so writes to it reach every instance on its next
     * drawn frame.
     */
    public static float[] getCoordVertices() {
        return coordVertices;
    }

    /**
     * Null means no PTZ hook runs.
     */
    private OnTransctPTZListener mCallback;

    /**
     * vertexBuffer is filled once in the constructor; coordBuffer is refilled from coordVertices
     * on every drawn frame. Each holds four vertices of two floats.
     */
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer coordBuffer;

    /**
     * Zero means no usable program, and onDrawFrame then stops after the clear.
     */
    private int program = 0;
    private int positionHandle;
    private int texCoordHandle;
    private int yTextureHandle;
    private int uvTextureHandle;
    /**
     * textures[0] holds the Y plane as GL_LUMINANCE and textures[1] holds the UV plane as
     * GL_LUMINANCE_ALPHA.
     */
    private int[] textures;

    /**
     * Guards yPlane, uvPlane, frameWidth, frameHeight and frameReady, which the producer thread
     * and the GL thread share.
     */
    private final Object frameLock = new Object();
    private ByteBuffer yPlane;
    private ByteBuffer uvPlane;
    private int frameWidth;
    private int frameHeight;
    /**
     * True while the planes hold data not yet uploaded. An unchanged frame is redrawn from the
     * existing textures.
     */
    private boolean frameReady = false;

    public MyGLRenderer() {
        // Four bytes per float, in native byte order as GL reads it.
        vertexBuffer = ByteBuffer.allocateDirect(squareVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(squareVertices).position(0);
        // Left empty here; onDrawFrame fills it before each draw.
        coordBuffer = ByteBuffer.allocateDirect(coordVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setmCallback(OnTransctPTZListener callback) {
        mCallback = callback;
    }

    /**
     * Takes a copy of one NV12 frame of width x height from data[offset, offset + length); it is
     * drawn on the next frame. Anything shorter than a whole frame is ignored.
     */
    public void setYuvData(byte[] data, int offset, int length, int width, int height) {
        // NV12 takes 1.5 bytes per pixel; for 640x480, ySize is 307200 and uvSize is 153600, so
        // 460800 bytes are needed.
        int ySize = width * height;
        int uvSize = ySize / 2;
        // Checks both the stated length and the real array bound from offset.
        if (data == null || width <= 0 || height <= 0 || length < ySize + uvSize || offset + ySize + uvSize > data.length) {
            return;
        }
        synchronized (frameLock) {
            // Buffers are replaced only when the pixel count changes. 640x480 and 480x640 reuse
            // them, and uvSize follows from ySize, so both still fit.
            if (yPlane == null || yPlane.capacity() != ySize) {
                yPlane = ByteBuffer.allocateDirect(ySize);
                uvPlane = ByteBuffer.allocateDirect(uvSize);
            }
            // clear resets the position so put writes from 0, and position(0) afterwards lets GL
            // read from the start.
            yPlane.clear();
            yPlane.put(data, offset, ySize).position(0);
            uvPlane.clear();
            uvPlane.put(data, offset + ySize, uvSize).position(0);
            frameWidth = width;
            frameHeight = height;
            frameReady = true;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // A null shader source, from no app context or a read error, makes createProgram return 0.
        program = createProgram(readRawText(R.raw.shader_vsh), readRawText(R.raw.shader_fsh_nv12));
        if (program == 0) {
            return;
        }
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        yTextureHandle = GLES20.glGetUniformLocation(program, "yTexture");
        uvTextureHandle = GLES20.glGetUniformLocation(program, "uvTexture");

        // Clamping to the edge keeps sampling at the quad's borders from wrapping to the opposite
        // side.
        textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // force the planes to be uploaded again into the new textures
        synchronized (frameLock) {
            // This is true only when a frame was received before; otherwise there is nothing to
            // upload.
            frameReady = yPlane != null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (program == 0) {
            return;
        }

        if (mCallback != null) {
            mCallback.transctPTZ();
        }

        synchronized (frameLock) {
            // Before the first frame arrives, only the clear is shown.
            if (yPlane == null) {
                return;
            }
            if (frameReady) {
                // Byte alignment is needed because row lengths need not be multiples of 4, e.g. a
                // width of 90 gives 90-byte Y rows.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth, frameHeight, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yPlane);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
                // Each two-byte UV pair becomes one texel, U as luminance and V as alpha, at half
                // width and height. For 640x480 that is 320x240 texels, exactly the 153600 bytes
                // of uvSize.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, frameWidth / 2, frameHeight / 2, 0,
                        GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, uvPlane);
                // The upload stays inside the lock so setYuvData cannot overwrite the planes while
                // GL reads them.
                frameReady = false;
            }
        }

        GLES20.glUseProgram(program);

        coordBuffer.put(coordVertices).position(0);
        // Stride 8 is two floats of four bytes each.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, coordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // Y is bound to texture unit 0 and UV to unit 1, and each sampler uniform is set to its
        // unit number.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glUniform1i(yTextureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        GLES20.glUniform1i(uvTextureHandle, 1);

        // The vertex order bottom-left, bottom-right, top-left, top-right makes the strip's two
        // triangles cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    /**
     * Returns the resource as UTF-8 text, read in 1024-byte chunks until read returns 0 or less,
     * or null after logging when there is no context or reading fails.
     */
    private static String readRawText(int resId) {
        Context context = SdkConfig.getAppContext();
        if (context == null) {
            LogUtils.println(TAG, "no app context to load shader " + resId);
            return null;
        }
        try {
            InputStream in = context.getResources().openRawResource(resId);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtils.println(TAG, "loading shader " + resId + " failed: " + e);
            return null;
        }
    }

    /**
     * Returns 0 after logging the info log and deleting the shader when compilation fails.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            LogUtils.println(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns 0 when either source is null, either shader fails to compile, or linking fails; a
     * link failure also deletes the program.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        if (vertexSource == null || fragmentSource == null) {
            return 0;
        }
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            LogUtils.println(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
