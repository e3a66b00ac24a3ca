/*
 * Wraps one phone id and the TV's id: send and sendTv post PushData JSON through the stub server's
 * relay, and the await methods pull what the relay holds for the phone into a local queue and take
 * from its head, unwrapping the JSON string in each message's content field. Messages pulled from
 * the relay but not yet taken stay in that queue for the next await call. scan decodes a QR code
 * shown on screen with ZXing.
 */
package pritero.co;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayDeque;
import java.util.Deque;

import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.stubserver.StubServer;

/**
 * A user's phone as the TV meets it: it sends the TV IM messages over the stub server's relay and
 * reads what the TV sends back, in the order it came.
 */
public final class Phone {

    private static final Gson gson = new Gson();

    public final String id;
    private final String tvId;
    /**
     * Obtained once from TestEnv.server() when the phone is constructed.
     */
    private final StubServer server = TestEnv.server();
    private final Deque<JsonObject> received = new ArrayDeque<>();

    /** The phone of the server's user id, talking to the TV of tvId. */
    public Phone(String id, String tvId) {
        this.id = id;
        this.tvId = tvId;
    }

    /** Sends the TV a message (a PushData JSON). */
    public void send(String pushData) {
        server.relaySend(id, tvId, null, pushData);
    }

    /** Sends the TV a "tv" command, as the phone's version-2 app does. */
    public void sendTv(String action) {
        TvMessageForIm message = new TvMessageForIm();
        message.setAction(action);
        message.setFrom(id);
        PushData pushData = new PushData();
        pushData.setTv(message);
        JsonObject json = gson.toJsonTree(pushData).getAsJsonObject();
        // The version goes into the serialised JSON, not the message object, and sits inside the
        // tv object next to action and from.
        json.getAsJsonObject("tv").addProperty("version", "2");
        send(json.toString());
    }

    /** The next message the TV sends the phone (a PushData JSON). */
    public JsonObject awaitReply() {
        TestEnv.await("a reply to " + id, () -> {
            received.addAll(server.relayTake(id));
            return !received.isEmpty();
        });
        // poll takes the oldest queued message, so replies come back in the order the relay
        // delivered them.
        return content(received.poll());
    }

    /** The action of the next message the TV sends the phone, a "tv" one. */
    public String awaitTvReply() {
        return awaitReply().getAsJsonObject("tv").get("action").getAsString();
    }

    /** The TV's next "av" message of that action to the phone, the messages before it passed over; returns its av part. */
    public JsonObject awaitAv(String action) {
        // A one-element array lets the lambda record the match, since a lambda can only use
        // effectively final locals.
        JsonObject[] av = new JsonObject[1];
        TestEnv.await("an av \"" + action + "\" for " + id, () -> {
            received.addAll(server.relayTake(id));
            // Non-matching messages taken here are dropped, while any that arrived after the match
            // stay queued for the next call.
            while (av[0] == null && !received.isEmpty()) {
                JsonObject content = content(received.poll());
                if (content.has("av") && action.equals(content.getAsJsonObject("av").get("action").getAsString()))
                    av[0] = content.getAsJsonObject("av");
            }
            return av[0] != null;
        });
        return av[0];
    }

    private static JsonObject content(JsonObject relayed) {
        // A relayed message carries the PushData as a JSON string in its content field, which is
        // parsed here into a tree.
        return gson.fromJson(relayed.get("content").getAsString(), JsonObject.class);
    }

    /** What a phone's camera reads from a QR code on the screen. */
    public static String scan(Drawable code) throws Exception {
        // The drawable must be a BitmapDrawable; getPixels copies the ARGB pixels row by row with
        // the width as stride, and the decoder throws when it finds no code.
        Bitmap bitmap = ((BitmapDrawable) code).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
