package pritero.co;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import pritero.co.im.aidl.ImAIDLService;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.aidl.UiAIDLService;

/**
 * Plays Android's part under Robolectric: runs the services the app starts, answers its binds
 * with the bound service's binder, and launches the activities it starts.
 */
public final class AndroidHost {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;

    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /** Creates the bound services and binds the UI to the IM side, as the application asked. */
    public static void bindServices() {
        for (Class<? extends Service> cls : java.util.List.of(ImAIDLService.class, UiAIDLService.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            Service service = controller(cls, intent).get();
            app().setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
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
        while ((intent = app().getNextStartedService()) != null) {
            try {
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
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Stops a running service, as stopSelf() would have Android do. */
    public static void destroy(Class<? extends Service> cls) {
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
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
