package pritero.co.base.httpApi.response;

/**
 * 通话统计上报的返回值 (v1/statistics).
 * Declares no fields: no caller reads this body, so Gson maps any answer to an empty object.
 */
public class ServerCommonResult {
}
