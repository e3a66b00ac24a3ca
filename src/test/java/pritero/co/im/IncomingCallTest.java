/*
 * Tests incoming calls on the TV. An av message from a phone raises FloatAvCallService's overlay.
 * The buttons, a window the system refuses, or the older FloatCallActivity screen then decide what
 * reply goes back to the caller and whether the call screen opens. Phone helpers are addressed to
 * the logged-in TV id, and sendCall builds the av push. Each service run ends with destroyStopped
 * before the next call. rejectOverlayWindows swaps in a proxy window manager, and one test
 * repoints the proxy port so that requests fail.
 */
package pritero.co.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import pritero.co.AndroidHost;
import pritero.co.Phone;
import pritero.co.TestEnv;
import pritero.co.base.httpApi.messages.AvMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.server.FloatAvCallService;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.activity.FloatCallActivity;

/**
 * Job 7: a phone's IM av "call" shows FloatAvCallService's overlay; while it holds the TV busy
 * another phone's "connect" is answered busy; refuse answers the caller "refuse", accept answers
 * "agree" and opens the call screen on the call's session. One method: the app's singletons
 * outlive a test method's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void aPhonesCallShowsTheOverlay_busyMeanwhile_refuseOrAcceptAnswersTheCaller() {
        StubServer server = TestEnv.server();
        String tvId = AndroidHost.logIn();
        Phone carl = new Phone(server.addUser("carl@example.com", "pw", "Carl", null), tvId);
        Phone dora = new Phone(server.addUser("dora@example.com", "pw", "Dora", null), tvId);
        // The caller creates the session and the TV is added as a member, so the call names a
        // session the TV belongs to.
        String sessionId = server.createSession(carl.id, "Carl", "group", null);
        server.addSessionMember(sessionId, tvId, "user");

        sendCall(carl, "Carl", sessionId);
        View overlay = TestEnv.awaitOverlay(FloatAvCallService.class, "Carl 邀请你加入通话");
        // Sent while the first call's overlay is still up, so the TV must treat itself as busy.
        dora.sendTv("connect");
        assertEquals("busy", dora.awaitTvReply());
        // In this overlay, btn_float_canle is the refusing button; the caller must then get action
        // refuse carrying the same sessionId.
        overlay.findViewById(R.id.btn_float_canle).performClick();
        JsonObject answer = carl.awaitReply().getAsJsonObject("av");
        assertEquals("refuse", answer.get("action").getAsString());
        assertEquals(sessionId, answer.get("sessionId").getAsString());
        // The first call's service is torn down before the second call, so the second call raises
        // a fresh overlay.
        AndroidHost.destroyStopped(FloatAvCallService.class);

        sendCall(carl, "Carl", sessionId);
        TestEnv.awaitOverlay(FloatAvCallService.class, "Carl 邀请你加入通话").findViewById(R.id.btn_float_ok).performClick();
        // getNextStartedActivity removes the intent that the accept click started; it must name
        // the group call screen and carry the session id.
        Intent callScreen = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AVCallGroupActivity.class.getName(), callScreen.getComponent().getClassName());
        assertEquals(sessionId, callScreen.getStringExtra("sessionId"));
        assertEquals("agree", carl.awaitReply().getAsJsonObject("av").get("action").getAsString());
        AndroidHost.destroyStopped(FloatAvCallService.class);
    }

    /** The system rejects the overlay's window: the call is refused, and the user told, not taken unseen when the countdown ends. */
    @Test
    public void aCallWhoseOverlayCannotShow_isRefused() {
        StubServer server = TestEnv.server();
        String tvId = AndroidHost.logIn();
        Phone gus = new Phone(server.addUser("gus@example.com", "pw", "Gus", null), tvId);
        String sessionId = server.createSession(gus.id, "Gus", "group", null);
        server.addSessionMember(sessionId, tvId, "user");
        // Installed before the call, so the overlay's addView fails.
        rejectOverlayWindows();

        sendCall(gus, "Gus", sessionId);
        TestEnv.await("the call's service", () -> {
            AndroidHost.runStartedServices();
            // Waits only for the service to exist; no overlay ever shows, so awaitOverlay cannot
            // be used here.
            return AndroidHost.service(FloatAvCallService.class) != null;
        });
        AndroidHost.advanceClock(16_000);  // past the overlay's 15 s countdown
        assertEquals("refuse", gus.awaitReply().getAsJsonObject("av").get("action").getAsString());
        // No activity was started, so the countdown running out did not take the call.
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The toast begins with the caller's name and a space, telling the user whose call was
        // turned down.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gus "));
        AndroidHost.destroyStopped(FloatAvCallService.class);
    }

    /** The older call screen: declined at once, its caller's profile coming later takes no call. */
    @Test
    public void theOlderCallScreen_declinedBeforeTheCallersProfileCame_staysDeclined() throws InterruptedException {
        String tvId = AndroidHost.logIn();
        Phone erik = new Phone(TestEnv.server().addUser("erik@example.com", "pw", "Erik", null), tvId);
        // The older screen reads the caller from from and fetches that user's profile over HTTP;
        // channelId names the call.
        Intent call = new Intent().putExtra("channelId", "7").putExtra("from", erik.id);
        // Declined as soon as it shows, before the profile's reply is dealt with.
        Robolectric.buildActivity(FloatCallActivity.class, call).create().get().findViewById(R.id.btn_foloat_canle).performClick();
        // The older screen answers in the tv object, where state 1 is the decline.
        assertEquals("1", erik.awaitReply().getAsJsonObject("tv").get("state").getAsString());
        // 200 rounds of 100 ms give 20 s of looper time, each round with 10 ms of real time so the
        // profile reply can arrive and be delivered.
        for (int i = 0; i < 200; i++) {
            AndroidHost.advanceClock(100);
            Thread.sleep(10);  // real time for the profile's reply
        }
        // Even after the late profile has been handled, no call screen was opened, so the decline
        // held.
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The older call screen closes, declining, when the network is down for the caller's profile. */
    @Test
    public void theOlderCallScreen_withNoCallersProfile_closes() {
        AndroidHost.logIn();
        String fay = TestEnv.server().addUser("fay@example.com", "pw", "Fay", null);
        // Saved so the finally block can restore it; later tests share the same JVM properties and
        // server.
        String port = System.getProperty("http.proxyPort");
        // With the proxy on port 1, the profile request cannot reach the stub and fails.
        System.setProperty("http.proxyPort", "1");
        try {
            Intent call = new Intent().putExtra("channelId", "7").putExtra("from", fay);
            FloatCallActivity screen = Robolectric.buildActivity(FloatCallActivity.class, call).setup().get();
            // setup runs the full lifecycle; the screen must then finish by itself once the
            // profile request fails.
            TestEnv.await("the screen closed", screen::isFinishing);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** The window manager turns down every window the app adds, as a system that allows it no overlays does. */
    private static void rejectOverlayWindows() {
        Application app = RuntimeEnvironment.getApplication();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The replacement is registered on the application's base context, so the app's later
        // WINDOW_SERVICE lookups get the proxy.
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        base.setSystemService(Context.WINDOW_SERVICE, Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView"))
                        throw new WindowManager.BadTokenException("permission denied for window type " + ((WindowManager.LayoutParams) args[1]).type);
                    return method.invoke(wm, args);
                }));
    }

    /** The phone invites the TV into its call's session, as the app's own invitations do. */
    private static void sendCall(Phone phone, String name, String sessionId) {
        AvMessage call = new AvMessage();
        call.setSender(phone.id);
        call.setSenderName(name);
        call.setSessionId(sessionId);
        call.setOpenType("video");
        call.setAction("call");
        call.setVersion("2");
        call.setPlatform("android");
        call.setAppName("谈吧");
        PushData pushData = new PushData();
        pushData.setAv(call);
        // PushData puts the message under the av key, which is the shape the TV parses as a call.
        phone.send(new Gson().toJson(pushData));
    }
}
