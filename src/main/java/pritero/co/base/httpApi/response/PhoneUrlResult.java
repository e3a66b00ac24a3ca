package pritero.co.base.httpApi.response;

/**
 * 手机端下载地址 (mobile.json).
 * Declares no fields: no caller reads this body, so Gson maps any answer to an empty object.
 */
public class PhoneUrlResult {
}
