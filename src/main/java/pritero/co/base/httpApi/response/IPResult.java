package pritero.co.base.httpApi.response;

/**
 * tv 获取IP后台返回值
 *
 */
public class IPResult {
}
