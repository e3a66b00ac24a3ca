/*
 * Plain value object for one call-signalling message: action names the step, the sender fields say
 * who sent it, and the file fields matter only for the avcall file actions. Three of its fields
 * can be set but not read through this class.
 */
package pritero.co.base.httpApi.messages;

/**
 * The "av" part of PushData: call signalling between members of a meeting (action "call",
 * "busy", "refuse", "agree", "closeConference", "setToAudience", "setToBroadcaster",
 * "avcall_openFile", "avcall_pageFile", "avcall_closeFile", ...). For the file actions, deviceType
 * is the sender's device digit of its call uid, filePage the page shown, mId the session message
 * of the shared file and md5 its checksum.
 */
public class AvMessage {
    /**
     * Whoever reads the message compares these strings; nothing here limits action to the listed
     * values.
     */
    private String action;
    private String sender;
    private String senderName;
    private String senderAvatar;
    private String sessionId;
    private String openType;
    /**
     * version, platform and appName have setters only, so the values for them in a received
     * message can't be read through this class.
     */
    private String version;
    private String platform;
    private String appName;
    /**
     * These are ints, so they read 0 when never set; a filePage of 0 looks the same as an unset
     * page.
     */
    private int deviceType;
    private int filePage;
    private String mId;
    private String md5;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getFilePage() {
        return filePage;
    }

    public void setFilePage(int filePage) {
        this.filePage = filePage;
    }

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
