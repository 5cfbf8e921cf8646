package org.ralmeza.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class MagicCameraView extends SurfaceView implements SurfaceHolder.Callback {
    private final ClickListener clickDispatcher = new ClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    };
    private final TouchListener touchDispatcher = new TouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (camera != null) {
                int pc = event.getPointerCount();
                // getAction() keeps the pointer index bits, so secondary pointer down and up
                // events match none of these cases.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (pc == 1) {
                            // A tap counts only if it began with one finger.
                            tapPending = true;
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                        // Ending the gesture ends the pinch, so the next two-finger move records a
                        // new start distance and zoom.
                        pinching = false;
                        if (tapPending) {
                            tapPending = false;
                            if (pc == 1) {
                                // 對焦
                                int viewWidth = getWidth();
                                int viewHeight = getHeight();
                                int x = (int) event.getX(0), y = (int) event.getY(0);
                                focusAt(viewWidth, viewHeight, x, y);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pc == 2) {
                            // A two-finger move cancels the pending tap, so lifting the fingers
                            // does not trigger focusing.
                            tapPending = false;
                            float x[] = new float[2];
                            float y[] = new float[2];
                            x[0] = event.getX(0);
                            y[0] = event.getY(0);
                            x[1] = event.getX(1);
                            y[1] = event.getY(1);
                            double distance = Math.sqrt((x[0] - x[1]) * (x[0] - x[1]) + (y[0] - y[1]) * (y[0] - y[1]));
                            Camera.Parameters params = camera.getParameters();
                            int zoom = params.getZoom();
                            int maxZoom = params.getMaxZoom();
                            if (!pinching) {
                                // First move of a pinch: remember the starting distance and zoom
                                int viewWidth = getWidth();
                                int viewHeight = getHeight();
                                // Without this guard the unit would divide by zero. When maxZoom
                                // is 0 (no zoom) the pinch never starts, so no zoom is computed.
                                if (viewWidth > 0 && viewHeight > 0 && maxZoom > 0) {
                                    pinchBaseSize = Math.min(viewWidth, viewHeight);
                                    // Pixels of finger travel per zoom step. For example, a
                                    // 1080x1920 view with maxZoom 60 gives a base of 1080 and a
                                    // unit of 18 px.
                                    pinchZoomUnit = pinchBaseSize / maxZoom;
                                    pinching = true;
                                    pinchStartDistance = distance;
                                    pinchStartZoom = zoom;
                                }
                            } else {
                                // Zoom follows the change in finger distance since the pinch
                                // began. For example, with a start distance of 300 px, a current
                                // distance of 480 px and a 18 px unit, the zoom is round(10) steps
                                // above pinchStartZoom.
                                int newZoom = (int) Math.round((distance - pinchStartDistance) / pinchZoomUnit) + pinchStartZoom;
                                // Clamped to 0..maxZoom before it reaches the camera.
                                if (newZoom > maxZoom) {
                                    newZoom = maxZoom;
                                } else if (newZoom < 0) {
                                    newZoom = 0;
                                }
                                if (params.isZoomSupported() && (newZoom != zoom)) {
                                    // Stored so applyParameters and saveState keep the zoom across
                                    // reopening.
                                    MagicCameraView.this.zoom = newZoom;
                                    if (params.isSmoothZoomSupported()) {
                                        camera.startSmoothZoom(newZoom);
                                    } else {
                                        params.setZoom(newZoom);
                                        camera.setParameters(params);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            if (touchListener != null) {
                return touchListener.onTouch(v, event);
            } else {
                // The view's own handling runs next and calls the ClickListener on a tap. The view
                // is clickable, so the rest of the gesture keeps arriving here.
                return false;
            }
        }
    };
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera c) {
            // Frames are not delivered while a pinch is in progress. The parameters are read fresh
            // for every frame.
            if (frameListener != null && !pinching) {
                frameListener.onFrame(data, c.getParameters(), displayOrientation);
            }
        }
    };
    /**
     * autoFocus requires a callback, and the result is ignored.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

    private final List<Camera.Size> preferSizes = new ArrayList<>();
    private final List<int[]> preferFpsRanges = new ArrayList<>();

    private final List<Camera.Size> supportedSizes = new ArrayList<>();
    private final List<int[]> supportedFpsRanges = new ArrayList<>();

    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private int cameraId = -1;

    private Activity activity;
    private SurfaceHolder holder;

    private int displayOrientation = -1;

    private int zoom = 0;

    private boolean pinching = false;
    private double pinchStartDistance;
    private double pinchBaseSize;
    private double pinchZoomUnit;
    private int pinchStartZoom;

    private boolean tapPending = false;

    private boolean autoFocusEnabled = false;
    /**
     * Polls autoFocus every 5 seconds while autoFocusEnabled is set and a camera is open, until
     * destroy interrupts it. Exceptions are dropped because the camera can be released from
     * another thread between the check and the call.
     */
    private Thread focusThread = new Thread() {
        @Override
        public void run() {
            while (true) {
                try {
                    if (autoFocusEnabled && camera != null) {
                        camera.cancelAutoFocus();
                        camera.autoFocus(autoFocusCallback);
                    }
                } catch (Exception e) {

                }
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    return;
                }
            }
        }
    };

    private ClickListener clickListener;
    private TouchListener touchListener;
    private FocusListener focusListener;
    private FrameListener frameListener;

    private PreviewSize previewSize;
    private FpsRange previewFpsRange;

    public MagicCameraView(Context context) {
        super(context);
        initialize();
    }

    private void focusAt(int viewWidth, int viewHeight, int x, int y) {
        if (camera != null) {
            if (viewWidth > 0 && viewHeight > 0 && x <= viewWidth && y <= viewHeight && x >= 0 && y >= 0) {
                Camera.Parameters params = camera.getParameters();
                int maxMetering = params.getMaxNumMeteringAreas();
                int maxFocus = params.getMaxNumFocusAreas();
                if (maxMetering > 0 && maxFocus > 0) {
                    List<Camera.Area> areas = new ArrayList<>();
                    Rect focusRect;
                    // Map the view position to the camera area range (-1000 ~ 1000)
                    int centerX = (int) (2000.0F / viewWidth * x) - 1000;
                    int centerY = (int) (2000.0F / viewHeight * y) - 1000;
                    // The preview is the sensor's picture, mirrored for a front camera, turned by
                    // displayOrientation; turning back and unmirroring gives the sensor's spot.
                    for (int turn = displayOrientation; turn > 0; turn -= 90) {
                        int turned = centerX;
                        centerX = centerY;
                        centerY = -turned;
                    }
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        centerX = -centerX;
                    }
                    if (centerX > 1000) {
                        centerX = 1000;
                    } else if (centerX < -1000) {
                        centerX = -1000;
                    }
                    if (centerY > 1000) {
                        centerY = 1000;
                    } else if (centerY < -1000) {
                        centerY = -1000;
                    }
                    // The tap area is a square of up to 100 units, half-width 50, clipped at the
                    // range edges. For example, centerX = -1000 gives left -1000 and right -950.
                    int scale = 50;
                    int leftCorner = Math.max(centerX - scale, -1000);
                    int rightCorner = Math.min(centerX + scale, 1000);
                    int upCorner = Math.max(centerY - scale, -1000);
                    int downCorner = Math.min(centerY + scale, 1000);
                    focusRect = new Rect(leftCorner, upCorner, rightCorner, downCorner);
                    Camera.Area area;
                    // With room for two areas, the tap rect gets weight 600 and a second area gets
                    // 400. Otherwise the tap rect alone gets 1000, the highest weight an area may
                    // carry.
                    if (maxMetering > 1 && maxFocus > 1) {
                        Rect screenRect = new Rect(-1000, -1000, 1000, 1000);
                        areas.add(new Camera.Area(focusRect, 600));
                        area = new Camera.Area(screenRect, 400);
                    } else {
                        area = new Camera.Area(focusRect, 1000);
                    }
                    areas.add(area);
                    params.setMeteringAreas(areas);
                    params.setFocusAreas(areas);
                    // If any camera call throws, the exception is dropped and focusListener is not
                    // notified.
                    try {
                        // In continuous-video mode the new areas take effect once set. Other modes
                        // cancel any running focus before changing the areas, then start a fresh
                        // autoFocus.
                        if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(params.getFocusMode())) {
                            camera.setParameters(params);
                        } else {
                            camera.cancelAutoFocus();
                            camera.setParameters(params);
                            camera.autoFocus(autoFocusCallback);
                        }
                        if (focusListener != null) {
                            // The first pair is the tap in view pixels. The second pair is the
                            // rect centre in the -1000 to 1000 camera range.
                            focusListener.onFocus(x, y, focusRect.centerX(), focusRect.centerY());
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * super is used because this class's own setOnClickListener and setOnTouchListener overloads
     * throw. The dispatchers therefore stay installed for the whole life of the view.
     */
    private final void initialize() {
        holder = getHolder();
        holder.addCallback(this);
        // Before Android 3.0 a camera preview surface had to use push buffers. Later versions
        // ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        super.setOnClickListener(clickDispatcher);
        super.setOnTouchListener(touchDispatcher);
    }

    /**
     * A Thread may be started only once. Because focusThread runs until destroy, later calls only
     * turn the flag back on.
     */
    private void startFocusThread() {
        if (!focusThread.isAlive()) {
            focusThread.start();
        }
        autoFocusEnabled = true;
    }

    private void updatePreferences() {
        selectFpsRange();
        selectPreviewSize();
    }

    private void selectFpsRange() {
        if (supportedFpsRanges.size() > 0) {
            // Use the first preferred range that the camera supports, else the camera's first range
            int[] prefer = null;
            // The outer loop walks preferFpsRanges, so the caller's order decides which supported
            // range wins. The length check skips entries that are not min/max pairs. With no
            // supported ranges, previewFpsRange stays as it was.
            search:
            for (int[] preferFpsRange : preferFpsRanges) {
                for (int[] supportedFpsRange : supportedFpsRanges) {
                    if (preferFpsRange.length == 2) {
                        if (preferFpsRange[0] == supportedFpsRange[0] && preferFpsRange[1] == supportedFpsRange[1]) {
                            prefer = preferFpsRange;
                            break search;
                        }
                    }
                }
            }
            if (prefer == null) {
                prefer = supportedFpsRanges.get(0);
            }
            previewFpsRange = new FpsRange(prefer[0], prefer[1]);
        }
    }

    private void selectPreviewSize() {
        if (supportedSizes.size() > 0) {
            Camera.Size prefer = null;
            for (Camera.Size preferSize : preferSizes) {
                // contains relies on Camera.Size.equals, which compares width and height.
                if (supportedSizes.contains(preferSize)) {
                    prefer = preferSize;
                    break;
                }
            }
            if (prefer == null) {
                prefer = supportedSizes.get(0);
            }
            previewSize = new PreviewSize(prefer.width, prefer.height);
        }
    }

    /**
     * Only values that differ from the camera's current parameters are pushed, so an unchanged
     * setup never restarts the preview.
     */
    private void applyParameters() {
        if (camera != null) {
            boolean needApply = false;
            Camera.Parameters params = camera.getParameters();
            if (previewSize != null) {
                // PreviewSize.equals accepts a Camera.Size, and FpsRange.equals accepts the int[]
                // pair the camera fills.
                if (!previewSize.equals(params.getPreviewSize())) {
                    params.setPreviewSize(previewSize.width, previewSize.height);
                    needApply = true;
                }
            }
            if (previewFpsRange != null) {
                int[] fpsRange = new int[2];
                params.getPreviewFpsRange(fpsRange);
                if (!previewFpsRange.equals(fpsRange)) {
                    params.setPreviewFpsRange(previewFpsRange.minFps, previewFpsRange.maxFps);
                    needApply = true;
                }
            }
            if (params.isZoomSupported()) {
                // The stored zoom is applied only when it lies in 0 to maxZoom; one out of range
                // is dropped.
                if (zoom < 0 || zoom > params.getMaxZoom()) {
                    zoom = 0;
                }
                if (params.getZoom() != zoom) {
                    params.setZoom(zoom);
                    needApply = true;
                }
            }
            if (needApply) {
                // The preview is stopped while the parameters change, because the preview size
                // cannot change on a running preview.
                camera.stopPreview();
                camera.setParameters(params);
                camera.startPreview();
            }
        }
    }

    private void updateDisplayOrientation() {
        int degrees = 0;
        if (camera != null && activity != null) {
            WindowManager wm = this.activity.getWindowManager();
            Display display = wm.getDefaultDisplay();
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // A front camera is mirrored, so the sum is turned the other way. For example,
                // orientation 270 at rotation 90 gives (360 - 0) % 360 = 0, and a back camera with
                // orientation 90 at rotation 0 gives 90.
                displayOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
            } else {
                displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(displayOrientation);
        } else {
            // -1 marks the orientation as unknown until both a camera and an activity are present.
            displayOrientation = -1;
        }
    }

    /**
     * Stop the preview and release the opened camera.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            // The preview callback is cleared before release so no frame arrives for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.release();
            supportedSizes.clear();
            camera = null;
            // This pauses the focus thread rather than ending it.
            autoFocusEnabled = false;
        }
    }

    /**
     * Restore the state of this view.
     *
     * @param state The state saved by the activity.
     */
    public void restoreState(Bundle state) {
        if (state != null) {
            // The keys must match those written by saveState.
            cameraId = state.getInt("magic_camera_id", -1);
            zoom = state.getInt("magic_camera_zoom", 0);
            autoFocusEnabled = state.getBoolean("magic_camera_focus_thread", false);
        }
    }

    /**
     * Open the target camera.
     *
     * @param cameraId The camera ID that the camera should open.
     */
    public boolean openCamera(int cameraId) {
        // Any open camera is released first, so at most one camera is held.
        releaseCamera();
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera c = CameraOpener.open(cameraId, ci);
        // A null result means no camera was opened; false is returned and the view stays released.
        if (c != null) {
            Camera.Parameters params = c.getParameters();
            camera = c;
            cameraInfo = ci;
            this.cameraId = cameraId;
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            supportedSizes.clear();
            supportedSizes.addAll(sizes);
            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
            supportedFpsRanges.clear();
            supportedFpsRanges.addAll(fpsRanges);
            // Continuous-video focus is used when the camera offers it. Otherwise the polling
            // thread drives autoFocus.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                c.setParameters(params);
            } else {
                startFocusThread();
            }
            // The preferences need the supported lists filled above. The parameters and
            // orientation are set before the preview starts on the holder.
            updatePreferences();
            applyParameters();
            updateDisplayOrientation();
            try {
                c.setPreviewDisplay(holder);
                c.setPreviewCallback(previewCallback);
                c.startPreview();
            } catch (Exception e) {}
            return true;
        } else {
            return false;
        }
    }

    /**
     * Call this method when the activity is going to be displayed.
     */
    public void start() {
        // Manager the camera by resume and pause instead of this method.
    }

    /**
     * Save the state of this view.
     *
     * @param outState The state will be saved.
     */
    public void saveState(Bundle outState) {
        outState.putInt("magic_camera_id", cameraId);
        outState.putInt("magic_camera_zoom", zoom);
        outState.putBoolean("magic_camera_focus_thread", autoFocusEnabled);
    }

    /**
     * Reopen the previously used camera if it has been released.
     */
    public void resume() {
        if (holder == null) {
            initialize();
        }
        // The camera is reopened only if a camera id was opened earlier or restored from state.
        if (cameraId >= 0 && camera == null) {
            openCamera(cameraId);
        }
    }

    /**
     * Call this method when the activity is going to be hidden.
     */
    public void pause() {
        releaseCamera();
    }

    /**
     * Call this method when the activity is going to be stopped.
     */
    public void stop() {
        releaseCamera();
    }

    /**
     * Call this method when the activity is going to be destroyed.
     */
    public void destroy() {
        releaseCamera();
        focusThread.interrupt();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Get all sizes that are supported by the camera.
     *
     * @return A list of sizes.
     */
    public List<Camera.Size> getCameraSupportSize() {
        List<Camera.Size> result = new ArrayList<>();
        result.addAll(supportedSizes);
        return result;
    }

    /**
     * Get the current FPS range.
     *
     * @return A FPS range are currently running.
     */
    public FpsRange getCurrentCameraFPSRange() {
        return previewFpsRange;
    }

    /**
     * Get the current rotation setting.
     *
     * @return A rotation setting(0~359), or -1 if unknown.
     */
    public int getCurrentCameraRotation() {
        return displayOrientation;
    }

    /**
     * Get the current size setting.
     *
     * @return A size are currently running.
     */
    public PreviewSize getCurrentCameraSize() {
        return previewSize;
    }

    /**
     * Get all FPS ranges that are queued to being setting to the opening camera.
     *
     * @return A list of ranges.
     */
    public List<int[]> getPreferCameraFPSRange() {
        List<int[]> result = new ArrayList<>();
        result.addAll(preferFpsRanges);
        return result;
    }

    /**
     * Get all sizes that are queued to being setting to the opening camera.
     *
     * @return A list of sizes.
     */
    public List<Camera.Size> getPreferCameraSize() {
        List<Camera.Size> result = new ArrayList<>();
        result.addAll(preferSizes);
        return result;
    }

    /**
     * Please call this method before using this view.
     *
     * @param activity The activity that displays this view.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        updateDisplayOrientation();
    }

    /**
     * Set frame listener to listen every perview frame.
     *
     * @param listener The listener who listens to the frame.
     */
    public void setCameraListener(FrameListener listener) {
        this.frameListener = listener;
    }

    /**
     * Unsupported method
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Plain listeners are refused so that clickDispatcher stays installed.
        throw new RuntimeException("Please use MagicCameraView.OnClickListener to set listener.");
    }

    /**
     * Set click listener to listen every click action of this view.
     *
     * @param l The listener who listens to the click action.
     */
    public void setOnClickListener(ClickListener l) {
        this.clickListener = l;
    }

    /**
     * Set listener to be notified when a focus area has been set by a tap.
     *
     * @param l The listener who listens to the focus action.
     */
    public void setOnFocusListener(FocusListener l) {
        this.focusListener = l;
    }

    /**
     * Unsupported method
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Plain listeners are refused so that touchDispatcher keeps handling focus and zoom.
        throw new RuntimeException("Please use MagicCameraView.OnTouchListener to set listener.");
    }

    /**
     * Set touch listener to listen every touch/zoom action of this view.
     *
     * @param l The listener who listens to the touch/zoom action.
     */
    public void setOnTouchListener(TouchListener l) {
        this.touchListener = l;
    }

    /**
     * Set some FPS range that the camera should use first.
     *
     * @param fpsRanges Priority FPS ranges in order.
     */
    public void setPreferCameraFPSRange(ArrayList<FpsRange> fpsRanges) {
        // Does nothing when no camera is open, so preferences given before openCamera are dropped.
        if (camera != null) {
            preferFpsRanges.clear();
            if (fpsRanges != null) {
                for (FpsRange fps : fpsRanges) {
                    preferFpsRanges.add(new int[] {fps.minFps, fps.maxFps});
                }
            }
            selectFpsRange();
            applyParameters();
        }
    }

    /**
     * Set some FPS ranges that the camera should use first.
     *
     * @param fpsRanges Priority FPS ranges in order.
     */
    public void setPreferCameraFPSRange(List<int[]> fpsRanges) {
        // Pairs of the wrong length are dropped, and the arrays are kept by reference. With no
        // camera, only the lists change and nothing is applied.
        preferFpsRanges.clear();
        if (fpsRanges != null) {
            for (int[] fps : fpsRanges) {
                if (fps.length == 2) {
                    preferFpsRanges.add(fps);
                }
            }
        }
        selectFpsRange();
        applyParameters();
    }

    /**
     * Set some FPS range that the camera use first.
     *
     * @param fpsRanges Priority FPS range in order.
     */
    public void setPreferCameraFPSRange(FpsRange ... fpsRanges) {
        if (camera != null) {
            preferFpsRanges.clear();
            if (fpsRanges != null) {
                for (FpsRange fps : fpsRanges) {
                    preferFpsRanges.add(new int[]{fps.minFps, fps.maxFps});
                }
            }
            selectFpsRange();
            applyParameters();
        }
    }

    /**
     * Set some sizes that the camera should use first.
     *
     * @param sizes Priority sizes in order.
     */
    public void setPreferCameraSize(ArrayList<PreviewSize> sizes) {
        if (camera != null) {
            preferSizes.clear();
            if (sizes != null) {
                for (PreviewSize size : sizes) {
                    // Camera.Size is an inner class and needs a Camera instance, which is why this
                    // overload requires an open camera.
                    preferSizes.add(camera.new  Size(size.width, size.height));
                }
            }
            selectPreviewSize();
            applyParameters();
        }
    }

    /**
     * Set some sizes that the camera should use first.
     *
     * @param sizes Priority sizes in order.
     */
    public void setPreferCameraSize(List<Camera.Size> sizes) {
        // With no camera, only the preference list changes and nothing is applied.
        preferSizes.clear();
        if (sizes != null) {
            preferSizes.addAll(sizes);
        }
        selectPreviewSize();
        applyParameters();
    }

    /**
     * Set some size that the camera use first.
     *
     * @param sizes Priority size in order.
     */
    public void setPreferCameraSize(PreviewSize... sizes) {
        if (camera != null) {
            preferSizes.clear();
            if (sizes != null) {
                for (PreviewSize size : sizes) {
                    preferSizes.add(camera.new Size(size.width, size.height));
                }
            }
            selectPreviewSize();
            applyParameters();
        }
    }

    /**
     * A new surface needs the preview restarted on it. Display rotation may also have changed.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            try {
                updateDisplayOrientation();
                applyParameters();
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(previewCallback);
                camera.startPreview();
            } catch (Exception e) {}
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public static interface ClickListener extends OnClickListener {
        public void onClick(View v);
    }

    public static interface TouchListener extends OnTouchListener {
        public boolean onTouch(View v, MotionEvent event);
    }

    public static interface FocusListener {
        public void onFocus(float screenX, float screenY, float focusAreaX, float focusAreaY);
    }

    public static interface FrameListener {
        public void onFrame(byte[] data, Camera.Parameters params, int orientation);
    }

    /**
     * equals also matches a Camera.Size with the same width and height.
     */
    public static class PreviewSize {
        private int width;
        private int height;

        public PreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
        @Override
        public boolean equals(Object o) {
            if (o instanceof PreviewSize) {
                PreviewSize s = (PreviewSize)o;
                return s.width == width && s.height == height;
            } else if (o instanceof Camera.Size) {
                Camera.Size s = (Camera.Size)o;
                return s.width == width && s.height == height;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%d x %d", width, height);
        }
    }

    /**
     * The values use the camera's units, which are frames per second multiplied by 1000.
     */
    public static class FpsRange {
        private int minFps;
        private int maxFps;
        public FpsRange(int min, int max) {
            minFps = min;
            maxFps = max;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FpsRange) {
                FpsRange r = (FpsRange)o;
                return r.minFps == minFps && r.maxFps == maxFps;
            } else if (o instanceof int[]) {
                // Camera使用int[]為標準回傳
                int[] r = (int[])o;
                if (r.length == 2) {
                    return r[0] == minFps && r[1] == maxFps;
                } else {
                    return false;
                }
            } else if (o instanceof long[]) {
                long[] r = (long[])o;
                if (r.length == 2) {
                    return r[0] == minFps && r[1] == maxFps;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%d ~ %d", minFps, maxFps);
        }
    }
}
