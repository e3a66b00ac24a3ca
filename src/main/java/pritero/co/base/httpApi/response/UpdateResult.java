/*
 * Read-only update data. Compare versionCode with the installed version, then pick the URL for the
 * app's channel and fall back to downloadUrl when that channel's field is null.
 */
package pritero.co.base.httpApi.response;

/**
 * 更新信息 (tv/cotv.json): the newest version code and a download url per channel.
 */
public class UpdateResult {
    /**
     * versionCode is an int, so it is 0 when absent and never exceeds a positive installed
     * version.
     */
    private int versionCode;
    private String downloadUrl; // 默认下载地址
    /**
     * There is one String per distribution channel with its own getter; adding a channel needs
     * both a field and a getter.
     */
    private String pritero;
    private String letv;
    private String znds;
    private String shafa;
    private String coocaa;
    private String yunos;
    private String xiaomi;
    private String tcl;
    private String qipo;
    private String boxmate;
    private String duole;
    private String baofeng;
    private String lielanghr;

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPritero() {
        return pritero;
    }

    public String getLetv() {
        return letv;
    }

    public String getZnds() {
        return znds;
    }

    public String getShafa() {
        return shafa;
    }

    public String getCoocaa() {
        return coocaa;
    }

    public String getYunos() {
        return yunos;
    }

    public String getXiaomi() {
        return xiaomi;
    }

    public String getTcl() {
        return tcl;
    }

    public String getQipo() {
        return qipo;
    }

    public String getBoxmate() {
        return boxmate;
    }

    public String getDuole() {
        return duole;
    }

    public String getBaofeng() {
        return baofeng;
    }

    public String getLielanghr() {
        return lielanghr;
    }
}
