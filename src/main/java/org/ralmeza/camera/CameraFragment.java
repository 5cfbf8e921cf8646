/*
 * Builds a FrameLayout holding a MagicCameraView with a green crop frame drawn over it, and
 * forwards each preview frame and every camera opening to a Callback. The camera is opened on each
 * resume and on every camera change, and each opening reports success and whether the picture is
 * turned. Camera id and crop mode go into the saved-instance bundle and come back in onCreateView.
 * The crop frame on screen and getCropRect use the same margins.
 */
package org.ralmeza.camera;

import android.app.Fragment;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows the camera preview in a MagicCameraView, with an optional crop frame over it, and hands
 * each preview frame on to its callback.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment {
    /**
     * The crop frame leaves a tenth of the width and a quarter of the height on each side.
     */
    private static final float CROP_MARGIN_X = 0.1f;
    private static final float CROP_MARGIN_Y = 0.25f;

    /**
     * Both are created in onCreateView, so the setters and getters that touch them must not run
     * before it.
     */
    private MagicCameraView cameraView;
    private View cropFrame;
    private Callback callback;
    /**
     * This value and cropping survive recreation through the bundle keys written in
     * onSaveInstanceState.
     */
    private int cameraId = 0;
    private boolean cropping = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cameraView = new MagicCameraView(getActivity());
        cameraView.setActivity(getActivity());
        // Frames are forwarded only while a callback is set, and frames that arrive before
        // setCallback are dropped.
        cameraView.setCameraListener(new MagicCameraView.FrameListener() {
            @Override
            public void onFrame(byte[] data, Camera.Parameters params, int orientation) {
                if (callback != null) {
                    callback.onPreviewFrame(data, params, orientation);
                }
            }
        });
        // State is restored before the crop frame is built, so the frame's first visibility
        // matches the saved flag.
        if (savedInstanceState != null) {
            cameraId = savedInstanceState.getInt("camera_id", 0);
            cropping = savedInstanceState.getBoolean("camera_cropping", false);
            cameraView.restoreState(savedInstanceState);
        }

        final Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // This view is added after the preview, so it draws on top. For a 1080 by 1920 view the
        // frame runs from (108, 480) to (972, 1440).
        cropFrame = new View(getActivity()) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawRect(getWidth() * CROP_MARGIN_X, getHeight() * CROP_MARGIN_Y, getWidth() * (1 - CROP_MARGIN_X), getHeight() * (1 - CROP_MARGIN_Y), paint);
            }
        };
        cropFrame.setVisibility(cropping ? View.VISIBLE : View.GONE);

        final FrameLayout layout = new FrameLayout(getActivity());
        layout.addView(cameraView);
        layout.addView(cropFrame);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the camera is reopened on every resume, the callback gets onCameraReady again
        // each time the fragment returns.
        openCamera();
    }

    @Override
    public void onPause() {
        cameraView.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        cameraView.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // onDestroy can come without onCreateView having run, so cameraView may still be null
        // here.
        if (cameraView != null) {
            cameraView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView.
        outState.putInt("camera_id", cameraId);
        outState.putBoolean("camera_cropping", cropping);
        cameraView.saveState(outState);
    }

    private void openCamera() {
        final boolean success = cameraView.openCamera(cameraId);
        if (callback != null) {
            // The callback learns whether opening succeeded and whether width and height are
            // swapped, so it can map frame pixels. With no callback set, the result goes
            // unreported.
            callback.onCameraReady(cameraId, success, isTurned());
        }
    }

    /**
     * Whether the preview is shown turned by 90 or 270 degrees, so that the view's width is the
     * frame's height.
     */
    private boolean isTurned() {
        // Only the two quarter turns count as turned, because 0 and 180 keep the frame's width
        // along the view's width.
        final int orientation = cameraView.getCurrentCameraRotation();
        return orientation == 90 || orientation == 270;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public MagicCameraView.PreviewSize getPreviewSize() {
        return cameraView.getCurrentCameraSize();
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Reopen the preview on another camera.
     */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
        // The camera is reopened at once, so the callback gets onCameraReady for the new id.
        openCamera();
    }

    public boolean isCropping() {
        return cropping;
    }

    public void setCropping(boolean cropping) {
        this.cropping = cropping;
        cropFrame.setVisibility(cropping ? View.VISIBLE : View.GONE);
    }

    /**
     * The crop frame in preview-frame pixels, in the view's orientation.
     *
     * @return {left, top, right, bottom}
     */
    public float[] getCropRect() {
        // Example: a 640 by 480 preview shown turned gives width 480 and height 640, so the rect
        // is {48, 160, 432, 480}.
        final MagicCameraView.PreviewSize size = getPreviewSize();
        final boolean turned = isTurned();
        final float width = turned ? size.getHeight() : size.getWidth();
        final float height = turned ? size.getWidth() : size.getHeight();
        return new float[] {width * CROP_MARGIN_X, height * CROP_MARGIN_Y, width * (1 - CROP_MARGIN_X), height * (1 - CROP_MARGIN_Y)};
    }

    public static interface Callback {
        /**
         * rotate carries the value isTurned had when the camera was opened.
         */
        public void onCameraReady(int cameraId, boolean success, boolean rotate);

        public void onPreviewFrame(byte[] data, Camera.Parameters params, int orientation);
    }
}
