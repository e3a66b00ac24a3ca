/*
 * Walks three phones through binding to the TV over the stub's IM relay. First, two pushes without
 * an action must each raise the parse-failure toast without stopping later messages. Then one
 * connect is cancelled, one is accepted and later disconnected, and one is bound by the overlay's
 * timeout. UserManage's bind user is checked after each step, and destroyStopped ends each overlay
 * service before the next connect.
 */
package pritero.co.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pritero.co.AndroidHost;
import pritero.co.Phone;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.server.FloatBindService;

/**
 * Job 5: a phone's IM "connect" (as its version-2 app sends it) is answered "wait" and shows
 * FloatBindService's overlay; Cancel rejects, OK or 15 s without a key binds the phone user and
 * answers "success"; the bound phone's "disconnect" unbinds. One method: the app's singletons
 * outlive a test method's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindTest {

    @Test
    public void aPhonesConnectShowsTheOverlay_cancelRejects_okOrTimeoutBinds_disconnectUnbinds() {
        StubServer server = TestEnv.server();
        String tvId = AndroidHost.logIn();
        Phone anna = new Phone(server.addUser("anna@example.com", "pw", "Anna", null), tvId);
        Phone bert = new Phone(server.addUser("bert@example.com", "pw", "Bert", null), tvId);
        Phone cleo = new Phone(server.addUser("cleo@example.com", "pw", "Cleo", null), tvId);

        // A command without an action can't be dealt: the TV says so and deals the next ones.
        anna.send("{\"tv\":{\"version\":\"2\"}}");
        TestEnv.await("the tv toast", () -> "推送解析失败".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast means the second wait cannot pass on the first toast's text.
        ShadowToast.reset();
        // An av message carrying only a sessionId also lacks an action.
        anna.send("{\"av\":{\"sessionId\":\"s1\"}}");
        TestEnv.await("the av toast", () -> "推送解析失败".equals(ShadowToast.getTextOfLatestToast()));

        anna.sendTv("connect");
        assertEquals("wait", anna.awaitTvReply());
        TestEnv.awaitOverlay(FloatBindService.class, "Anna 即将连接TV").findViewById(R.id.btn_float_canle).performClick();
        assertEquals("reject", anna.awaitTvReply());
        // After the reject, no user is bound.
        assertNull(UserManage.getInstance().getBindUser());
        AndroidHost.destroyStopped(FloatBindService.class);

        bert.sendTv("connect");
        assertEquals("wait", bert.awaitTvReply());
        TestEnv.awaitOverlay(FloatBindService.class, "Bert 即将连接TV").findViewById(R.id.btn_float_ok).performClick();
        assertEquals(bert.id, UserManage.getInstance().getBindUser().getId());
        assertEquals("success", bert.awaitTvReply());
        AndroidHost.destroyStopped(FloatBindService.class);

        bert.sendTv("disconnect");
        assertEquals("success", bert.awaitTvReply());
        // Polled rather than asserted at once, since the bind user may be cleared after the reply
        // has already arrived.
        TestEnv.await("the unbinding", () -> UserManage.getInstance().getBindUser() == null);

        cleo.sendTv("connect");
        assertEquals("wait", cleo.awaitTvReply());
        TestEnv.awaitOverlay(FloatBindService.class, "Cleo 即将连接TV");
        // 16 s of looper time passes the 15 s countdown with no key pressed, which binds the phone
        // just as OK does.
        AndroidHost.advanceClock(16000);
        assertEquals(cleo.id, UserManage.getInstance().getBindUser().getId());
        assertEquals("success", cleo.awaitTvReply());
    }
}
