/*
 * Builds a message to post. The caller sets sender and type, which toString turns into query text,
 * and a Content that is serialized into the content field at once.
 */
package pritero.co.base.httpApi.request;

import com.google.gson.Gson;

/**
 * Body of a new session message (POST v1/sessions/{id}/messages). content is sent as the JSON
 * text of a Content, the form in which the server returns it (SessionMessageResult.ImMessage).
 * toString gives sender and type as "key=value&" query pairs, each ending in "&".
 */
public class SessionMessage {
    private String sender;
    private String type;
    /**
     * Holds already-serialized JSON text, not a Content object.
     */
    private String content;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(Content content) {
        // The null check keeps content null instead of storing the text "null". The JSON is taken
        // at this moment, so later changes to the same Content object are not seen unless
        // setContent is called again.
        this.content = content == null ? null : new Gson().toJson(content);
    }

    @Override
    public String toString() {
        // content is left out on purpose; only sender and type become query pairs. For example,
        // sender "u1" and type "text" give "sender=u1&type=text&".
        StringBuilder builder = new StringBuilder();
        QueryParameter.append(builder, "sender", sender);
        QueryParameter.append(builder, "type", type);
        return builder.toString();
    }

    /**
     * Content of a message: the text shown, its time, and for a shared file its fields.
     */
    public static class Content {
        private String text;
        private String timestamp;
        private int fileId;
        private String name;
        private String sessionId;
        private String originSessionId;
        private String src;
        private String md5;

        public void setText(String text) {
            this.text = text;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public int getFileId() {
            return fileId;
        }

        public void setFileId(int fileId) {
            this.fileId = fileId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getOriginSessionId() {
            return originSessionId;
        }

        public void setOriginSessionId(String originSessionId) {
            this.originSessionId = originSessionId;
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }
    }
}
