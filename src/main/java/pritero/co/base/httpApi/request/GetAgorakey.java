/*
 * Collects a channel key request through setters only; every unset field stays null.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of the call channel key request (POST v1/validates); code signs the other fields.
 */
public class GetAgorakey {
    private String uid;
    private String creator;
    private String deviceType;
    private String version;
    private String channelId;
    /**
     * channelId is among the signed fields, so compute code after channelId and the other fields
     * are final. Changing any of them afterwards leaves a stale code.
     */
    private String code;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
