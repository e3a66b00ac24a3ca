/*
 * Filled through setters, then turned into JSON text by toString for a session's extend field.
 * Getters exist only for the values read back: close, pro, listen and the shared-file fields.
 */
package pritero.co.base.httpApi.request;

import com.google.gson.Gson;

/**
 * Meeting data kept in a session's "extend" field as JSON text (toString gives that text):
 * meeting type and name, whether it is closed, listened or professional, and the file shared
 * on screen (its owner's call uid, md5 and session message id).
 */
public class SessionExtend {
    private String type;
    private String name;
    private String mode;
    private String period;
    /**
     * The four flags are primitives, so they default to false and always appear in the JSON.
     */
    private boolean close;
    private boolean first;
    private boolean pro;
    private boolean listen;
    private String startTime;
    /**
     * An int defaulting to 0 when no file owner was set.
     */
    private int fileOwnUid;
    private String fileMd5;
    private String mId;

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isPro() {
        return pro;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    public boolean isListen() {
        return listen;
    }

    public void setListen(boolean listen) {
        this.listen = listen;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getFileOwnUid() {
        return fileOwnUid;
    }

    public void setFileOwnUid(int fileOwnUid) {
        this.fileOwnUid = fileOwnUid;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    @Override
    public String toString() {
        // Gson skips null fields by default, so unset Strings are left out while flags and
        // fileOwnUid always appear. With only setName("A"), the text is
        // {"name":"A","close":false,"first":false,"pro":false,"listen":false,"fileOwnUid":0}.
        return new Gson().toJson(this);
    }
}
