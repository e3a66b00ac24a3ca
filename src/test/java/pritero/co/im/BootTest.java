/*
 * Checks that a BOOT_COMPLETED broadcast leads to LocalLoginService being started. The queue of
 * started services is drained first, so that only what the broadcast causes is examined. idle then
 * runs the receiver, which is delivered on the main looper.
 */
package pritero.co.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import pritero.co.TestEnv;
import pritero.co.im.service.LocalLoginService;

/**
 * Job 17: at boot, WakeReceiver (declared in the manifest for BOOT_COMPLETED) starts the login
 * service of a device that is not logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedStartsTheLoginService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication android = shadowOf(app);
        // Each getNextStartedService call removes one intent; the empty loop discards everything
        // the application started while being created.
        while (android.getNextStartedService() != null) {
            // what the application itself started
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the receiver runs only once the looper
        // is idled.
        TestEnv.idle();

        Intent started = android.getNextStartedService();
        assertNotNull("no service started at boot", started);
        // Only the first service started after the broadcast is checked.
        assertEquals(LocalLoginService.class.getName(), started.getComponent().getClassName());
    }
}
