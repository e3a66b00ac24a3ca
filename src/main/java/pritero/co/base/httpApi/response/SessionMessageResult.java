/*
 * Wraps a page of session messages. total_count is text, so parse it before comparing it with the
 * size of entries.
 */
package pritero.co.base.httpApi.response;

import java.util.List;

/**
 * 会话消息列表 (v1/sessions/{id}/messages).
 */
public class SessionMessageResult {
    private String total_count; // 符合条件的消息总数
    private List<ImMessage> entries;

    public String getTotal_count() {
        return total_count;
    }

    public List<ImMessage> getEntries() {
        return entries;
    }

    /**
     * 一条会话消息; content is a JSON string whose shape depends on type.
     */
    public static class ImMessage {
        private String id;
        private String sessionId;
        private String type; // e.g. "mark", "system", "file", "image"
        /**
         * The shape of this JSON depends on type. Messages built by SessionMessage hold the JSON
         * of SessionMessage.Content, so parse it after checking type.
         */
        private String content;
        private String updatedAt;

        public String getId() {
            return id;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getType() {
            return type;
        }

        public String getContent() {
            return content;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }
    }
}
