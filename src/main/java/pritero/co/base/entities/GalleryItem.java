/*
 * Plain value object describing one file the gallery shows. It is Serializable, so a whole item
 * can travel between screens in an Intent extra or a Bundle.
 */
package pritero.co.base.entities;

import java.io.Serializable;

/**
 * One file shown by the gallery: its type ("image", "pdf", "video", ...), address and, for
 * documents, the page shown ("index").
 */
public class GalleryItem implements Serializable {

    private String fileId;
    private String sessionId;
    private String name;
    private String type;
    private String url;
    private String md5;
    /**
     * The page is a String, not a number, so code that pages through a document must parse it, for
     * example after checking it with Tool.isInteger.
     */
    private String index;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
