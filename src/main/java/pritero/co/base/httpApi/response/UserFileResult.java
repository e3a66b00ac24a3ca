/*
 * Models the cloud files of a user that changed after a given time: total_count counts the items
 * of this update, and each UserFileItem describes one file. id, url, thumbnail and updatedAt have
 * no setters, so they keep whatever the response gave. The setters that do exist let callers
 * change an item's name, ext, src, md5, fileId and session ids after it arrives.
 */
package pritero.co.base.httpApi.response;

import java.util.List;

/**
 * 用户的云文件 (v1/users/{userId}/files), updated after a given time.
 */
public class UserFileResult {
    private int total_count; // 本次更新的条数
    /**
     * Has no initializer, so it stays null unless a response fills it; callers should check it
     * before iterating.
     */
    private List<UserFileItem> entries;

    public int getTotal_count() {
        return total_count;
    }

    public List<UserFileItem> getEntries() {
        return entries;
    }

    /**
     * 一个文件; isDelete marks a file removed on the server.
     */
    public static class UserFileItem {
        private String id;
        private String name;
        private String ext; // 后缀, may be empty
        private String url;
        private String src;
        private String thumbnail;
        private String md5;
        private int fileId;
        private String sessionId; // 笔迹会话
        private String originSessionId;
        private String updatedAt;
        /**
         * A primitive boolean defaults to false, so an item whose response leaves it unset counts
         * as still present.
         */
        private boolean isDelete;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExt() {
            return ext;
        }

        public void setExt(String ext) {
            this.ext = ext;
        }

        public String getUrl() {
            return url;
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public int getFileId() {
            return fileId;
        }

        public void setFileId(int fileId) {
            this.fileId = fileId;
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

        public String getUpdatedAt() {
            return updatedAt;
        }

        /**
         * Named getIsDelete rather than isDelete, so callers and any reflection-based mapping must
         * use this exact name.
         */
        public boolean getIsDelete() {
            return isDelete;
        }
    }
}
