package pritero.co.tv.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.base.Tool;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.MeetingManage;
import pritero.co.tv.manage.TvFileManage;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.widget.DialogChoice;
import pritero.co.tv.ui.widget.DialogPay;

/**
 * Starting a call and the call screen (jobs 11, 12). The methods share the app's singletons and
 * so the logged-in TV: each sets the call credit it needs and uses contacts of its own. Only two
 * of them start the call from the TV: MeetingManage keeps its progress dialog, made on the first
 * test's Application, for the life of the JVM, and a third start fails to show it under
 * Robolectric. The others enter a call the phone started. The incoming call, which needs an IM
 * message to reach the TV, is in IncomingCallTest: here an earlier method's IM client can still
 * hold a poll on the relay for the same TV and take the message.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private StubServer server;
    private String tvId;
    private final List<JsonObject> relayed = new ArrayList<>();

    @Test
    public void callingAContact_invitesIt_joinsWithTiles_andBackOkClosesTheSession() {
        logIn();
        String contactId = server.addContact("Alice", "13911110001");
        server.setFare(tvId, 10000);

        ActivityController<AVCallGroupActivity> call = callContact(contactId);
        AVCallGroupActivity screen = call.get();
        String sessionId = sessionOf(screen);
        assertTrue(server.getSessionMemberIds(sessionId).containsAll(List.of(tvId, contactId)));
        assertEquals(sessionId, awaitAv(contactId, "call").get("sessionId").getAsString());

        awaitWithClock("the TV's own tile", () -> tiles(screen).size() == 1);
        TestEnv.await("the TV entered", () -> memberExtend(sessionId, tvId).contains("\"enter\":true"));
        joinAsPhone(screen, sessionId, contactId, null);
        awaitWithClock("the contact's tile", () -> tiles(screen).contains("Alice"));

        for (int i = 0; i < 3 && !showing(DialogChoice.class); i++) {
            press(screen.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        }
        assertTrue(showing(DialogChoice.class));
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(screen.isFinishing());
        call.pause().stop().destroy();

        awaitAv(contactId, "closeConference");
        TestEnv.await("the session closed", () -> server.getSession(sessionId).get("extend").getAsString().contains("\"close\":true"));
        TestEnv.await("the TV left", () -> memberExtend(sessionId, tvId).contains("\"enter\":false"));
    }

    @Test
    public void withoutCredit_theCallerSeesThePayDialog_andJoinsNoChannel() {
        logIn();
        String contactId = server.addContact("Bob", "13911110002");
        server.setFare(tvId, 0);

        AVCallGroupActivity screen = callContact(contactId).get();
        TestEnv.await("the pay dialog", () -> showing(DialogPay.class));
        assertEquals("used up", last(server.getValidations()).get("result").getAsString());

        int[] joined = new int[1];
        joinAsPhone(screen, sessionOf(screen), contactId, new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                joined[0]++;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, joined[0]);
        assertTrue(tiles(screen).isEmpty());
    }

    @Test
    public void inACall_statisticsReachTheServerEveryMinute() {
        logIn();
        String phoneId = server.addContact("Erin", "13911110005");
        String sessionId = phoneCall(phoneId);

        AVCallGroupActivity screen = enter(sessionId);
        awaitWithClock("the TV's own tile", () -> tiles(screen).size() == 1);
        TestEnv.await("the report on joining", () -> statistics(sessionId) == 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TestEnv.await("the report a minute later", () -> statistics(sessionId) == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TestEnv.await("the report two minutes later", () -> statistics(sessionId) == 3);
    }

    @Test
    public void sharingATvFile_opensItsFirstPageInTheMainTile_andPagingSendsThePage() {
        logIn();
        String phoneId = server.addContact("Dave", "13911110004");
        String sessionId = phoneCall(phoneId);
        server.addDocument("md5report", 2, 1, List.of(onePagePdf(), onePagePdf()));
        server.addUserFile(tvId, "report.pdf", "pdf", null, "md5report");
        TvFileManage.getInstance().updataServiceData();
        TestEnv.await("the TV file synced", () -> !TvFileManage.getInstance().getTvFile().isEmpty());

        AVCallGroupActivity screen = enter(sessionId);
        awaitWithClock("the TV's own tile", () -> tiles(screen).size() == 1);
        openMenu(screen);
        click(screen, R.id.llay_avcall_menu_file);
        ViewGroup files = ShadowDialog.getLatestDialog().findViewById(R.id.recview_dialogfile_list);
        files.getChildAt(0).findViewById(R.id.rlay_file_item).performClick();
        awaitWithClock("the first page in the main tile", () -> mainTile(screen) != null
                && mainTile(screen).findViewById(R.id.iv_avcall_item_file).getVisibility() == View.VISIBLE
                && fetched("md5report", 0));
        assertFalse(fetched("md5report", 1));

        click(screen, R.id.ibtn_avcall_file_share);
        assertEquals("md5report", awaitAv(phoneId, "avcall_openFile").get("md5").getAsString());
        TestEnv.await("the share stored", () -> server.getSession(sessionId).get("extend").getAsString()
                .contains("\"fileOwnUid\":" + tvId + "4"));
        click(screen, R.id.ibtn_avcall_file_right);
        assertEquals(1, awaitAv(phoneId, "avcall_pageFile").get("filePage").getAsInt());
        TestEnv.await("the page stored", () -> memberExtend(sessionId, tvId).contains("\"filePage\":1"));
        awaitWithClock("the second page fetched", () -> fetched("md5report", 1));
    }

    // ---------------------------------------------------------------- helpers

    /** The device logs in as in DeviceLoginTest. */
    private void logIn() {
        server = TestEnv.server();
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        TestEnv.await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        TestEnv.await("the IM link", () -> ImAidlManage.getInstance().isConnect());
        tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
    }

    /** Calls the contact as the Contacts tab's call button does, and launches the screen it opens. */
    private static ActivityController<AVCallGroupActivity> callContact(String contactId) {
        ContactsInfo contact = new ContactsInfo();
        contact.setUserId(contactId);
        MeetingManage.getInstance().createMeeting(Robolectric.buildActivity(Activity.class).setup().get(), contact);
        return awaitCallScreen();
    }

    /** Launches the call screen the app started, keeping its controller to end it as Android would. */
    private static ActivityController<AVCallGroupActivity> awaitCallScreen() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        TestEnv.await("the call screen started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AVCallGroupActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AVCallGroupActivity.class, intent).setup();
    }

    /** The phone, with call credit, makes a group call session with the TV in it. */
    private String phoneCall(String phoneId) {
        server.setFare(phoneId, 10000);
        String sessionId = server.createSession(phoneId, "call", "group", "{\"type\":\"conference\",\"close\":false}");
        server.addSessionMember(sessionId, phoneId, "master;speaker");
        server.addSessionMember(sessionId, tvId, "user");
        return sessionId;
    }

    /** Opens the call screen on the session as an accepted call or the phone's quick join does. */
    private static AVCallGroupActivity enter(String sessionId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AVCallGroupActivity.class);
        intent.putExtra("sessionId", sessionId);
        return Robolectric.buildActivity(AVCallGroupActivity.class, intent).setup().get();
    }

    private static String sessionOf(AVCallGroupActivity screen) {
        JsonObject info = JsonParser.parseString(screen.getIntent().getStringExtra("avSessionInfo")).getAsJsonObject();
        return info.getAsJsonObject("sessionResult").get("id").getAsString();
    }

    /** The phone joins the channel with its own engine, as a phone (device type 1). */
    private static void joinAsPhone(Context context, String sessionId, String phoneId, IRtcEngineEventHandler handler) {
        RtcEngine phone = RtcEngine.create(context, "app", handler != null ? handler : new IRtcEngineEventHandler() { });
        phone.joinChannel(null, sessionId, "", Integer.parseInt(phoneId + "1"));
    }

    /** Waits for an IM av message with that action relayed to the user; returns its av part. */
    private JsonObject awaitAv(String uid, String action) {
        JsonObject[] found = new JsonObject[1];
        TestEnv.await("an av \"" + action + "\" for " + uid, () -> {
            relayed.addAll(server.relayTake(uid));
            for (JsonObject m : relayed) {
                JsonObject content = JsonParser.parseString(m.get("content").getAsString()).getAsJsonObject();
                if (content.has("av") && action.equals(content.getAsJsonObject("av").get("action").getAsString())) {
                    found[0] = content.getAsJsonObject("av");
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String memberExtend(String sessionId, String userId) {
        for (JsonObject m : server.getSessionMembers(sessionId)) {
            if (userId.equals(m.get("userId").getAsString())) {
                return m.has("extend") ? m.get("extend").getAsString() : "";
            }
        }
        return "";
    }

    /** How many call reports the TV sent the server for that channel. */
    private int statistics(String sessionId) {
        int n = 0;
        for (JsonObject r : server.getCallStatistics()) {
            if (sessionId.equals(r.get("channelId").getAsString()) && tvId.equals(r.get("uid").getAsString())) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject last(List<JsonObject> list) {
        return list.get(list.size() - 1);
    }

    /** The names the screen's video tiles show ("" for a tile not yet named). */
    private static List<String> tiles(Activity screen) {
        List<String> names = new ArrayList<>();
        collectTiles(screen.findViewById(R.id.rlay_avcall_main), names);
        return names;
    }

    private static void collectTiles(View v, List<String> names) {
        if (v.getId() == R.id.tv_avcall_item_name) {
            names.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTiles(((ViewGroup) v).getChildAt(i), names);
            }
        }
    }

    /** The tile in the large view's main place, or null while the large view is not shown. */
    private static View mainTile(Activity screen) {
        ViewGroup large = screen.findViewById(R.id.avcall_video_large_0);
        return large == null ? null : large.getChildAt(0);
    }

    /** Whether the app has fetched that unit of the document (PdfManage keeps it under cotv/pdf). */
    private static boolean fetched(String md5, int unit) {
        String url = "http://doc2pi.yun2win.com/v1/documents/" + md5 + "/pdfs/" + unit;
        return new File(Tool.getSavePath("cotv/pdf") + Tool.urlToMD5(url) + ".pdf").isFile();
    }

    /** A one-page PDF. */
    private static byte[] onePagePdf() {
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 160 90]>>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            b.append(String.format("%010d 00000 n \n", o));
        }
        b.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static boolean showing(Class<? extends Dialog> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        return type.isInstance(d) && d.isShowing();
    }

    /** Runs the main looper, moving its clock on a tenth of a second at a time, until done holds. */
    private static void awaitWithClock(String what, BooleanSupplier done) {
        TestEnv.await(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** MENU shows the screen's side menu (it hides itself after ten seconds). */
    private static void openMenu(Activity screen) {
        if (screen.findViewById(R.id.rlay_avcall_menu).getVisibility() != View.VISIBLE) {
            press(screen.getWindow().getDecorView(), KeyEvent.KEYCODE_MENU);
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlay_avcall_menu).getVisibility());
    }

    /** OK on a menu item or button of the screen. */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        TestEnv.idle();
    }

    private static void press(View window, int key) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        TestEnv.idle();
    }
}
