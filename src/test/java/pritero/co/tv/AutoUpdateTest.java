package pritero.co.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.manage.PrefManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.ui.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AutoUpdateTest {

    private static final byte[] PACKAGE = "the package of version 100".getBytes(StandardCharsets.UTF_8);

    @Test
    public void withTheToggleOnTheStartDownloadsAHigherVersion() throws Exception {
        File apk = offerVersion100();
        start();
        await("the download", apk::exists);
        assertArrayEquals(PACKAGE, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void withTheToggleOffTheStartFetchesNothing() {
        File apk = offerVersion100();
        MyApplication.getInstance().getPrefManage().setBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate, false);
        start();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end)
            run(100);
        assertFalse(apk.exists());
    }

    /** The update host offers version 100 for this channel; returns where its package would go. */
    private static File offerVersion100() {
        StubServer server = TestEnv.server();
        String url = "http://" + StubServer.UPDATE_HOST + "/tv/cotv_100.apk";
        server.putResource(url, PACKAGE, "application/vnd.android.package-archive");
        JsonObject info = new JsonObject();
        info.addProperty("versionCode", 100);
        info.addProperty("znds", url);
        server.setUpdateInfo(info);
        return new File(Tool.getSavePath("cotv/apk"), "cotv_100_znds.apk");
    }

    /** The launcher as Android starts it, the services it asked for, the main screen. */
    private static void start() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        AndroidHost.launchStartedActivity();
    }

    /** Runs the main looper, its clock going on, until done holds; fails after thirty seconds (CI has two cores). */
    private static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            run(100);
        }
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
