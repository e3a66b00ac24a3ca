/*
 * Runs as a single Robolectric test whose loop keeps playing Android's part for a set wall-clock
 * period. Each pass runs the requested service starts, launches any newly started activity and
 * keeps it as the current screen, then moves the main looper 100 ms and sleeps 20 ms of real time.
 * At the end it lists the texts of the current screen's view tree and draws its decor view into a
 * PNG.
 */
package pritero.co;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import pritero.co.tv.ui.activity.SplashActivity;

/**
 * Starts the program under Robolectric, as the README's start command: the stub server, the
 * launcher activity as Android launches it, the services it starts and binds; after a bounded
 * time it prints the texts on the screen and saves a picture of it as target/screen.png.
 * Run with: mvn -B test -Dtest=ProgramHost (or -Dhost.seconds=N to wait longer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramHost {

    @Test
    public void run() throws IOException {
        System.out.println("stub server on port " + TestEnv.server().getPort());
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AndroidHost.bindServices();
        // host.seconds defaults to 15 and counts real time, not the looper's clock, which moves
        // 100 ms on each pass however long the pass takes.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 15);
        while (System.currentTimeMillis() < end) {
            AndroidHost.runStartedServices();
            Activity next = AndroidHost.launchStartedActivity();
            // Only a newly launched activity replaces screen, so the last one started is the one
            // printed and drawn.
            if (next != null)
                screen = next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives work on other threads, which the looper's clock does not drive,
            // time to run between passes.
            sleep();
        }
        System.out.println("screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root, "  ");
        // With the w960dp-h540dp xhdpi qualifiers the decor view, and so the picture, is 1920x1080
        // px; native graphics mode makes draw fill in real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, so the file lands in target under the
        // directory the build runs from.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped along with all its children; the indent is
        // passed on unchanged, so the output is a flat list in tree order.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i), indent);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) {
        // The exit code is 0 when the test passed and 1 otherwise, so the host can also be started
        // from a main method.
        System.exit(JUnitCore.runClasses(ProgramHost.class).wasSuccessful() ? 0 : 1);
    }
}
