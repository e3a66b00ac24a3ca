// Stand-in for the TV's camera (a device; on a TV it is opened through android.hardware.Camera),
// which can't be had here: the preview starts and shows nothing, and no frame is ever delivered.
package pritero.co.tv.QRcode.camera;

import android.view.SurfaceHolder;

public class CameraManager {

    private PreviewFrameShotListener listener;

    /** The listener would be told each preview frame; the stand-in never calls it. */
    public void setPreviewFrameShotListener(PreviewFrameShotListener listener) {
        this.listener = listener;
    }

    /** Starts the preview on holder's surface. */
    public void startPreview(SurfaceHolder holder) {
    }

    public void stopPreview() {
    }

    public void release() {
        listener = null;
    }
}
