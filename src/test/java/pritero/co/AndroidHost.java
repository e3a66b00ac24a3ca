/*
 * Keeps, in static state shared by all tests, one ServiceController per service class for the
 * current Robolectric application and the controllers of the activities it launched. Services are
 * created when first bound or started, activities are set up from the queue of started intents,
 * and keys go either through the window's input path (press) or straight to a view (dispatchKey).
 * The start helpers chain these steps in a fixed order: the stub server first, then the launcher
 * or the services, then the waits on login, IM link or TV number.
 */
package pritero.co;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pritero.co.base.base.MyApplication;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.im.aidl.ImAIDLService;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.aidl.UiAIDLService;
import pritero.co.tv.ui.activity.Main2Activity;
import pritero.co.tv.ui.activity.SplashActivity;
import pritero.co.tv.ui.widget.NoScrollViewPager;

/**
 * Plays Android's part under Robolectric: runs the services the app starts, answers its binds
 * with the bound service's binder, launches the activities it starts, gives them the keys of the
 * remote and moves the main looper's clock on.
 */
public final class AndroidHost {

    /**
     * Valid only for servicesApp; forgetOtherApplications empties it whenever Robolectric hands
     * out a new application.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Not tied to an application; only destroyLaunchedActivities empties it.
     */
    private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    private static Application servicesApp;

    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /** Creates the bound services and binds the UI to the IM side, as the application asked. */
    public static void bindServices() {
        // The binder each service returns from onBind is registered for its intent, so a later
        // bindService with that intent connects to this very instance.
        for (Class<? extends Service> cls : java.util.List.of(ImAIDLService.class, UiAIDLService.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            Service service = controller(cls, intent).get();
            app().setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        // The bind attempt follows the registrations above, so both binders are in place when the
        // manager binds.
        ImAidlManage.getInstance().attemptToBindService();
        TestEnv.idle();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent) {
        forgetOtherApplications();
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        return controller;
    }

    /** Services of an earlier test's application are gone with it. */
    private static void forgetOtherApplications() {
        if (servicesApp != RuntimeEnvironment.getApplication()) {
            services.clear();
            servicesApp = RuntimeEnvironment.getApplication();
        }
    }

    /** Runs every service start the app asked for since the last call; returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() {
        int n = 0;
        Intent intent;
        // Drains every requested start. Start ids count from 1 within each call: three queued
        // starts run with ids 1, 2 and 3, and the next call begins at 1 again.
        while ((intent = app().getNextStartedService()) != null) {
            try {
                // The class comes from the intent's component, so only explicit intents can be run
                // here; an unknown class name ends the test with IllegalStateException.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                controller(cls, intent).withIntent(intent).startCommand(0, ++n);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return n;
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        forgetOtherApplications();
        ServiceController<? extends Service> controller = services.get(cls);
        // Returns null when the class was never created or was destroyed in this test, or when a
        // new application has dropped the old controllers.
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Stops a running service, as stopSelf() would have Android do. */
    public static void destroy(Class<? extends Service> cls) {
        // With the controller removed, the next bind or start of that class creates a fresh
        // instance.
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null)
            controller.destroy();
    }

    /** Launches the activity the app started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity launchStartedActivity() {
        Intent intent = app().getNextStartedActivity();
        if (intent == null)
            return null;
        try {
            // setup() creates, starts, resumes and shows the activity before it is returned; its
            // controller is kept for destroyLaunchedActivities.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            launched.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the activities launched here, as Android does when a test's session ends. */
    public static void destroyLaunchedActivities() {
        // Each activity is paused, stopped and destroyed in lifecycle order; clearing the list
        // keeps a second call from destroying them again.
        for (ActivityController<? extends Activity> controller : launched)
            controller.pause().stop().destroy();
        launched.clear();
    }

    /** Launches the activity the app started last, its window taking the focus as on a device. */
    public static Activity launchFocused() {
        // Expects the app to have started an activity since the last launch; the window's focus
        // change is then delivered through the shadow of its ViewRootImpl, as the window manager
        // would deliver it.
        Activity activity = launchStartedActivity();
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        return activity;
    }

    /** The stub server up, starts the launcher as on a TV (no touch mode), then the services it binds and starts. */
    public static Activity startLauncher() {
        TestEnv.server();
        // Touch mode is turned off before the activity is built, so its views can take focus from
        // the start, as with a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The splash is built directly rather than taken from the queue of started activities, as
        // Android launches the app's entry activity itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        bindServices();
        runStartedServices();
        return splash;
    }

    /** The launcher started on a TV, then the main screen it opens, focused, once the device has logged in. */
    public static Activity startMainScreen() {
        startLauncher();
        Activity main = launchFocused();
        // The main screen is launched before the wait, so it is already showing while the login
        // finishes.
        TestEnv.awaitWithClock("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        return main;
    }

    /** The stub server up, runs the services the app binds and starts until the device is logged in and linked; its id. */
    public static String logIn() {
        TestEnv.server();
        bindServices();
        // Unlike startLauncher, no activity is built, so only the services drive the login; the IM
        // link has to be up as well before the id is read.
        runStartedServices();
        TestEnv.await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        TestEnv.await("the IM link", () -> ImAidlManage.getInstance().isConnect());
        return UserManage.getInstance().getLocalUser().getLoginResult().getId();
    }

    /** The device logged in, the main screen opened straight (no launcher, no window focus) once it has its TV number. */
    public static Main2Activity mainScreenWithTvNumber() {
        logIn();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        TestEnv.await("the TV number", () -> !MyApplication.getInstance().getPrefManage()
                .getStringValueByKey(PrefManage.StringKey.tvNumber).isEmpty());
        return main;
    }

    /** Gives the side menu's item the focus, which switches the page; returns the view of the tab's fragment. */
    public static View chooseTab(Main2Activity main, int menuItem, Class<? extends Fragment> tab) {
        // Focus has to land on the menu item or the test fails here; idle then runs the pending
        // work of the page switch before the fragments are searched, and the first fragment of
        // that class wins.
        assertTrue(main.findViewById(menuItem).requestFocus());
        TestEnv.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f))
                return f.getView();
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** Presses DOWN in the side menu until the page of that title shows. */
    public static void openTab(Activity main, String title) {
        NoScrollViewPager pager = main.findViewById(R.id.vp_main2_menu);
        // At most 8 presses, and none when the page already shows; each press also moves the clock
        // 300 ms, so the pager has settled before its title is read again.
        for (int i = 0; i < 8 && !title.equals(pager.getAdapter().getPageTitle(pager.getCurrentItem())); i++)
            press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(title, pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    /** Presses UP or DOWN until the view has the focus. */
    public static void moveFocusTo(Activity activity, View view) {
        int[] target = new int[2];
        int[] at = new int[2];
        // Only vertical moves are tried: a target lower on screen than the focused view gets DOWN,
        // otherwise UP, so a target at y 400 with focus at y 200 gets DOWN. After 12 presses
        // without focus the assertion fails.
        for (int i = 0; i < 12 && !view.isFocused(); i++) {
            view.getLocationOnScreen(target);
            activity.getWindow().getDecorView().findFocus().getLocationOnScreen(at);
            press(activity, target[1] > at[1] ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        assertTrue(view.isFocused());
    }

    /** A key of the remote pressed and released through the window's input path, then 0.3 s. */
    public static void press(Activity activity, int keyCode) {
        // Down and up share one timestamp, so the pair reads as a short press; going through
        // ViewRootImpl lets unhandled arrow keys move the focus, as on a device.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, action, keyCode, 0));
        advanceClock(300);
    }

    /** A key down and up handed straight to a window's view (not through the input path), then what is due. */
    public static void dispatchKey(View window, int keyCode) {
        // These events carry no timestamps and skip the ViewRootImpl stages, so an arrow key sent
        // here does not move the focus by itself.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestEnv.idle();
    }

    /** Runs the main looper while its clock moves on that many milliseconds. */
    public static void advanceClock(long millis) {
        // Tasks due within that span run in time order as the looper's clock advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Checks that the service stopped itself, then destroys it as Android does. */
    public static void destroyStopped(Class<? extends Service> cls) {
        // service(cls) must be non-null here, so the service has to be running in this test;
        // destroy then drops its controller.
        assertTrue(shadowOf(service(cls)).isStoppedBySelf());
        destroy(cls);
    }
}
