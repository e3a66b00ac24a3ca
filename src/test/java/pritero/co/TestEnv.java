/*
 * Shared setup for the Robolectric tests. It starts one StubServer lazily and makes every test in
 * the JVM reach it through the HTTP proxy system properties. It also provides polling waits that
 * drive the main looper until a condition holds. server() must run before the app sends a request,
 * because the proxy properties are set only then. All the await variants share one loop: each
 * round either idles the looper or advances its clock through AndroidHost, then sleeps briefly in
 * real time. awaitOverlay waits twice, first until the service exists and then until one of its
 * windows shows the text.
 */
package pritero.co;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.function.BooleanSupplier;

import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;

/**
 * The stub server that tests share (started once a JVM, the app pointed at it by the proxy
 * setting, as the README's run does), and the waits that run the main looper, where Volley delivers.
 */
public final class TestEnv {

    /**
     * Created at most once per JVM under the class lock and then reused. Users, sessions and
     * tokens added by one test therefore stay on the server for later tests.
     */
    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                // Port 0 lets the server bind any free port; the port actually chosen is read back
                // through getPort below.
                server = new StubServer().start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only after start, so the real port is known. From then on, HTTP clients that
            // honour these properties send their requests through the stub.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        return server;
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds; fails after thirty seconds (CI has two cores). */
    public static void await(String what, BooleanSupplier done) {
        await(what, done, TestEnv::idle);
    }

    /** As await, but each round the looper's clock moves on a tenth of a second, so that delays come due. */
    public static void awaitWithClock(String what, BooleanSupplier done) {
        await(what, done, () -> AndroidHost.advanceClock(100));
    }

    private static void await(String what, BooleanSupplier done, Runnable round) {
        // The deadline uses wall-clock time, not the looper's clock, so awaitWithClock advancing
        // 100 ms per round does not make it expire sooner.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // The condition is checked before any round runs, so a condition that already holds
            // returns at once without idling.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            round.run();
            try {
                // The real sleep gives background threads, such as network responses, time to post
                // to the main looper before the next round runs it.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the services the app starts until one of that class runs with its overlay showing the text; returns the overlay. */
    public static View awaitOverlay(Class<? extends Service> service, String text) {
        await("the overlay", () -> {
            AndroidHost.runStartedServices();
            return AndroidHost.service(service) != null;
        });
        // A one-element array because the lambda can capture only effectively final locals; it
        // carries the matching window out of the wait.
        View[] shown = new View[1];
        await("the overlay to show " + text, () -> {
            WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
            // Scans every view the shadow window manager holds; if several windows match, the last
            // one in the list is kept.
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                TextView message = window.findViewById(R.id.tv_float_msg);
                // findViewById returns null for windows without the message view, which are
                // skipped. contentEquals compares the CharSequence from getText with the expected
                // String.
                if (message != null && text.contentEquals(message.getText()))
                    shown[0] = window;
            }
            return shown[0] != null;
        });
        return shown[0];
    }
}
