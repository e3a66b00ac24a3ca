/*
 * The outer class declares no fields, so only ExpertItem carries data: a read-only name and
 * avatar, each null when absent.
 */
package pritero.co.base.httpApi.response;

/**
 * 机构的专家列表 (v1/consultation/entities/{id}/professors).
 */
public class PersonListResult {

    /**
     * 一位专家
     */
    public static class ExpertItem {
        private String name;
        private String avatarUrl;

        public String getName() {
            return name;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }
}
