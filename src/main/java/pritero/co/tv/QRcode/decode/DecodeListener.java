package pritero.co.tv.QRcode.decode;

import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;

/**
 * 二维码解析接口监听
 */
public interface DecodeListener extends ResultPointCallback {

    /**
     * 解析成功
     * @param result 二维码内容
     * @param barcode 被解析的图像数据
     */
    void onDecodeSuccess(Result result, LuminanceSource barcode);

    /**
     * 解析失败
     * @param source 被解析的图像数据
     */
    void onDecodeFailed(LuminanceSource source);
}
