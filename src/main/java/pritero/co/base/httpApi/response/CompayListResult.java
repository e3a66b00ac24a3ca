package pritero.co.base.httpApi.response;

/**
 * 机构列表 (v1/consultation/entities).
 * Declares no fields: no caller reads this body, so Gson maps any answer to an empty object.
 */
public class CompayListResult {
}
