/*
 * Drives an incoming video call end to end against the stub server. The test builds a conference
 * session with the phone contact as master and the logged-in TV as a plain user, relays a call
 * invitation to the TV, and accepts it on the floating overlay. It then checks three things: the
 * call screen opened on that same session, the server's session extend marks the call answered,
 * and the call menu's mic and camera toggles work once MENU brings the menu back.
 */
package pritero.co.tv.call;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.server.FloatAvCallService;
import pritero.co.tv.ui.activity.AVCallGroupActivity;

/** An incoming call (job 7) taken on the call screen (job 12). */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void anAcceptedIncomingCall_opensTheScreenOnThatSession_andMicAndCameraToggle() {
        StubServer server = TestEnv.server();
        String tvId = AndroidHost.logIn();

        String phoneId = server.addContact("Carol", "13911110003");
        server.setFare(phoneId, 10000);
        String sessionId = server.createSession(phoneId, "Carol", "group", "{\"type\":\"conference\",\"close\":false}");
        server.addSessionMember(sessionId, phoneId, "master;speaker");
        server.addSessionMember(sessionId, tvId, "user");
        // The relayed payload is the av call message. Its sessionId must match the session made
        // above, because the opened screen's intent is checked against it later.
        server.relaySend(phoneId, tvId, null, "{\"av\":{\"action\":\"call\",\"sender\":\"" + phoneId
                + "\",\"senderName\":\"Carol\",\"sessionId\":\"" + sessionId + "\",\"openType\":\"video\",\"version\":\"2\"}}");

        TestEnv.awaitOverlay(FloatAvCallService.class, "Carol 邀请你加入通话").findViewById(R.id.btn_float_ok).performClick();
        AVCallGroupActivity screen = CallScreen.awaitStarted().get();
        assertEquals(sessionId, screen.getIntent().getStringExtra("sessionId"));
        TestEnv.awaitWithClock("the own tile", () -> CallScreen.tiles(screen).size() == 1);
        TestEnv.await("the call marked as answered", () -> server.getSession(sessionId).get("extend").getAsString().contains("\"listen\":true"));

        // After 11000 ms of test clock the menu is expected to be hidden, so MENU is what brings
        // it back for the toggles below.
        AndroidHost.advanceClock(11000);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rlay_avcall_menu).getVisibility());
        AndroidHost.dispatchKey(screen.getWindow().getDecorView(), KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlay_avcall_menu).getVisibility());
        TextView mic = screen.findViewById(R.id.tv_avcall_menu_mic_text);
        TextView status = screen.findViewById(R.id.tv_avcall_status);
        // The mic label starts by offering to turn the mic on, so the mic begins off. Two clicks
        // bring it back to that state, and the status line then reports the TV mic off and the
        // speaker on.
        assertEquals("打开麦克风", mic.getText().toString());
        CallScreen.click(screen, R.id.llay_avcall_menu_mic);
        assertEquals("关闭麦克风", mic.getText().toString());
        CallScreen.click(screen, R.id.llay_avcall_menu_mic);
        assertEquals("打开麦克风", mic.getText().toString());
        assertEquals("电视麦克风已关闭,电视扬声器已开启", status.getText().toString());

        TextView camera = screen.findViewById(R.id.tv_avcall_menu_camera_text);
        View ownHead = screen.findViewById(R.id.rlay_avcall_main).findViewById(R.id.iv_avcall_item_head);
        // The own avatar stays GONE while the camera is on and shows while it is off, so it flips
        // with each camera click.
        assertEquals(View.GONE, ownHead.getVisibility());
        CallScreen.click(screen, R.id.llay_avcall_menu_camera);
        assertEquals("打开摄像头", camera.getText().toString());
        assertEquals(View.VISIBLE, ownHead.getVisibility());
        CallScreen.click(screen, R.id.llay_avcall_menu_camera);
        assertEquals("关闭摄像头", camera.getText().toString());
        assertEquals(View.GONE, ownHead.getVisibility());
    }
}
