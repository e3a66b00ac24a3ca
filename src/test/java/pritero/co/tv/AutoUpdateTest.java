/*
 * Tests the update check at start-up against the stub's update host. offerVersion100 publishes
 * update info naming version 100 and a package URL, and start launches the app as Android would.
 * With the auto-update preference on, the package must download to the save path with exactly the
 * offered bytes. With it off, the file must still be absent after three seconds of running.
 */
package pritero.co.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.manage.PrefManage;
import pritero.co.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

    /**
     * Short known bytes, so the downloaded file can be compared as a whole.
     */
    private static final byte[] PACKAGE = "the package of version 100".getBytes(StandardCharsets.UTF_8);

    @Test
    public void withTheToggleOnTheStartDownloadsAHigherVersion() throws Exception {
        File apk = offerVersion100();
        start();
        // The clock-advancing wait lets delayed work during start-up come due.
        TestEnv.awaitWithClock("the download", apk::exists);
        assertArrayEquals(PACKAGE, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void withTheToggleOffTheStartFetchesNothing() {
        File apk = offerVersion100();
        MyApplication.getInstance().getPrefManage().setBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate, false);
        start();
        long end = System.currentTimeMillis() + 3000;
        // An absence can only be checked after a fixed time, so this waits three seconds of real
        // time while the looper clock keeps moving.
        TestEnv.awaitWithClock("three seconds of the start", () -> System.currentTimeMillis() >= end);
        assertFalse(apk.exists());
    }

    /** The update host offers version 100 for this channel; returns where its package would go. */
    private static File offerVersion100() {
        StubServer server = TestEnv.server();
        String url = "http://" + StubServer.UPDATE_HOST + "/tv/cotv_100.apk";
        server.putResource(url, PACKAGE, "application/vnd.android.package-archive");
        JsonObject info = new JsonObject();
        info.addProperty("versionCode", 100);
        // The package URL is given under the znds key, and the expected file name below carries
        // the same suffix.
        info.addProperty("znds", url);
        server.setUpdateInfo(info);
        // The path where a download of version 100 is expected: inside Tool's save directory for
        // cotv/apk.
        return new File(Tool.getSavePath("cotv/apk"), "cotv_100_znds.apk");
    }

    /** The launcher as Android starts it, the services it asked for, the main screen. */
    private static void start() {
        AndroidHost.startLauncher();
        AndroidHost.launchStartedActivity();
    }
}
