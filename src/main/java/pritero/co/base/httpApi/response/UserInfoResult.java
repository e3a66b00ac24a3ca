/*
 * Carries one user's profile from a users request. When the object stands for the bound user, it
 * also carries the platform, app and member info added to it. id, name, avatar, platform, app name
 * and member info have setters, so callers can fill or update an instance. updatedAt and role have
 * no setters and come only from the response.
 */
package pritero.co.base.httpApi.response;

/**
 * 用户信息 (v1/users/{id}); also the bound user, with the platform and app it bound from
 * and its cached member info.
 */
public class UserInfoResult {
    private String id;
    private String name;
    private String avatarUrl;
    private String updatedAt;
    private String role;
    private String platform; // 绑定端的平台
    private String appName; // 绑定端的应用, "谈吧" or an SDK app key
    /**
     * Stays null until setAssociatorResult is called, so null tells callers that member info has
     * not been stored yet.
     */
    private AssociatorResult associatorResult; // 会员信息, fetched once

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getRole() {
        return role;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public AssociatorResult getAssociatorResult() {
        return associatorResult;
    }

    public void setAssociatorResult(AssociatorResult associatorResult) {
        this.associatorResult = associatorResult;
    }
}
