/*
 * Shows video through an OpenGL ES 2.0 renderer and turns touch gestures into either client-side
 * digital pan and zoom or camera-side PTZ commands. When the hosting context is the main activity,
 * touches go only to the tap detector, which posts click events on the EventBus. On other screens
 * with zoom and pan enabled, onTouchEvent tracks a DRAG or ZOOM mode and updates the static
 * offsets and zoom factor held in DigitalPTZUtil. It sends events to the scale detector in ZOOM
 * mode and to the gesture detector otherwise. Camera-side actions change the selected camera's
 * view state and submit it through DevicesManager, with this view as the result listener.
 */
package com.elmevel.tendsecure.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import com.renriza.im.MyGLRenderer;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.ViewMode;
import com.renriza.mobilesdk.ViewModes;
import com.renriza.mobilesdk.ViewState;
import com.renriza.mobilesdk.ViewStateForCam;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.events.cam_controls.CCHideCamControls;
import com.elmevel.tendsecure.events.main.MAVideoPlayerClickEvent;
import com.elmevel.tendsecure.model.PTZActionType;
import com.elmevel.tendsecure.util.DigitalPTZUtil;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered as the renderer's PTZ callback in init and passed as the listener for each view-state
 * update sent from performCameraSidePtz.
 */
public class VideoPlayerGLSurface extends GLSurfaceView implements MyGLRenderer.OnTransctPTZListener, DevicesManager.ViewStateUpdateListener{
    private static final String TAG = VideoPlayerGLSurface.class.getSimpleName();
    /**
     * Only read, against PT_ONLY and PTZ_2. With this starting value, initGestureListener creates
     * the scale detector.
     */
    private Device.PTZType m_ptzType = Device.PTZType.INVALID;

    /**
     * Taken from the shared player util at construction. isCamSidePtzSupported replaces it with
     * DevicesManager's copy, which can also set it to null.
     */
    private Device mDevice;

    private ScaleGestureDetector mScaleGestureDetector = null;
    private GestureDetector mGestureDetector = null;

    private MyGLRenderer mGLRender = null;
    /**
     * ACTION_DOWN sets DRAG and a second pointer sets ZOOM. ZOOM lasts until the next ACTION_DOWN
     * or a double tap, and it decides which detector receives events.
     */
    private static int NONE=0, DRAG=1, ZOOM=2;
    private int mode = NONE;
    /**
     * Last touch position, reset on every move so that each drag step measures only the distance
     * since the previous event.
     */
    private int startX,startY;
    private boolean mIsZoomAndPanEnabled = false;

    /**
     * Width and height from the shared player util, used to scale pixel drag distances into
     * digital move offsets.
     */
    private int mWidth;
    private int mHeight;
    private DigitalPTZUtil mDigitalPTZ;
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Scale factor seen at the previous onScale call in this gesture. The difference from the
         * current factor is the zoom step.
         */
        float startScaleFactor = 1.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            boolean clientZoomSupported = isClientSizeZoomSupported();

            // If client side ptz is supported (with optional zoom or no zoom at all)
            if (isClientSidePtzSupported() || clientZoomSupported) {
                // Since onScale returns the superclass result (false), the detector keeps
                // accumulating and this factor is measured from the gesture start. For factors
                // 1.0, 1.1, 1.3 the steps are therefore 0.1 and then 0.2.
                float currentSpan = detector.getScaleFactor();

                // Zooming in scales the step by 1.5 and caps at 8.0. A step of 0.2 from zoom 2.0
                // gives 2.3.
                if(currentSpan > startScaleFactor)
                {
                    float rate = currentSpan - startScaleFactor;
                    float zoomRate = 1.5f;
                    if(DigitalPTZUtil.zoomFloat + (rate * zoomRate) > 8.0f)
                    {
                        DigitalPTZUtil.zoomFloat = 8.0f;
                        setZoomTextView(DigitalPTZUtil.zoomFloat);
                    }
                    else
                    {
                        DigitalPTZUtil.zoomFloat = DigitalPTZUtil.zoomFloat + (rate * zoomRate);
                        setZoomTextView(DigitalPTZUtil.zoomFloat);
                    }
                }
                else
                {
                    // Zooming out scales the step by 2.5 and floors at 1.0. A drop from 1.0 to 0.9
                    // at zoom 2.0 gives 1.75.
                    float rate = startScaleFactor - currentSpan;
                    float zoomRate = 2.5f;
                    if(DigitalPTZUtil.zoomFloat - (rate * zoomRate) < 1.0f)
                    {
                        DigitalPTZUtil.zoomFloat = 1.0f;
                        setZoomTextView(DigitalPTZUtil.zoomFloat);
                    }
                    else
                    {
                        DigitalPTZUtil.zoomFloat = DigitalPTZUtil.zoomFloat - (rate * zoomRate);
                        setZoomTextView(DigitalPTZUtil.zoomFloat);
                    }
                }

                startScaleFactor = currentSpan;
            }

            return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            boolean clientZoomSupported = isClientSizeZoomSupported();

            // If Cam Side PTZ is supported and is not client zoom
            if(isCamSidePtzSupported() && !clientZoomSupported) {
                // One camera command per pinch, using the factor accumulated over the whole
                // gesture. A factor of exactly 1.0 counts as zoom out.
                if (detector.getScaleFactor() > 1.0) {
                    performCameraSidePtz(PTZActionType.PTZ_ACTION_ZOOM_IN);
                } else {
                    performCameraSidePtz(PTZActionType.PTZ_ACTION_ZOOM_OUT);
                }
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Each new pinch starts from the neutral factor, matching the detector's own restart.
            startScaleFactor = 1.0f;
            return super.onScaleBegin(detector);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // On the main activity a double tap posts the event with its first flag set. A single
            // tap below sets only the second flag.
            if (isMainActivity()) {
                MAVideoPlayerClickEvent objectOfMAVideoPlayerClickEvent;

                objectOfMAVideoPlayerClickEvent = new MAVideoPlayerClickEvent(true, false);

                EventBus.getDefault().post(objectOfMAVideoPlayerClickEvent);

            } else if (!isClientSizeZoomSupported() && isCamSidePtzSupported()
                    && performCameraSidePtz(PTZActionType.PTZ_ACTION_RESET)) {
                // Event performed using cam side ptz
                if(isClientSidePtzSupported()) {
                } else if (m_ptzType == Device.PTZType.PT_ONLY) {
                } else {
                }
                return true;
            }
            // Clearing the mode means a later ACTION_UP after a double tap doesn't count as the
            // end of a drag.
            mode = NONE;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if(isMainActivity()){

                MAVideoPlayerClickEvent objectOfMAVideoPlayerClickEvent;

                objectOfMAVideoPlayerClickEvent = new MAVideoPlayerClickEvent(false, true);

                EventBus.getDefault().post(objectOfMAVideoPlayerClickEvent);
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // It is not the activity on which we have to fling for touch control purpose
            if (isMainActivity()) {
                // Not consumed here on the main activity
                return false;
            }

            // Camera side ptz is not supported in this control
            if (!isCamSidePtzSupported()) {
                return false;
            }

            // Any exception thrown inside this block is swallowed, and the fling is still reported
            // as consumed.
            try {
                // Ignore flings with too large a vertical distance
                if ( Math.abs(e1.getY() - e2.getY())> 800.0f) {
                    return false;
                }
                else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    performCameraSidePtz(PTZActionType.PTZ_ACTION_LEFT);
                } else if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    performCameraSidePtz(PTZActionType.PTZ_ACTION_RIGHT);
                } else if (e2.getY() - e1.getY() > 120 && Math.abs(velocityY) > 200) {
                    performCameraSidePtz(PTZActionType.PTZ_ACTION_UP);
                } else if (e1.getY() - e2.getY() > 120 && Math.abs(velocityY) > 200) {
                    performCameraSidePtz(PTZActionType.PTZ_ACTION_DOWN);
                }
            } catch (Exception e) {
                // nothing
            }
            return true;
        }

    }

    public VideoPlayerGLSurface(Context context) {
        super(context);
        init(context);
    }

    public VideoPlayerGLSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private Context mContext;
    private void init(Context context) {

        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means ES 2.0.
        // Without it no renderer is set and mGLRender stays null.
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
        boolean bSupportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        mContext = context;
        mDevice  = TendVideoPlayerUtil.SHARED_INSTANCE.getDevice();
        if (bSupportsEs2) {
            mGLRender = new MyGLRenderer();

            setEGLContextClientVersion(2);

            setRenderer(mGLRender);

            mGLRender.setmCallback(this);

            // Frames are drawn only when a render is requested, not continuously.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            Log.d(TAG, "2.0 not supported");
        }

        // Static, so this resets the digital PTZ flag for every player instance, not just this
        // one.
        DigitalPTZUtil.isDigitalPTZ = false;
        mDigitalPTZ = new DigitalPTZUtil();
        // The vertex array comes from the renderer class, so both work from the same coordinates.
        mDigitalPTZ.setCoordVertices(MyGLRenderer.getCoordVertices());

        mHeight = TendVideoPlayerUtil.SHARED_INSTANCE.getHeight();
        mWidth = TendVideoPlayerUtil.SHARED_INSTANCE.getWidth();
        Toast st = Toast.makeText(context, "", Toast.LENGTH_LONG);
        st.setGravity(Gravity.TOP | Gravity.LEFT, 20, 20);

        initGestureListener(context);
    }

    /**
     * A new gesture detector is made on every call. The scale detector is made only once, and
     * never when the PTZ type is PTZ_2. The fourth argument asks the detector to ignore
     * multitouch.
     */
    public void initGestureListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
        if (m_ptzType != Device.PTZType.PTZ_2) {
            if (null == mScaleGestureDetector)
            {
                mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
            }
        }
    }

    public MyGLRenderer getGLRenderer()
    {
        return mGLRender;
    }

    public void setZoomAndPanEnabled(boolean zoomAndPanEnabled)
    {
        mIsZoomAndPanEnabled = zoomAndPanEnabled;
    }

    /**
     * Compares simple class names. A context that wraps the activity has a different class and is
     * not treated as the main activity.
     */
    public boolean isMainActivity() {
        return mContext.getClass().getSimpleName().equals(MainActivity.class.getSimpleName());
    }

    /**
     * Always claims the event so that the following events of the gesture keep arriving, even
     * while ZOOM mode blocks the detector.
     */
    public boolean handleHomeActivityGlSurfaceClick(MotionEvent event) {

        if(null != mGestureDetector && mode != ZOOM)
            mGestureDetector.onTouchEvent(event);

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isMainActivity()) {
            return handleHomeActivityGlSurfaceClick(event);
        }

        // Returning false on ACTION_DOWN declines the gesture, so the rest of its events are not
        // delivered to this view.
        if (!mIsZoomAndPanEnabled) {
            return false;
        }

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        int countPointers = event.getPointerCount(); // number of fingers on the screen

        switch (event.getAction() & android.view.MotionEvent.ACTION_MASK) {

            case android.view.MotionEvent.ACTION_DOWN:

                startX = eventX;
                startY = eventY;
                // Pending fix offsets are folded into the move offsets at the start of each new
                // touch, then cleared.
                if(DigitalPTZUtil.moveXFix != 0.0f)
                {
                    DigitalPTZUtil.moveX += DigitalPTZUtil.moveXFix;
                    DigitalPTZUtil.moveXFix = 0;
                }
                if(DigitalPTZUtil.moveYFix != 0.0f) {
                    DigitalPTZUtil.moveY += DigitalPTZUtil.moveYFix;
                    DigitalPTZUtil.moveYFix = 0;
                }
                mode = DRAG;
                break;
            case android.view.MotionEvent.ACTION_POINTER_DOWN:
                // Records the starting distance between two fingers. The mode switches to ZOOM
                // before the detectors run, so the scale detector sees this event.
                if (countPointers >= 2) {
                    mDigitalPTZ.getPrevDistance(event);
                }
                mode = ZOOM;
                break;
            case android.view.MotionEvent.ACTION_UP:
                break;
            case android.view.MotionEvent.ACTION_POINTER_UP:
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                {
                    // Absolute pixel distances since the last event, converted into digital
                    // offsets relative to the view's width and height.
                    int dist_x = Math.abs(startX - eventX);
                    int dist_y = Math.abs(startY - eventY);

                    float moveX = DigitalPTZUtil.getDigitalMoveSize(dist_x,mWidth);
                    float moveY = DigitalPTZUtil.getDigitalMoveSize(dist_y, mHeight);

                    float[] coordVertices = mDigitalPTZ.getCoordVertices();

                    // Panning happens only outside a pinch and only when cam-side PTZ doesn't
                    // apply. A move has to exceed 5 pixels on an axis to count. Because the start
                    // point is reset on every event, steps of 5 pixels or less never pan.
                    if (mode != ZOOM && isClientSidePtzSupported()) {

                        float maxEdge = 0.999f;
                        float minEdge = 0.001f;

                        // Dragging left raises moveX only while vertex entry 2 plus the step stays
                        // under 0.999. Dragging right lowers it only while entry 0 minus the step
                        // stays over 0.001. Entries 1 and 5 bound the vertical axis in the same
                        // way.
                        if (startX - eventX > 5) {
                            if (coordVertices[2] + moveX < maxEdge) {
                                DigitalPTZUtil.moveX += moveX;
                            }
                        } else if (startX - eventX < -5) {
                            if (coordVertices[0] - moveX > minEdge) {
                                DigitalPTZUtil.moveX -= moveX;
                            }
                        }

                        if (startY - eventY > 5) {
                            if (coordVertices[1] + moveY < maxEdge) {
                                DigitalPTZUtil.moveY += moveY;
                            }
                        } else if (startY - eventY < -5) {
                            if (coordVertices[5] - moveY > minEdge) {
                                DigitalPTZUtil.moveY -= moveY;
                            }
                        }
                    }

                    startX = eventX;
                    startY = eventY;
                }

                break;
            default:
                break;
        }
        // ZOOM-mode events go only to the scale detector and all others only to the gesture
        // detector, so taps and flings are not detected during a pinch.
        if (null != mScaleGestureDetector && mode == ZOOM) {
            mScaleGestureDetector.onTouchEvent(event);
        }

        if(null != mGestureDetector && mode != ZOOM)
            mGestureDetector.onTouchEvent(event);

        // The controls are hidden when a touch ends in DRAG mode, which includes plain taps. After
        // a pinch the mode is still ZOOM, so nothing is posted.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(mode == DRAG) {
                EventBus.getDefault().post(new CCHideCamControls());
            }
        }
        return true;
    }

    @Override
    public void transctPTZ() {
        mDigitalPTZ.transctPTZ(DigitalPTZUtil.getOffset());
    }


    public void setZoomTextView(float zoomFloat){
    }

    /**
     * Tells whether Cam Side PTZ request has been handled(true) or not(false)
     *
     * @param ptzAction - Action id for Pan Zoom Tilt Action which has to be performed
     * @return boolean - Whether the cause has been handled or not
     */
    private boolean performCameraSidePtz(PTZActionType ptzAction) {

        // Reads the latest device from DevicesManager by id rather than using mDevice directly. It
        // changes the selected camera's state in place and then submits the whole view state. Any
        // exception is printed and the method still returns true.
        try {
            // device id
            Device device = mDevice;
            String id = device.getDeviceId();
            Device realDevice = DevicesManager.getInstance().getDeviceById(id);

            // Get current view mode
            ViewModes viewModes = realDevice.getCapabilities().getCamCapabilities().getViewModes();
            if (viewModes == null) {
                return false;
            }

            int numCams = viewModes.getCams();
            ViewState viewState = realDevice.getSettings().getCamSettings().getViewState();
            if (viewState == null) {
                return false;
            }

            // Here needs to check selected cam.
            int selectedCam = viewState.getCam();
            // The selected camera is 1-based. With 2 cameras and a selection of 2, list index 1 is
            // used.
            if (selectedCam <= 0 || selectedCam > numCams) {
                // invalid selected cam.
                return false;
            }

            // Now, validation is OK. execute ptz command
            List<ViewStateForCam> camStateList = viewState.getCamStateList();
            if (camStateList == null || selectedCam > camStateList.size()) {
                return false;
            }
            ViewStateForCam vswfc = camStateList.get(selectedCam - 1);

            // Cameras in FIXED_VIEW mode can't be moved, so the action is reported as not handled.
            if (numCams <= 0 || ViewModes.ViewModeType.FIXED_VIEW == vswfc.getMode()) {
                return false;
            } else {

                switch (ptzAction) {
                    case PTZ_ACTION_LEFT:
                        vswfc.panLeft();
                        DevicesManager.getInstance().updateViewState(id, viewState, this);
                        break;
                    case PTZ_ACTION_RIGHT:
                        vswfc.panRight();
                        DevicesManager.getInstance().updateViewState(id, viewState, this);
                        break;
                    case PTZ_ACTION_UP:
                        vswfc.tiltUp();
                        DevicesManager.getInstance().updateViewState(id, viewState, this);
                        break;
                    case PTZ_ACTION_DOWN:
                        vswfc.tiltDown();
                        DevicesManager.getInstance().updateViewState(id, viewState, this);
                        break;
                    case PTZ_ACTION_ZOOM_IN:
                        vswfc.zoomIn();
                        DevicesManager.getInstance().updateViewState(id, viewState, this);
                        break;
                    case PTZ_ACTION_ZOOM_OUT:
                        vswfc.zoomout();
                        DevicesManager.getInstance().updateViewState(id, viewState, this);
                        break;
                    case PTZ_ACTION_RESET:

                        // A reset zeroes pan and tilt. Zoom is set to the field of view of the
                        // mode definition matching the camera's current mode; if several match the
                        // last one wins, and if none match zoom is unchanged.
                        vswfc.setPan(0.0);
                        vswfc.setTilt(0.0);

                        List<ViewMode> viewModeDefList = viewModes.getCamModeDefinitionList();
                        if (viewModeDefList != null) {
                            for (ViewMode viewModeDefinition : viewModeDefList) {
                                ViewModes.ViewModeType curModeType = viewModeDefinition.getType();
                                ViewModes.ViewModeType modeType = vswfc.getMode();

                                if (curModeType == modeType) {
                                    String msg= "======== view mode type : " + curModeType +  ";  fov: " + viewModeDefinition.getFieldOfView();
                                    LogUtils.println(msg);
                                    vswfc.setZoom(viewModeDefinition.getFieldOfView());
                                }
                            }
                        }

                        DevicesManager.getInstance().updateViewState(id, viewState, this);
                        break;
                    default:
                        break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Tells whether this particular camera supports client side Digital Zoom or not
     *
     * @return boolean - Whether client side zoom is supported or not
     */
    private boolean isClientSizeZoomSupported() {
        // Named type codes. The 360 type always zooms on the client. The pano type does so only
        // when the hardware platform name starts with the given prefix.
        final int VIDEO_360 = 6;
        final int VIDEO_PANO = 5;

        try
        {
            int ptzType = mDevice.getCapabilities().getCamCapabilities().getPtzType();
            if (ptzType == VIDEO_360)
            {
                return true;
            }
            else if (VIDEO_PANO == ptzType)
            {
                boolean isCompro = false;

                // A null platform string means no client zoom. Any exception in the lookup also
                // yields false.
                if (mDevice.getHardware().getPlatform() == null)
                {
                    isCompro = false;
                }
                else if (mDevice.getHardware().getPlatform().startsWith("Compro"))
                {
                    isCompro = true;
                }

                if (true == isCompro)
                {
                    return true;
                }
                else
                    return false;
            }
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Tells whether this particular client side ptz is supported or not
     *
     * @return boolean - Whether client side ptz is supported or not
     */
    private boolean isClientSidePtzSupported() {

        // Whenever a device exists, client-side and camera-side PTZ are exact opposites.
        if(mDevice == null)
        {
            return false;
        }

        return !isCamSidePtzSupported();
    }

    /**
     * Tells whether this particular camera supports cam side PTZ(Pan-Zoom-Tilt) or not
     *
     * @return boolean - Whether cam side ptz is supported or not
     */
    private boolean isCamSidePtzSupported() {
        // Only the user's own devices qualify. As a side effect mDevice is replaced by
        // DevicesManager's copy, and becomes null if the lookup finds nothing, so later checks in
        // this class then return false.
        if(mDevice != null && mDevice.isMyDevice()) {
            mDevice = DevicesManager.getInstance().getDeviceById(mDevice.getDeviceId());

            if(mDevice != null) {
                // Get current view mode
                ViewModes viewModes = mDevice.getCapabilities().getCamCapabilities().getViewModes();
                ViewState viewState = mDevice.getSettings().getCamSettings().getViewState();
                if (viewModes == null || viewState == null) {
                    return false; // If there isn't viewModes, viewState
                }
                int numCams = viewModes.getCams();


                // Here needs to check selected cam.
                int selectedCam = viewState.getCam();
                // Same 1-based selection check as in performCameraSidePtz, plus a guard against
                // zero cameras.
                if (numCams <= 0 || selectedCam <1 || selectedCam > numCams) {
                    // invalid selected cam.
                    return false;
                }

                List<ViewStateForCam> camStateList = viewState.getCamStateList();
                if (camStateList == null || selectedCam > camStateList.size()) {
                    return false;
                }
                ViewStateForCam vswfc = camStateList.get(selectedCam - 1);

                if(vswfc == null)
                {
                    return false;
                }

                // Cam-side PTZ applies only when the mode is known and not FIXED_VIEW. For
                // example, UNKNOWN falls back to client-side handling.
                if ( ViewModes.ViewModeType.FIXED_VIEW != vswfc.getMode() && ViewModes.ViewModeType.UNKNOWN != vswfc.getMode()) {
                    // Cam side ptz if mode is not FIXED_VIEW
                    return true;
                } else {
                    // Client side ptz if mode is FIXED_VIEW
                    return false;
                }

            }

        }
        return false;
    }

    /**
     * Results of the update requests sent by performCameraSidePtz are only logged. No local state
     * is rolled back on failure.
     */
    @Override
    public void onViewStateUpdateSucceeded(String s) {
        LogUtils.println("===== onViewStateUpdateSucceeded: " + s);
    }

    @Override
    public void onViewStateUpdateFailed(int i, ErrorResponse errorResponse) {
        LogUtils.println("===== onViewStateUpdateFailed: " + i);
    }
}
