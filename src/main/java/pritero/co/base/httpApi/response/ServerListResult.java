/*
 * The outer class has no fields. Each ServerItem exposes only its name, which is null when absent.
 */
package pritero.co.base.httpApi.response;

/**
 * 咨询服务类型列表 (v1/consultation/dataSources, category CNSLTN_TYPE).
 */
public class ServerListResult {

    /**
     * 一种服务类型
     */
    public static class ServerItem {
        private String name;

        public String getName() {
            return name;
        }
    }
}
