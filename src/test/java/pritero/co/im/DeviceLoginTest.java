package pritero.co.im;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();

        TestEnv.await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        String id = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        TestEnv.await("the device's role on the server", () -> "tv".equals(server.getUser(id).get("role").getAsString()));
        TestEnv.await("the IM link", () -> ImAidlManage.getInstance().isConnect());
        assertTrue(server.isOnline(id));
    }
}
