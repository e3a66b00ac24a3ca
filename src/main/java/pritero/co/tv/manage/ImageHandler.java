/*
 * Appends a thumbnail size to http(s) image addresses. Each public method only chooses the size
 * label it passes to getThumbnail.
 */
package pritero.co.tv.manage;

import pritero.co.base.base.Tool;

/**
 * Turns an image address on the servers into the address of its thumbnail of a given height, by
 * asking the image host for it in the query. Anything that is not an http(s) address (empty, a
 * local file) is returned as it is.
 */
public class ImageHandler {

    public static String getThumbnail144P(String url) {
        return getThumbnail(url, "144P");
    }

    public static String getThumbnail240P(String url) {
        return getThumbnail(url, "240P");
    }

    public static String getThumbnail360P(String url) {
        return getThumbnail(url, "360P");
    }

    public static String getThumbnail720P(String url) {
        return getThumbnail(url, "720P");
    }

    public static String getThumbnail1080P(String url) {
        return getThumbnail(url, "1080P");
    }

    public static String getThumbnail4K(String url) {
        return getThumbnail(url, "4K");
    }

    private static String getThumbnail(String url, String size) {
        if (Tool.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "thumbnail=" + size;
    }
}
