/*
 * Opens a camera by index with the legacy Camera API after filling its CameraInfo, and turns an
 * out-of-range index or any failure to open into a null result.
 */
package org.ralmeza.camera;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraOpener {

    /**
     * Fill the info of the camera and open it.
     *
     * @return The opened camera, or null if there is no such camera or it cannot be opened.
     */
    public static Camera open(int cameraId, Camera.CameraInfo info) {
        // Checking the range first keeps getCameraInfo from being asked about an index the device
        // lacks.
        if (cameraId < 0 || cameraId >= getCameraCount()) {
            return null;
        }
        try {
            Camera.getCameraInfo(cameraId, info);
            return Camera.open(cameraId);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }
}
