/*
 * Keeps at most one Handler per screen kind in a map keyed by updateType. A screen adds its
 * Handler, others look it up by kind, and the screen removes it when it goes away. Every access
 * locks the singleton, so the map can be used from any thread. getHandler returns null when no
 * Handler is registered for that kind.
 */
package pritero.co.tv.manage;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Where each screen leaves its Handler, so that other parts can send it work.
 */
public class HandlerManage {

    private static HandlerManage INSTANCE;
    private final Map<updateType, Handler> handlers = new HashMap<updateType, Handler>();

    public static synchronized HandlerManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HandlerManage();
        }
        return INSTANCE;
    }

    public synchronized Handler getHandler(updateType type) {
        return handlers.get(type);
    }

    public synchronized void addHandler(updateType type, Handler handler) {
        // Adding for a kind that already has a Handler replaces the old one.
        handlers.put(type, handler);
    }

    public synchronized void removeHandler(updateType type) {
        // Removes by kind only, so a screen that removes after a newer one registered the same
        // kind also drops the newer Handler.
        handlers.remove(type);
    }

    public enum updateType {
        mainActivity,
        homefragment,
        callFragment,
        contactFragment,
        filefragment,
        emallFragment,
        settingfragment,
        coursefragment,
        infoFragment,
        callNearFragment,
        callUsuallyFragment,
        callFriendFragment,
        callAddFragment,
        tvfileactivity,
        galleryActivity,
        slideActivity,
        videoActivity,
        webViewActivity,
        AVCallActivity,
        bindService
    }
}
