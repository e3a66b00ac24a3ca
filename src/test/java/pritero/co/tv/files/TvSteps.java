/*
 * Shared steps for the file, gallery and mall tests, built on top of AndroidHost, Phone and
 * TestEnv. Most of them need a logged-in TV user: tvId reads it from UserManage, and phone()
 * addresses the TV by it. Commands are wrapped by tv() and sent from a Phone, and filesTab and
 * launched wait for the app to react before they return.
 */
package pritero.co.tv.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import pritero.co.AndroidHost;
import pritero.co.Phone;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.server.FloatBindService;

/**
 * Steps the file, gallery, mall and remote-command tests share beyond AndroidHost's and Phone's:
 * the Files tab, and the phone's version-1 commands (no "version", as the tests of these jobs send them).
 */
public final class TvSteps {

    private TvSteps() {
    }

    /** The TV user's id (once logged in). */
    public static String tvId() {
        return UserManage.getInstance().getLocalUser().getLoginResult().getId();
    }

    /** A "tv" command as the phone's app writes it, in the PushData JSON the phone sends. */
    public static String tv(String command) {
        // For the command {"action":"connect"} the result is {"tv":{"action":"connect"}}.
        return "{\"tv\":" + command + "}";
    }

    /** The phone tells the TV that it has added files for the TV user. */
    public static void phoneSendsFilesToTv() {
        // The sender is the phone user named Files, who is registered on the first call.
        phone("Files").send(tv("{\"action\":\"sendFileToTV\"}"));
    }

    /** The phone of the phone app's user of that name (registered on first use), talking to this TV. */
    public static Phone phone(String name) {
        StubServer server = TestEnv.server();
        // An existing user with that email is reused, so repeated calls against one server do not
        // register duplicates.
        String id = server.userIdOf(name + "@phone.example");
        return new Phone(id != null ? id : server.addUser(name + "@phone.example", "pw", name, null), tvId());
    }

    /** Opens the Files tab once the file dot shows, and waits for the grid to hold count files. */
    public static RecyclerView filesTab(Activity main, int count) {
        View dot = main.findViewById(R.id.iv_menu_file_point);
        // Waiting for the dot first makes sure the file sync has reached the app before the tab
        // opens; opening the tab clears the dot.
        TestEnv.await("the new-file dot", () -> dot.getVisibility() == View.VISIBLE);
        AndroidHost.openTab(main, "文件");
        RecyclerView grid = main.findViewById(R.id.recview_filefragment_list);
        // The grid is refreshed a second after the file table last changed.
        TestEnv.awaitWithClock(count + " files in the grid", () -> grid.getChildCount() == count);
        return grid;
    }

    /**
     * A phone user binds the TV: its "connect" brings up the pairing overlay, which shows the
     * user's name; OK accepts. Returns the phone.
     */
    public static Phone bindPhone(String name) {
        Phone phone = phone(name);
        phone.send(tv("{\"action\":\"connect\"}"));
        // Waits for the bind overlay whose text carries the name, then presses its OK button.
        TestEnv.awaitOverlay(FloatBindService.class, name + " 即将连接TV").findViewById(R.id.btn_float_ok).performClick();
        // Done only when the bound user is this phone's user, not merely any bound user.
        TestEnv.await("the bound phone", () -> UserManage.getInstance().getBindUser() != null
                && phone.id.equals(UserManage.getInstance().getBindUser().getId()));
        return phone;
    }

    /** The activity the app started, launched with the window focus as on a device; fails when it started none. */
    public static <T extends Activity> T launched(Class<T> type) {
        // Only peeks at the started activity, so the start stays queued for launchFocused to take.
        TestEnv.await(type.getSimpleName() + " started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity activity = AndroidHost.launchFocused();
        // If the activity is of another type, the failure message names the activity that was
        // found.
        assertTrue(String.valueOf(activity), type.isInstance(activity));
        // Lets the new activity finish its pending work before the caller checks it.
        TestEnv.idle();
        return type.cast(activity);
    }
}
