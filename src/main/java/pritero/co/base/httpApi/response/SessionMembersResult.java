/*
 * Wraps the member list. Each Members entry keeps per-member state as JSON text in extend, shaped
 * as MemberExtend. To update a member, parse extend, change the MemberExtend, serialize it back
 * with setExtend, then send the Members object.
 */
package pritero.co.base.httpApi.response;

import java.util.List;

/**
 * 会话成员列表 (v1/sessions/{id}/members).
 */
public class SessionMembersResult {
    private List<Members> entries;

    public List<Members> getEntries() {
        return entries;
    }

    /**
     * 一个会话成员; also sent back as the body of modifySessionMember.
     */
    public static class Members {
        private String id;
        private String userId;
        private String name;
        /**
         * A role can hold several parts joined by ";", so test for a part rather than comparing
         * the whole string.
         */
        private String role; // e.g. "master;speaker" or "user"
        private String avatarUrl;
        private String extend; // JSON of MemberExtend

        public String getId() {
            return id;
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public String getRole() {
            return role;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        /**
         * Apart from setExtend, this is the only setter, so avatar and extend are the only values
         * a caller can change before sending.
         */
        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public String getExtend() {
            return extend;
        }

        public void setExtend(String extend) {
            this.extend = extend;
        }
    }

    /**
     * 成员的扩展信息, stored as JSON in Members.extend.
     */
    public static class MemberExtend {
        /**
         * These are primitives, so a member whose extend lacks them reads as page 0, not listening
         * and not entered.
         */
        private int filePage; // 共享文件的当前页
        private boolean listen; // 已接听
        private boolean enter; // 在通话中

        public int getFilePage() {
            return filePage;
        }

        public void setFilePage(int filePage) {
            this.filePage = filePage;
        }

        /**
         * listen and enter are write-only here; they are set before the extend JSON is rebuilt.
         */
        public void setListen(boolean listen) {
            this.listen = listen;
        }

        public void setEnter(boolean enter) {
            this.enter = enter;
        }
    }
}
