/*
 * Identifies a partner app by appKey and its platform; both fields are write-only.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of the partner app info request (POST tvConnect/info).
 */
public class SDKInfo {
    private String appKey;
    private String platform;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
