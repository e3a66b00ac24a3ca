/*
 * Collects one call statistics report through setters only; nothing here reads the values back.
 * Because code signs the other fields, set it last.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of a call statistics report (POST v1/statistics/{channelId}); code signs the other fields.
 */
public class AvcallStatis {
    private String uid;
    private String deviceType;
    private String version;
    private String creator;
    /**
     * Setting uid, deviceType, version or creator after code leaves code matching old values.
     */
    private String code;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
