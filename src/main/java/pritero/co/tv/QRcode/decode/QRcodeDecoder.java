/*
 * Wraps one ZXing QRCodeReader and a hint map that sends result points to the listener. Each
 * decode wraps the whole frame as luminance, binarizes it and reports either success with the
 * Result or failure. The luminance source is passed to the listener either way.
 */
package pritero.co.tv.QRcode.decode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

import pritero.co.tv.QRcode.model.Size;

/**
 * 二维码解析: decodes one camera preview frame (YUV, luminance first) with ZXing and tells the
 * listener the outcome; the listener also hears each result point found on the way.
 */
public class QRcodeDecoder {

    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final DecodeListener listener;

    public QRcodeDecoder(DecodeListener listener) {
        this.listener = listener;
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, listener);
    }

    public void decode(byte[] data, Size size) {
        // The crop is the full frame, from offset 0,0 at full width and height, and it is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.getWidth(), size.getHeight(),
                0, 0, size.getWidth(), size.getHeight(), false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            listener.onDecodeSuccess(result, source);
        } catch (ReaderException e) {
            listener.onDecodeFailed(source);
        } finally {
            // reset runs after every attempt, so no reader state from one frame carries into the
            // next.
            reader.reset();
        }
    }
}
