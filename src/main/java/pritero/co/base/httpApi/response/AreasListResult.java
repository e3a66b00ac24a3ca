package pritero.co.base.httpApi.response;

/**
 * 区域列表 (v1/consultation/dataSources, category AREAS).
 * Declares no fields: no caller reads this body, so Gson maps any answer to an empty object.
 */
public class AreasListResult {
}
