package pritero.co.base.httpApi.response;

/**
 * 注册结果 (v1/users/register); only success or failure matters to callers.
 * Declares no fields: no caller reads this body, so Gson maps any answer to an empty object.
 */
public class RegisterResult {
}
