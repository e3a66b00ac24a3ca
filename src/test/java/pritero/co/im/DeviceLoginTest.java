/*
 * Follows a fresh install from binding the app's services to a logged-in device with a live IM
 * link. It then checks that unbinding and binding again reconnects. Each wait polls state that the
 * app sets asynchronously: the local user, the account's role on the stub, and ImAidlManage's
 * connection flag.
 */
package pritero.co.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.aidl.ImAidlManage;

@RunWith(RobolectricTestRunner.class)
public class DeviceLoginTest {

    @Test
    public void aFreshInstallRegistersAndLogsInTheDevice_andTheImLinkConnects() {
        StubServer server = TestEnv.server();
        // The services are bound and run first, because the device login is driven from inside
        // them.
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();

        TestEnv.await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        String id = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        // Role tv on the stub shows the account was set up on the server side, not only logged in
        // locally.
        TestEnv.await("the device's role on the server", () -> "tv".equals(server.getUser(id).get("role").getAsString()));
        TestEnv.await("the IM link", () -> ImAidlManage.getInstance().isConnect());
        assertTrue(server.isOnline(id));

        // The UI unbinds from the IM side; binding again binds anew and links again.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ImAidlManage.getInstance().attemptUnbindService();
        // The count is taken after unbinding, so exactly one more connection proves a fresh bind
        // was made.
        int bound = app.getBoundServiceConnections().size();
        ImAidlManage.getInstance().attemptToBindService();
        assertEquals(bound + 1, app.getBoundServiceConnections().size());
        TestEnv.await("the IM link again", () -> ImAidlManage.getInstance().isConnect());
    }
}
