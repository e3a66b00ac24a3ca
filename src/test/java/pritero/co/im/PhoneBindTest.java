package pritero.co.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.server.FloatBindService;

/**
 * Job 5: a phone's IM "connect" (as its version-2 app sends it) is answered "wait" and shows
 * FloatBindService's overlay; Cancel rejects, OK or 15 s without a key binds the phone user and
 * answers "success"; the bound phone's "disconnect" unbinds. One method: the app's singletons
 * outlive a test method's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindTest {

    private final Gson gson = new Gson();
    private final Map<String, Deque<JsonObject>> received = new HashMap<>();
    private StubServer server;
    private String tvId;

    @Test
    public void aPhonesConnectShowsTheOverlay_cancelRejects_okOrTimeoutBinds_disconnectUnbinds() {
        logIn();
        String anna = server.addUser("anna@example.com", "pw", "Anna", null);
        String bert = server.addUser("bert@example.com", "pw", "Bert", null);
        String cleo = server.addUser("cleo@example.com", "pw", "Cleo", null);

        send(anna, "connect");
        assertEquals("wait", awaitTvReply(anna));
        press(awaitOverlay("Anna 即将连接TV"), R.id.btn_float_canle);
        assertEquals("reject", awaitTvReply(anna));
        assertNull(UserManage.getInstance().getBindUser());
        overlayStopped();

        send(bert, "connect");
        assertEquals("wait", awaitTvReply(bert));
        press(awaitOverlay("Bert 即将连接TV"), R.id.btn_float_ok);
        assertEquals(bert, UserManage.getInstance().getBindUser().getId());
        assertEquals("success", awaitTvReply(bert));
        overlayStopped();

        send(bert, "disconnect");
        assertEquals("success", awaitTvReply(bert));
        TestEnv.await("the unbinding", () -> UserManage.getInstance().getBindUser() == null);

        send(cleo, "connect");
        assertEquals("wait", awaitTvReply(cleo));
        awaitOverlay("Cleo 即将连接TV");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(cleo, UserManage.getInstance().getBindUser().getId());
        assertEquals("success", awaitTvReply(cleo));
    }

    private void logIn() {
        server = TestEnv.server();
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        TestEnv.await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        TestEnv.await("the IM link", () -> ImAidlManage.getInstance().isConnect());
        tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
    }

    /** The phone sends the TV a command, as its version-2 app does. */
    private void send(String phoneId, String action) {
        TvMessageForIm message = new TvMessageForIm();
        message.setAction(action);
        message.setFrom(phoneId);
        PushData pushData = new PushData();
        pushData.setTv(message);
        JsonObject json = gson.toJsonTree(pushData).getAsJsonObject();
        json.getAsJsonObject("tv").addProperty("version", "2");
        server.relaySend(phoneId, tvId, null, json.toString());
    }

    /** The action of the next "tv" message the phone receives from the TV. */
    private String awaitTvReply(String phoneId) {
        Deque<JsonObject> queue = received.computeIfAbsent(phoneId, k -> new ArrayDeque<>());
        TestEnv.await("a reply to " + phoneId, () -> {
            queue.addAll(server.relayTake(phoneId));
            return !queue.isEmpty();
        });
        JsonObject content = gson.fromJson(queue.poll().get("content").getAsString(), JsonObject.class);
        return content.getAsJsonObject("tv").get("action").getAsString();
    }

    /** Runs the services the app started until the overlay runs and shows text; returns its window. */
    private View awaitOverlay(String text) {
        TestEnv.await("the overlay", () -> {
            AndroidHost.runStartedServices();
            return AndroidHost.service(FloatBindService.class) != null;
        });
        View[] shown = new View[1];
        TestEnv.await("the overlay to show " + text, () -> {
            WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                TextView message = window.findViewById(R.id.tv_float_msg);
                if (message != null && text.contentEquals(message.getText()))
                    shown[0] = window;
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static void press(View window, int button) {
        window.findViewById(button).performClick();
    }

    /** The overlay stopped itself; Android destroys it. */
    private static void overlayStopped() {
        assertTrue(shadowOf(AndroidHost.service(FloatBindService.class)).isStoppedBySelf());
        AndroidHost.destroy(FloatBindService.class);
    }
}
