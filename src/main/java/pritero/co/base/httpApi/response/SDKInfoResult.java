/*
 * Read-only; advertisements is null, not an empty list, when the key is missing.
 */
package pritero.co.base.httpApi.response;

import java.util.List;

/**
 * SDK接入方的界面配置 (tvConnect/info): background image and advertisement images.
 */
public class SDKInfoResult {
    private String backgroundUrl; // 背景图
    private List<String> advertisements; // 广告图

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public List<String> getAdvertisements() {
        return advertisements;
    }
}
