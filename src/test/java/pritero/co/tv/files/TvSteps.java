package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;
import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.base.MyApplication;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.ui.activity.Main2Activity;
import pritero.co.tv.ui.widget.BarMenuView;

/**
 * Steps the file, gallery, mall and remote-command tests share: the device's login, the main
 * screen and the remote control on the TV's side; the bound phone's IM commands on the other.
 */
public final class TvSteps {

    private TvSteps() {
    }

    /** The device logs in and the IM link connects (as in DeviceLoginTest); returns the TV user's id. */
    public static String login() {
        TestEnv.server();
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        TestEnv.await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        TestEnv.await("the IM link", () -> ImAidlManage.getInstance().isConnect());
        return tvId();
    }

    /** The TV user's id (once logged in). */
    public static String tvId() {
        return UserManage.getInstance().getLocalUser().getLoginResult().getId();
    }

    /** The main screen, after the login, driven by the remote control (a TV is never in touch mode). */
    public static Main2Activity startMainScreen() {
        login();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // The side menu takes focus in onCreate, where a TV's views are out of touch mode; under
        // Robolectric views outside a window are in touch mode, so the call is made again once
        // the window is up.
        ((BarMenuView) main.findViewById(R.id.mbv_main2_menu)).initFocus();
        TestEnv.idle();
        return main;
    }

    /** DOWN from Home to the side menu's entry with that title. */
    public static void openTab(Activity main, int downs, String title) {
        for (int i = 0; i < downs; i++)
            press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(title, ((TextView) focused(main)).getText().toString());
    }

    /** The phone tells the TV that it has added files for the TV user. */
    public static void phoneSendsFilesToTv() {
        phoneSends(phoneUser("Files"), command("{\"action\":\"sendFileToTV\"}"));
    }

    /** The phone app's user of that name (registered on first use); returns its id. */
    public static String phoneUser(String name) {
        StubServer server = TestEnv.server();
        String id = server.userIdOf(name + "@phone.example");
        return id != null ? id : server.addUser(name + "@phone.example", "pw", name, null);
    }

    /** Opens the Files tab once the file dot shows, and waits for the grid to hold count files. */
    public static RecyclerView filesTab(Activity main, int count) {
        View dot = main.findViewById(R.id.iv_menu_file_point);
        TestEnv.await("the new-file dot", () -> dot.getVisibility() == View.VISIBLE);
        openTab(main, 3, "文件");
        RecyclerView grid = main.findViewById(R.id.recview_filefragment_list);
        // The grid is refreshed a second after the file table last changed.
        awaitInTime(count + " files in the grid", () -> grid.getChildCount() == count);
        return grid;
    }

    /** The view that has the focus in the activity's window. */
    public static View focused(Activity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    /**
     * A remote-control key: the activity and the focused view handle it, else a D-pad key moves
     * the focus as Android's view root does. A person presses about three keys a second.
     */
    public static void press(Activity activity, int keyCode) {
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = focused(activity);
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null)
                next.requestFocus(direction);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Like TestEnv.await, but the clock moves on meanwhile, so that the app's delayed steps run. */
    public static void awaitInTime(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A "tv" command as the phone's app writes it, read into the app's own message class. */
    public static TvMessageForIm command(String json) {
        return MyApplication.getInstance().getmGson().fromJson(json, TvMessageForIm.class);
    }

    /** The phone sends a command to the TV. */
    public static void phoneSends(String phoneId, TvMessageForIm command) {
        PushData push = new PushData();
        push.setTv(command);
        phoneSends(phoneId, push);
    }

    /** The phone sends a message (commands, syncs) to the TV over the IM relay. */
    public static void phoneSends(String phoneId, PushData push) {
        TestEnv.server().relaySend(phoneId, tvId(), null, MyApplication.getInstance().getmGson().toJson(push));
    }

    /**
     * A phone user binds the TV: its "connect" brings up the pairing overlay, which shows the
     * user's name; OK accepts. Returns the phone user's id.
     */
    public static String bindPhone(String name) {
        String phoneId = phoneUser(name);
        phoneSends(phoneId, command("{\"action\":\"connect\"}"));
        TestEnv.await("the pairing overlay", () -> AndroidHost.runStartedServices() > 0);
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        View overlay = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (view.findViewById(R.id.btn_float_ok) != null)
                overlay = view;
        assertNotNull("the pairing overlay", overlay);
        TextView message = overlay.findViewById(R.id.tv_float_msg);
        TestEnv.await("the phone user's name", () -> message.getText().toString().startsWith(name));
        overlay.findViewById(R.id.btn_float_ok).performClick();
        TestEnv.await("the bound phone", () -> UserManage.getInstance().getBindUser() != null
                && phoneId.equals(UserManage.getInstance().getBindUser().getId()));
        return phoneId;
    }

    /** The activity the app started, launched; fails when it started none. */
    public static <T extends Activity> T launched(Class<T> type) {
        TestEnv.await(type.getSimpleName() + " started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity activity = AndroidHost.launchStartedActivity();
        assertTrue(String.valueOf(activity), type.isInstance(activity));
        TestEnv.idle();
        return type.cast(activity);
    }
}
