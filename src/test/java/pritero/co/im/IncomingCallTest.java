package pritero.co.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.httpApi.messages.AvMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.server.FloatAvCallService;
import pritero.co.tv.ui.activity.AVCallGroupActivity;

/**
 * Job 7: a phone's IM av "call" shows FloatAvCallService's overlay; while it holds the TV busy
 * another phone's "connect" is answered busy; refuse answers the caller "refuse", accept answers
 * "agree" and opens the call screen on the call's session. One method: the app's singletons
 * outlive a test method's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private final Gson gson = new Gson();
    private final Map<String, Deque<JsonObject>> received = new HashMap<>();
    private StubServer server;
    private String tvId;

    @Test
    public void aPhonesCallShowsTheOverlay_busyMeanwhile_refuseOrAcceptAnswersTheCaller() {
        logIn();
        String carl = server.addUser("carl@example.com", "pw", "Carl", null);
        String dora = server.addUser("dora@example.com", "pw", "Dora", null);
        String sessionId = server.createSession(carl, "Carl", "group", null);
        server.addSessionMember(sessionId, tvId, "user");

        sendCall(carl, "Carl", sessionId);
        View overlay = awaitOverlay("Carl 邀请你加入通话");
        sendConnect(dora);
        assertEquals("busy", awaitReply(dora).getAsJsonObject("tv").get("action").getAsString());
        press(overlay, R.id.btn_float_canle);
        JsonObject answer = awaitReply(carl).getAsJsonObject("av");
        assertEquals("refuse", answer.get("action").getAsString());
        assertEquals(sessionId, answer.get("sessionId").getAsString());
        overlayStopped();

        sendCall(carl, "Carl", sessionId);
        press(awaitOverlay("Carl 邀请你加入通话"), R.id.btn_float_ok);
        Intent callScreen = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AVCallGroupActivity.class.getName(), callScreen.getComponent().getClassName());
        assertEquals(sessionId, callScreen.getStringExtra("sessionId"));
        assertEquals("agree", awaitReply(carl).getAsJsonObject("av").get("action").getAsString());
        overlayStopped();
    }

    private void logIn() {
        server = TestEnv.server();
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        TestEnv.await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        TestEnv.await("the IM link", () -> ImAidlManage.getInstance().isConnect());
        tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
    }

    /** The phone invites the TV into its call's session, as the app's own invitations do. */
    private void sendCall(String phoneId, String name, String sessionId) {
        AvMessage call = new AvMessage();
        call.setSender(phoneId);
        call.setSenderName(name);
        call.setSessionId(sessionId);
        call.setOpenType("video");
        call.setAction("call");
        call.setVersion("2");
        call.setPlatform("android");
        call.setAppName("谈吧");
        PushData pushData = new PushData();
        pushData.setAv(call);
        server.relaySend(phoneId, tvId, null, gson.toJson(pushData));
    }

    /** The phone asks to connect, as its version-2 app does. */
    private void sendConnect(String phoneId) {
        TvMessageForIm connect = new TvMessageForIm();
        connect.setAction("connect");
        connect.setFrom(phoneId);
        PushData pushData = new PushData();
        pushData.setTv(connect);
        JsonObject json = gson.toJsonTree(pushData).getAsJsonObject();
        json.getAsJsonObject("tv").addProperty("version", "2");
        server.relaySend(phoneId, tvId, null, json.toString());
    }

    /** The next message the phone receives from the TV (a PushData JSON). */
    private JsonObject awaitReply(String phoneId) {
        Deque<JsonObject> queue = received.computeIfAbsent(phoneId, k -> new ArrayDeque<>());
        TestEnv.await("a reply to " + phoneId, () -> {
            queue.addAll(server.relayTake(phoneId));
            return !queue.isEmpty();
        });
        return gson.fromJson(queue.poll().get("content").getAsString(), JsonObject.class);
    }

    /** Runs the services the app started until the overlay runs and shows text; returns its window. */
    private View awaitOverlay(String text) {
        TestEnv.await("the overlay", () -> {
            AndroidHost.runStartedServices();
            return AndroidHost.service(FloatAvCallService.class) != null;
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
        assertTrue(shadowOf(AndroidHost.service(FloatAvCallService.class)).isStoppedBySelf());
        AndroidHost.destroy(FloatAvCallService.class);
    }
}
