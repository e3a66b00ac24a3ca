/*
 * Records one screen cast by pairing a partner appKey with the casting userId.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of a partner app screen-cast count (POST stat/tvConnect).
 */
public class SDKStatis {
    private String appKey;
    private String userId;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
