/*
 * Handles two kinds of digital pan/zoom. Static fields hold a global pan offset and zoom, in
 * normalized 0 to 1 coordinates, from which transctPTZ builds a clamped quad of texture vertices
 * and getPTZcmdValue builds a P/T/Z command. Instance members zoom and drag a Bitmap inside an
 * ImageView through an android Matrix. That scale is bounded between fit-to-height and eight times
 * that, and cutting clamps the translation after each change. setScalable must run first, because
 * it fixes the screen size, bitmap size and scale limits that the gesture methods rely on.
 */
package com.elmevel.tendsecure.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renriza.util.MyStaticObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DigitalPTZUtil {
    public static boolean isDigitalPTZ = false;

    /**
     * Pan offsets in the same normalized units as coordVertices. The Fix fields hold the last
     * correction applied by checkBound.
     */
    public static float moveX = 0.0f;
    public static float moveY = 0.0f;
    public static float moveXFix = 0.0f;
    public static float moveYFix = 0.0f;
    /**
     * A zoom of 1 means unzoomed, which getOffset treats specially.
     */
    public static float zoomFloat = 1.0f;

    /**
     * When zoomed, this is the margin left on each side of a centered crop. For example, zoom 2
     * gives (1 - 0.5) / 2 = 0.25.
     */
    public static float getOffset(){
        if (zoomFloat == 1.0f) return MyStaticObject.getOffset();
        else {
            return (1 - 1 / zoomFloat) / 2;
        }
    }

    /**
     * The float casts avoid integer division. For example, 100 / 200 at zoom 2 gives 0.25.
     */
    public static float getDigitalMoveSize(int moveLR, int moveTB){
        return (float)moveLR / (float)moveTB / zoomFloat;
    }

    /**
     * Scales the pan plus its clamp correction by the split counts and rounds. For example, moveX
     * 0.1, moveXFix 0 and splitW 20 give P = 2. T is negated and Z is the rounded zoom.
     */
    public static Map<String, Integer> getPTZcmdValue(int splitH, int splitW){
        int p = Math.round((moveX + moveXFix) * splitW);
        int t = Math.round((moveY + moveYFix) * splitH);
        int z = Math.round(zoomFloat);

        Map<String, Integer> mapCmd = new HashMap<String, Integer>();
        mapCmd.put("P", p);
        mapCmd.put("T", -t);
        mapCmd.put("Z", z);
        return mapCmd;
    }

    public static void resetPTZ(){
        moveX = 0;
        moveXFix = 0;
        moveY = 0;
        moveYFix = 0;
        zoomFloat = 1;
    }

    /**
     * The zoom rate index must be 0 to 7, the length of the table. Higher indexes give smaller
     * steps.
     */
    public static float getMoveSize(){
        int index = MyStaticObject.getZoomRateIndex();
        float[] moveSize = new float[]{0.03f, 0.015f,0.01f, 0.007f, 0.006f, 0.005f, 0.004f, 0.003f};
        return moveSize[index];
    }

    /**
     * Four (x, y) pairs: indexes 0/1, 2/3, 4/5 and 6/7.
     */
    public float[] coordVertices = new float[8];

    public float [] getCoordVertices() {
        return coordVertices;
    }

    public void setCoordVertices(float[] coordVertices) {
        this.coordVertices = coordVertices;
    }

    /**
     * Insets the quad by scale on every side, shifts every x by moveX and every y by moveY, then
     * clamps. For example, scale 0.25 and moveX -0.3 put x0 at -0.05, which checkBound corrects.
     */
    public void transctPTZ(float scale){

        coordVertices[0] = scale;
        coordVertices[1] = 1-scale;
        coordVertices[2] = 1-scale;
        coordVertices[3] = 1-scale;
        coordVertices[4] = scale;
        coordVertices[5] = scale;
        coordVertices[6] = 1-scale;
        coordVertices[7] = scale;

        //XY move px
        coordVertices[0] += moveX;
        coordVertices[2] += moveX;
        coordVertices[4] += moveX;
        coordVertices[6] += moveX;
        coordVertices[1] += moveY;
        coordVertices[3] += moveY;
        coordVertices[5] += moveY;
        coordVertices[7] += moveY;

        checkBound();
    }

    /**
     * Each edge check shifts the whole quad back inside 0 to 1 while keeping its size. For
     * example, x0 = -0.05 gives diff 0.05, x0 and x4 become 0, and x2 and x6 grow by 0.05. The
     * diff goes into the Fix field so getPTZcmdValue includes it. Fix values stay until the next
     * clamp or resetPTZ.
     */
    public void checkBound(){
        //left
        if (coordVertices[0] < 0){
            float diff = 0 - coordVertices[0];
            coordVertices[0] = 0;
            coordVertices[4] = 0;
            coordVertices[2] += diff;
            coordVertices[6] += diff;
            moveXFix = diff;
        }
        //right
        if (coordVertices[6] > 1){
            float diff = 1 - coordVertices[6];
            coordVertices[2] = 1;
            coordVertices[6] = 1;
            coordVertices[0] += diff;
            coordVertices[4] += diff;
            moveXFix = diff;
        }
        //bottom
        if (coordVertices[1] > 1){
            float diff = 1 - coordVertices[1];
            coordVertices[1] = 1;
            coordVertices[3] = 1;
            coordVertices[5] += diff;
            coordVertices[7] += diff;
            moveYFix = diff;
        }
        //top
        if (coordVertices[7] < 0){
            float diff = 0 - coordVertices[7];
            coordVertices[5] = 0;
            coordVertices[7] = 0;
            coordVertices[1] += diff;
            coordVertices[3] += diff;
            moveYFix = diff;
        }
    }

    /*Digital PTZ ----------------------------------------------------------------*/
    private float mMinScale;
    private float mMaxScale;
    private ImageView m_imgView;
    private float bmW;
    private float bmH;
    private Matrix mMatrix = new Matrix();
    private float[] mMatrixValues = new float[9];
    private float mPrevDistance;
    private int mScreenH;
    private int mScreenW;
    private static final int FLING_TO_LEFT = 1;
    private static final int FLING_TO_RIGHT	= 2;
    private static final int FLING_TO_TOP = 3;
    private static final int FLING_TO_DOWN	= 4;
    private int absFilingX;
    private int absFilingY;
    private HashSet<Integer> aspect = new HashSet<Integer>();
    float mScale;

    /**
     * Initializes only while bmH is 0, so later calls after a bitmap with non-zero height are
     * ignored. The scale fits the height: a 1080 screen and a 720 bitmap give 1.5, with a maximum
     * of 12.
     */
    public void setScalable(ImageView img, Bitmap bm, int screenH, int screenW){
        if (bmH == 0){
            m_imgView = img;
            mScreenH = screenH;
            mScreenW = screenW;
            bmW = bm.getWidth();
            bmH = bm.getHeight();

            // 세로 fit 처럼 사용하기 위해
            mScale = mScreenH/bmH;
            mMinScale = mScale;	//참조값이 됨
            mMaxScale = mMinScale * 8;
            mMatrix.setScale(mScale, mScale);

            if ( m_imgView != null) {
                m_imgView.setScaleType(ImageView.ScaleType.MATRIX);
                m_imgView.setImageMatrix(mMatrix);
            }
        }
    }

    /**
     * Reuses the mMatrixValues array, so each call overwrites the previous read.
     */
    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    private float distance(float x1, float x2, float y1, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * If the new scale would reach the minimum, the matrix is replaced by the plain minimum scale
     * with no translation. At or above the maximum, nothing changes. Otherwise the image scales
     * about the origin, is shifted so the screen center stays put, and is then offset by how far
     * the given center sits from mid-screen.
     */
    public void zoomTo(float scale, int centerX, int centerY) {
        if (getScale()*scale <= mMinScale) {  //Zoom out limit..
            mMatrix = new Matrix();
            mMatrix.postScale(mMinScale, mMinScale);
            if ( m_imgView != null) m_imgView.setImageMatrix(mMatrix);
            return;
        } else if (getScale()*scale >= mMaxScale) {
            return;
        }

        mMatrix.postScale(scale, scale);

        //화면좌측 상단점이 (0,0) 이 되도록
        mMatrix.postTranslate(-(scale*mScreenW-mScreenW)/2, -(scale*mScreenH-mScreenH)/2);

        mMatrix.postTranslate(-(centerX-mScreenW/2)*scale, 0);
        mMatrix.postTranslate(0, -(centerY-mScreenH/2)*scale);

        if ( m_imgView != null ) m_imgView.setImageMatrix(mMatrix);
    }

    /**
     * Clamps the translation so the scaled image keeps covering the screen. For example, width
     * 2000, screen 1000 and translateX -1200 move the image by 200 to -1000. The left and top
     * limits are applied before the zero limits.
     */
    public void cutting(){
        int width  = (int)(bmW * getScale());
        int height = (int)(bmH * getScale());
        if (getTranslateX() < -(width - mScreenW)) {	//왼쪽으로 이동 제한
            mMatrix.postTranslate(-(getTranslateX() + width - mScreenW), 0);
        }

        if (getTranslateX() > 0) {	//오른쪽으로 이동 제한
            mMatrix.postTranslate(-getTranslateX(), 0);
        }

        if (getTranslateY() < -(height - mScreenH)) {
            mMatrix.postTranslate(0, -(getTranslateY() + height - mScreenH));
        }

        if (getTranslateY() > 0) {
            mMatrix.postTranslate(0, -getTranslateY());
        }


        if( m_imgView != null ) {
            m_imgView.setImageMatrix(mMatrix);
        }
    }

    /**
     * Restores the initial fit scale and drops any translation.
     */
    public void reset(){
        mMatrix.setScale(mScale, mScale);
        if ( m_imgView != null ) m_imgView.setImageMatrix(mMatrix);
    }

    /**
     * Must be called when a pinch starts, to give transctScale its baseline. It does nothing with
     * fewer than two pointers.
     */
    public void getPrevDistance(MotionEvent event) {
        if ( event.getPointerCount() >= 2 )
            mPrevDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
    }

    /**
     * Normalizes the change in finger distance by the screen diagonal and squares one plus it. For
     * example, diagonal 1000 and growth 50 give 0.05, then 1.1025. Each step updates the baseline,
     * and an IllegalArgumentException is printed and that step skipped.
     */
    public void transctScale(MotionEvent event){
        try {
            float newDist = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));

            float scale = (newDist - mPrevDistance)
                    / dispDistance();
            mPrevDistance = newDist;
            scale = (scale + 1)*(scale + 1);
            zoomTo(scale, mScreenW/2, mScreenH/2);
            cutting();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves only when the per-axis delta exceeds 5 pixels. The image moves by the delta's size
     * against its sign, and each move is clamped by cutting.
     */
    public void transctMove(int curX, int curY, int prevX, int prevY) {
        int filingX = curX - prevX;
        absFilingX = Math.abs(filingX);
        int filingY = curY - prevY;
        absFilingY = Math.abs(filingY);
        aspect.clear();
        if (filingX > 5)
            aspect.add(FLING_TO_LEFT);
        if (filingX < -5)
            aspect.add(FLING_TO_RIGHT);
        if (filingY > 5)
            aspect.add(FLING_TO_TOP);
        if (filingY < -5)
            aspect.add(FLING_TO_DOWN);

        if (filingX > 5) {
            mMatrix.postTranslate(-absFilingX, 0);
            cutting();
        } else if (filingX < -5) {
            mMatrix.postTranslate(absFilingX, 0);
            cutting();
        }

        if (filingY > 5) {
            mMatrix.postTranslate(0, -absFilingY);
            cutting();
        } else if (filingY < -5) {
            mMatrix.postTranslate(0, absFilingY);
            cutting();
        }
    }

    public float getTranslateX() {
        return getValue(mMatrix, Matrix.MTRANS_X);
    }

    protected float getTranslateY() {
        return getValue(mMatrix, Matrix.MTRANS_Y);
    }

    protected float getScale() {
        return getValue(mMatrix, Matrix.MSCALE_X);
    }

    /**
     * The current scale relative to the fit-to-height scale, so 1 means unzoomed.
     */
    protected float getScaleRatio() {
        return getScale() / mMinScale;
    }

    /**
     * The screen diagonal in pixels. The squares are computed in int arithmetic before the square
     * root.
     */
    private float dispDistance() {
        return (float) Math.sqrt(mScreenW * mScreenW + mScreenH * mScreenH) ;
    }
}
