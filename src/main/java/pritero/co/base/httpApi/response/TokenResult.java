package pritero.co.base.httpApi.response;

/**
 * oauth/token 的返回值.
 * Declares no fields: no caller reads this body, so Gson maps any answer to an empty object.
 */
public class TokenResult {
}
