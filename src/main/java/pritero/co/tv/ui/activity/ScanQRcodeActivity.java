/*
 * Feeds camera preview frames to a QR decoder and shows the first decoded text. CameraManager
 * calls onPreviewFrame for each frame, and that method passes the frame to QRcodeDecoder. The
 * decoder answers through this activity's DecodeListener methods. The preview runs from onResume
 * to onPause, and the camera is released in onDestroy.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.tendcloud.tenddata.TCAgent;

import pritero.co.tv.QRcode.camera.CameraManager;
import pritero.co.tv.QRcode.camera.PreviewFrameShotListener;
import pritero.co.tv.QRcode.decode.DecodeListener;
import pritero.co.tv.QRcode.decode.QRcodeDecoder;
import pritero.co.tv.QRcode.model.Size;
import pritero.co.tv.R;

/**
 * 扫描二维码: shows the camera preview and decodes each frame until one holds a QR code, then
 * stops the preview and shows the code's text.
 */
public class ScanQRcodeActivity extends Activity implements PreviewFrameShotListener, DecodeListener {

    private SurfaceView sv_scan_preview;
    private TextView tv_scan_result;
    private CameraManager cameraManager;
    private QRcodeDecoder decoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);

        sv_scan_preview = (SurfaceView) findViewById(R.id.sv_scan_preview);
        tv_scan_result = (TextView) findViewById(R.id.tv_scan_result);

        decoder = new QRcodeDecoder(this);
        cameraManager = new CameraManager();
        // The frame listener is set here, before onResume starts the preview, so the first frames
        // already reach the decoder.
        cameraManager.setPreviewFrameShotListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "扫描二维码");
        cameraManager.startPreview(sv_scan_preview.getHolder());
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "扫描二维码");
        cameraManager.stopPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraManager.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Size previewSize) {
        // Every frame is passed on; the outcome comes back through onDecodeSuccess or
        // onDecodeFailed.
        decoder.decode(data, previewSize);
    }

    @Override
    public void onDecodeSuccess(Result result, LuminanceSource barcode) {
        // Stopping the preview ends the frame flow, so no later frame replaces the shown text
        // until a new onResume restarts the preview.
        cameraManager.stopPreview();
        tv_scan_result.setText(result.getText());
    }

    @Override
    public void onDecodeFailed(LuminanceSource source) {
        // The next frame is tried.
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
    }
}
