/*
 * Callback interface that receives each raw camera preview frame together with its size.
 */
package pritero.co.tv.QRcode.camera;

import pritero.co.tv.QRcode.model.Size;

/**
 * 预览帧及大小监听
 *
 */
public interface PreviewFrameShotListener {

    void onPreviewFrame(byte[] data, Size previewSize);

}
