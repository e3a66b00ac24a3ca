package pritero.co.tv.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.server.FloatAvCallService;
import pritero.co.tv.ui.activity.AVCallGroupActivity;

/** An incoming call (job 7) taken on the call screen (job 12). */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void anAcceptedIncomingCall_opensTheScreenOnThatSession_andMicAndCameraToggle() {
        StubServer server = TestEnv.server();
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        TestEnv.await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        TestEnv.await("the IM link", () -> ImAidlManage.getInstance().isConnect());
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();

        String phoneId = server.addContact("Carol", "13911110003");
        server.setFare(phoneId, 10000);
        String sessionId = server.createSession(phoneId, "Carol", "group", "{\"type\":\"conference\",\"close\":false}");
        server.addSessionMember(sessionId, phoneId, "master;speaker");
        server.addSessionMember(sessionId, tvId, "user");
        server.relaySend(phoneId, tvId, null, "{\"av\":{\"action\":\"call\",\"sender\":\"" + phoneId
                + "\",\"senderName\":\"Carol\",\"sessionId\":\"" + sessionId + "\",\"openType\":\"video\",\"version\":\"2\"}}");

        TestEnv.await("the incoming call overlay", () -> {
            AndroidHost.runStartedServices();
            return AndroidHost.service(FloatAvCallService.class) != null;
        });
        overlay().findViewById(R.id.btn_float_ok).performClick();
        AVCallGroupActivity screen = awaitCallScreen();
        assertEquals(sessionId, screen.getIntent().getStringExtra("sessionId"));
        TestEnv.await("the own tile", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return tiles(screen).size() == 1;
        });
        TestEnv.await("the call marked as answered", () -> server.getSession(sessionId).get("extend").getAsString().contains("\"listen\":true"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rlay_avcall_menu).getVisibility());
        press(screen, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlay_avcall_menu).getVisibility());
        TextView mic = screen.findViewById(R.id.tv_avcall_menu_mic_text);
        TextView status = screen.findViewById(R.id.tv_avcall_status);
        assertEquals("打开麦克风", mic.getText().toString());
        click(screen, R.id.llay_avcall_menu_mic);
        assertEquals("关闭麦克风", mic.getText().toString());
        click(screen, R.id.llay_avcall_menu_mic);
        assertEquals("打开麦克风", mic.getText().toString());
        assertEquals("电视麦克风已关闭,电视扬声器已开启", status.getText().toString());

        TextView camera = screen.findViewById(R.id.tv_avcall_menu_camera_text);
        View ownHead = screen.findViewById(R.id.rlay_avcall_main).findViewById(R.id.iv_avcall_item_head);
        assertEquals(View.GONE, ownHead.getVisibility());
        click(screen, R.id.llay_avcall_menu_camera);
        assertEquals("打开摄像头", camera.getText().toString());
        assertEquals(View.VISIBLE, ownHead.getVisibility());
        click(screen, R.id.llay_avcall_menu_camera);
        assertEquals("关闭摄像头", camera.getText().toString());
        assertEquals(View.GONE, ownHead.getVisibility());
    }

    /** The incoming call overlay FloatAvCallService put on the screen. */
    private static View overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().get(wm.getViews().size() - 1);
    }

    private static AVCallGroupActivity awaitCallScreen() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        TestEnv.await("the call screen started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AVCallGroupActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AVCallGroupActivity.class, intent).setup().get();
    }

    /** The names the screen's video tiles show. */
    private static List<String> tiles(Activity screen) {
        List<String> names = new ArrayList<>();
        collectTiles(screen.findViewById(R.id.rlay_avcall_main), names);
        return names;
    }

    private static void collectTiles(View v, List<String> names) {
        if (v.getId() == R.id.tv_avcall_item_name) {
            names.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTiles(((ViewGroup) v).getChildAt(i), names);
            }
        }
    }

    /** OK on a menu item of the screen. */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        TestEnv.idle();
    }

    private static void press(Activity screen, int key) {
        screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        TestEnv.idle();
    }
}
