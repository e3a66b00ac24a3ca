/*
 * Robolectric tests that drive the TV app through the commands a phone sends over IM. Most tests
 * log in, bind a phone, send one JSON command and then check the views of the screen that command
 * launched. Closing commands are checked by waiting for the screen to finish, since the first send
 * has already put a screen up. Media info registered on ShadowMediaPlayer and the launched
 * activities both outlive a test method unless cleared, so the @After hook destroys the screens.
 * The @Config qualifiers fix a landscape 960x540 dp xhdpi screen, which the pager geometry in
 * shownPage depends on.
 */
package pritero.co.tv.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import pritero.co.AndroidHost;
import pritero.co.Phone;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.browser.ui.StrongWebViewActivity;
import pritero.co.tv.R;
import pritero.co.tv.files.TvSteps;
import pritero.co.tv.manage.UiDealTvMsgManage;
import pritero.co.tv.ui.activity.GalleryActivity;
import pritero.co.tv.ui.activity.SlideImageActivity;
import pritero.co.tv.ui.activity.VideoActivity;

/**
 * Remote commands (job 6): what the bound phone sends over IM opens and closes the TV's screens;
 * another phone's commands do nothing. Every method logs in afresh, which forgets the bound phone,
 * so each binds its phone again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class RemoteCommandsTest {

    /**
     * The same host that the IMClient relay posts to, so every url a command carries points at
     * that one host.
     */
    private static final String HOST = "http://im.cloudhost.example/";

    /** A web screen left registered would take the next test's pages. */
    @After
    public void destroyScreens() {
        // JUnit runs this after every test, including failed ones, so a broken test still leaves
        // no screen behind.
        AndroidHost.destroyLaunchedActivities();
    }

    @Test
    public void playVideoOpensThePlayerOnTheUrl_andClosePlayVideoClosesIt() {
        AndroidHost.logIn();
        Phone phone = TvSteps.bindPhone("Anna");
        // Robolectric's ShadowMediaPlayer plays only data sources that have media info registered,
        // keyed on the exact Uri, so the command's url must match this one character for
        // character. MediaInfo(65000, 0) is a 65000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(HOST + "talk.mp4")),
                new ShadowMediaPlayer.MediaInfo(65000, 0));

        // The command sends the same url that was registered above, so the player finds media info
        // for it.
        phone.send(TvSteps.tv("{\"action\":\"playVideo\",\"url\":\"" + HOST + "talk.mp4\"}"));
        VideoActivity player = TvSteps.launched(VideoActivity.class);
        // Only that url's media is known to the player: its length shows once it plays.
        TextView length = player.findViewById(R.id.tv_video_dur);
        // 65000 ms is 1 minute 5 seconds, which is shown as 01:05 once playback has begun and the
        // duration is known.
        TestEnv.await("the video playing", () -> "01:05".equals(length.getText().toString()));

        phone.send(TvSteps.tv("{\"action\":\"closePlayVideo\"}"));
        // isFinishing turns true as soon as finish() is called, so this passes before the activity
        // is destroyed.
        TestEnv.await("the player closed", player::isFinishing);
    }

    @Test
    public void openWebViewOpensTheWebScreenOnTheUrl_andCloseWebViewClosesIt() {
        AndroidHost.logIn();
        Phone phone = TvSteps.bindPhone("Anna");

        phone.send(TvSteps.tv("{\"action\":\"openWebView\",\"url\":\"" + HOST + "agenda.html\"}"));
        StrongWebViewActivity web = TvSteps.launched(StrongWebViewActivity.class);
        // getLastLoadedUrl gives the last url passed to loadUrl on this WebView, so the page must
        // have been loaded with exactly the command's url.
        assertEquals(HOST + "agenda.html", shadowOf((WebView) web.findViewById(R.id.webview_strong)).getLastLoadedUrl());

        phone.send(TvSteps.tv("{\"action\":\"closeWebView\"}"));
        TestEnv.await("the web screen closed", web::isFinishing);
    }

    @Test
    public void aWhiteboardMessageFromAMemberReachesTheOpenWhiteboardPage() {
        AndroidHost.logIn();
        Phone phone = TvSteps.bindPhone("Anna");
        // openWhiteboard opens the same StrongWebViewActivity that openWebView does, and its
        // WebView's shadow is kept to read the scripts run on it later.
        phone.send(TvSteps.tv("{\"action\":\"openWhiteboard\",\"url\":\"" + HOST + "board.html\"}"));
        ShadowWebView page = shadowOf((WebView) TvSteps.launched(StrongWebViewActivity.class).findViewById(R.id.webview_strong));

        String stroke = "{\"type\":\"line\",\"points\":[[1,2],[30,40]]}";
        // The stroke goes out bare, not wrapped by TvSteps.tv, so it is not a TV command; the test
        // expects it to be handed to the open page instead.
        phone.send(stroke);
        // String.valueOf turns a null into "null" while no script has run yet, so the wait keeps
        // polling instead of failing. JSONObject.quote makes the stroke a quoted string literal,
        // and the script calls dealWithWbMsg only if the page defines it.
        TestEnv.await("the stroke handed to the page", () -> String.valueOf(page.getLastEvaluatedJavascript())
                .equals("if(window.dealWithWbMsg){dealWithWbMsg(" + JSONObject.quote(stroke) + ");}"));
    }

    @Test
    public void groupImageSlideShowShowsThePhonesImagesFromTheGivenPosition() {
        AndroidHost.logIn();
        Phone phone = TvSteps.bindPhone("Anna");

        // Step and position are sent as strings. Position "1" is zero-based, so of the three
        // pictures b.png is the one expected in view.
        phone.send(TvSteps.tv("{\"action\":\"groupImageSlideShow\",\"step\":\"5\",\"position\":\"1\",\"items\":[\""
                + HOST + "a.png\",\"" + HOST + "b.png\",\"" + HOST + "c.png\"]}"));
        SlideImageActivity slides = TvSteps.launched(SlideImageActivity.class);
        ViewPager pager = slides.findViewById(R.id.vpager_slide_image);
        assertEquals(1, pager.getCurrentItem());
        // The pager can keep pages beside the current one as children, so the test picks the one
        // whose left edge is at the scroll offset rather than the first child.
        assertEquals(HOST + "b.png", shownPage(pager).getTag(R.id.image_tag));
    }

    @Test
    public void aSlideShowOfNoImagesClearsTheOneImageShownBefore() {
        AndroidHost.logIn();
        Phone phone = TvSteps.bindPhone("Anna");
        // A show of a single picture with no position; the adapter count of 1 proves the show took
        // it.
        phone.send(TvSteps.tv("{\"action\":\"groupImageSlideShow\",\"items\":[\"" + HOST + "a.png\"]}"));
        SlideImageActivity slides = TvSteps.launched(SlideImageActivity.class);
        ViewPager pager = slides.findViewById(R.id.vpager_slide_image);
        assertEquals(1, pager.getAdapter().getCount());

        // An empty items array is the show that should clear the earlier picture.
        phone.send(TvSteps.tv("{\"action\":\"groupImageSlideShow\",\"items\":[]}"));
        // Robolectric does not deliver an intent to a running singleTask activity, so the test
        // waits for the started intent, takes it and hands it to the open screen itself.
        TestEnv.await("the next show", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(slides, next);  // singleTask
        // The pager found before the second command is checked again, so the count of 0 shows the
        // same screen was reused and emptied rather than a new one opened.
        assertEquals(0, pager.getAdapter().getCount());
    }

    @Test
    public void showGalleryOpensTheGalleryAtTheGivenPosition() {
        AndroidHost.logIn();
        Phone phone = TvSteps.bindPhone("Anna");

        // Position "1" over a list of two images selects the second, b.png, which the view is
        // expected to carry in its image tag.
        phone.send(TvSteps.tv("{\"action\":\"showgallery\",\"position\":\"1\",\"list\":[{\"type\":\"image\",\"url\":\""
                + HOST + "a.png\"},{\"type\":\"image\",\"url\":\"" + HOST + "b.png\"}]}"));
        GalleryActivity gallery = TvSteps.launched(GalleryActivity.class);
        assertEquals(HOST + "b.png", gallery.findViewById(R.id.iv_gallery_show).getTag(R.id.image_tag));
    }

    @Test
    public void arrowsOnAGalleryGivenNoPositionMoveNothing() {
        AndroidHost.logIn();
        Phone phone = TvSteps.bindPhone("Anna");

        // The list holds one image and no position field.
        phone.send(TvSteps.tv("{\"action\":\"showgallery\",\"list\":[{\"type\":\"image\",\"url\":\"" + HOST + "a.png\"}]}"));
        GalleryActivity gallery = TvSteps.launched(GalleryActivity.class);
        AndroidHost.press(gallery, KeyEvent.KEYCODE_DPAD_LEFT);
        AndroidHost.press(gallery, KeyEvent.KEYCODE_DPAD_RIGHT);
        // A null tag means neither arrow loaded any picture into the view.
        assertNull(gallery.findViewById(R.id.iv_gallery_show).getTag(R.id.image_tag));
    }

    @Test
    public void arrowsStillSeekInAVideoThatCameWithinASecondOfASeek() {
        // This test needs no login or phone: it builds the player directly from an intent whose
        // "url" extra matches the registered media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(HOST + "talk.mp4")),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        Intent video = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("url", HOST + "talk.mp4");
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, video).setup();
        View bar = player.get().findViewById(R.id.rlay_video_bar);
        View window = player.get().getWindow().getDecorView();

        // The first right arrow is a seek.
        AndroidHost.dispatchKey(window, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The same video arrives again right after the seek, the case named in the test.
        player.newIntent(video);
        // After 6000 ms with no key pressed, the control bar is expected to have hidden, so the
        // next check starts from an invisible bar.
        AndroidHost.advanceClock(6000);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // A seek shows the bar.
        AndroidHost.dispatchKey(window, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The bar showing again proves the arrow still seeks after the repeated intent.
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Takes the activity built by the controller through the rest of its lifecycle.
        player.pause().stop().destroy();
    }

    @Test
    public void commandsFromAPhoneThatIsNotBoundAreIgnored() {
        AndroidHost.logIn();
        Phone bound = TvSteps.bindPhone("Anna");
        // Ben is created but never bound, so all four of his commands should be dropped.
        Phone other = TvSteps.phone("Ben");

        other.send(TvSteps.tv("{\"action\":\"playVideo\",\"url\":\"" + HOST + "talk.mp4\"}"));
        other.send(TvSteps.tv("{\"action\":\"openWebView\",\"url\":\"" + HOST + "agenda.html\"}"));
        other.send(TvSteps.tv("{\"action\":\"groupImageSlideShow\",\"items\":[\"" + HOST + "a.png\"]}"));
        other.send(TvSteps.tv("{\"action\":\"showgallery\",\"position\":\"0\",\"list\":[{\"type\":\"image\",\"url\":\""
                + HOST + "a.png\"}]}"));
        // Commands are dealt with in the order they came: once the bound phone's picture shows,
        // the others have been dealt with.
        bound.send(TvSteps.tv("{\"action\":\"playImage\",\"url\":\"" + HOST + "a.png\"}"));
        // playImage opens VideoActivity as well, but with its image view showing.
        VideoActivity picture = TvSteps.launched(VideoActivity.class);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.iv_video_img).getVisibility());
        // No other started activity is waiting, so none of Ben's four commands opened a screen.
        assertNull(AndroidHost.launchStartedActivity());
    }

    /** A bind command that comes while no device user is logged in (as once the login service stops). */
    @Test
    public void relateTvWithNoDeviceUserLoggedIn_isDropped() {
        // init is called without logIn, so no device user is logged in when the bind command
        // arrives.
        UserManage.getInstance().init();
        // The bind command comes from the sender id "1" with no other fields.
        UiDealTvMsgManage.getInstance().UiWithTvMsg("1", "{\"action\":\"RelateTV\"}");
        // A null bind user means the command was dropped instead of binding sender "1".
        assertNull(UserManage.getInstance().getBindUser());
    }

    /** The page in the pager's view (pages are tagged with the picture they load). */
    private static View shownPage(ViewPager pager) {
        // With the pager laid out, page i sits at i times the pager width, and the page in view is
        // the one whose left edge equals getScrollX. For example, at position 1 on a 960 dp wide
        // pager that is the child at 960 dp.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX())
                return child;
        }
        // Reached when no child lines up with the scroll offset, for example before the pager has
        // been laid out.
        throw new AssertionError("no page in view");
    }
}
