/*
 * Holds one tv command or reply as a plain data object with no logic of its own. Every value is a
 * String or a list, so numbers such as position, step, beginTime and the zoom region arrive as
 * text and must be parsed by the reader. Incoming data is read through getters. The reply fields
 * action, from, state, connector, conName, type and extra have setters, so a reply is built by
 * filling those. Any field never set stays null.
 */
package pritero.co.base.httpApi.messages;

import java.util.ArrayList;

import pritero.co.base.entities.GalleryItem;

/**
 * The "tv" part of PushData: a command between a phone (or another TV) and this TV, and the
 * TV's replies. action names the command ("connect", "disconnect", "openWebView",
 * "groupImageSlideShow", "playVideo", "showgallery", "scale", ...) or the reply
 * ("connectcallback", "busy", "wait", "success", "reject", ...). The other fields carry the
 * command's data: the sender (userId, userName, userAvatarUrl, platform, appName, version), the
 * meeting (sessionid, role), the web page (url, scriptUrl, script, didShow), the slide show
 * (sessionid, token, beginTime, step, items, position), the gallery (list, position), the zoom
 * region as image fractions (x, y, width, height), call controls (items); a reply carries from,
 * state, connector, conName and the request's extra.
 */
public class TvMessageForIm {
    /**
     * action decides which of the other fields carry meaning, so branch on it before reading
     * anything else.
     */
    private String action;
    private String from;
    private String to;
    private String state;
    private String connector;
    private String conName;
    private String type;
    private String extra;
    private String version;
    private String appName;
    private String platform;
    private String userId;
    private String userName;
    private String userAvatarUrl;
    private String sessionid;
    private String role;
    private String token;
    private String url;
    /**
     * scriptUrl is a list while script is a single string, and either may be null for a page
     * command.
     */
    private ArrayList<String> scriptUrl;
    private String script;
    private String didShow;
    private String isHide;
    private String beginTime;
    private String step;
    private ArrayList<String> items;
    /**
     * position is text; to index into items or list, parse it first and handle null or non-numeric
     * text.
     */
    private String position;
    private ArrayList<GalleryItem> list;
    /**
     * x, y, width and height are fractions written as text. For example, x "0.5" with width "0.5"
     * covers the right half of the image.
     */
    private String x;
    private String y;
    private String width;
    private String height;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * from, state and type can be written but never read back through this class.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * to has a getter but no setter, so it is only read from incoming messages.
     */
    public String getTo() {
        return to;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public String getConName() {
        return conName;
    }

    public void setConName(String conName) {
        this.conName = conName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getVersion() {
        return version;
    }

    public String getAppName() {
        return appName;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public String getSessionid() {
        return sessionid;
    }

    public String getRole() {
        return role;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<String> getScriptUrl() {
        return scriptUrl;
    }

    public String getScript() {
        return script;
    }

    public String getDidShow() {
        return didShow;
    }

    public String getIsHide() {
        return isHide;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getStep() {
        return step;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public String getPosition() {
        return position;
    }

    public ArrayList<GalleryItem> getList() {
        return list;
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }
}
