/*
 * Tests AVCallGroupActivity and MeetingManage.createMeeting against the stub server and a fake RTC
 * engine. Each test sets up a session, either through createMeeting or directly as rows on the
 * stub server. It opens the screen with a sessionId extra or through the intent the app starts,
 * and may join a second RtcEngine as the phone. It then polls server state: session and member
 * extend JSON, validation results, call statistics and fetched PDF files. awaitWithClock is used
 * where the screen's timers must run, and plain await where only background work matters.
 */
package pritero.co.tv.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import pritero.co.AndroidHost;
import pritero.co.Phone;
import pritero.co.TestEnv;
import pritero.co.base.base.Tool;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.manage.MeetingManage;
import pritero.co.tv.manage.TvFileManage;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.widget.DialogAddMembersNew;
import pritero.co.tv.ui.widget.DialogChoice;
import pritero.co.tv.ui.widget.DialogPay;

/**
 * Starting a call and the call screen (jobs 11, 12). The methods share the app's singletons and
 * so the logged-in TV: each sets the call credit it needs and uses contacts of its own. Some start
 * the call from the TV, the others enter a call the phone started. The incoming call, which needs
 * an IM message to reach the TV, is in IncomingCallTest: here an earlier method's IM client can
 * still hold a poll on the relay for the same TV and take the message.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    /**
     * The shared stub server; tvId is filled in by logIn before every test.
     */
    private final StubServer server = TestEnv.server();
    private String tvId;

    /** The device logs in as in DeviceLoginTest (each method has an Application of its own). */
    @Before
    public void logIn() {
        tvId = AndroidHost.logIn();
    }

    @Test
    public void callingAContact_invitesIt_joinsWithTiles_andBackOkClosesTheSession() {
        Phone contact = new Phone(server.addContact("Alice", "13911110001"), tvId);
        // A fare of 10000 lets the call pass the credit validation; the no-credit test sets 0
        // instead.
        server.setFare(tvId, 10000);

        ActivityController<AVCallGroupActivity> call = callContact(contact.id);
        AVCallGroupActivity screen = call.get();
        // The screen started by createMeeting carries the session as JSON in its avSessionInfo
        // extra.
        String sessionId = sessionOf(screen);
        assertTrue(server.getSessionMemberIds(sessionId).containsAll(List.of(tvId, contact.id)));
        // The contact's phone must get a "call" message naming the same session.
        assertEquals(sessionId, contact.awaitAv("call").get("sessionId").getAsString());

        TestEnv.awaitWithClock("the TV's own tile", () -> CallScreen.tiles(screen).size() == 1);
        // The TV's member row is marked as entered in its extend JSON once the TV has joined.
        TestEnv.await("the TV entered", () -> memberExtend(sessionId, tvId).contains("\"enter\":true"));
        joinAsPhone(screen, sessionId, contact.id, null);
        TestEnv.awaitWithClock("the contact's tile", () -> CallScreen.tiles(screen).contains("Alice"));

        // Presses BACK up to three times and stops as soon as the exit choice shows, so the test
        // does not depend on how many presses the screen uses first.
        for (int i = 0; i < 3 && !showing(DialogChoice.class); i++) {
            AndroidHost.dispatchKey(screen.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        }
        assertTrue(showing(DialogChoice.class));
        // Center on the choice dialog confirms leaving, and the screen finishes at once.
        AndroidHost.dispatchKey(ShadowDialog.getLatestDialog().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(screen.isFinishing());
        // The controller is driven to destroy, as Android would do after finish, before the close
        // is checked.
        call.pause().stop().destroy();

        // After leaving, the phone gets closeConference, the session's extend gets close:true and
        // the TV's member extend gets enter:false.
        contact.awaitAv("closeConference");
        TestEnv.await("the session closed", () -> server.getSession(sessionId).get("extend").getAsString().contains("\"close\":true"));
        TestEnv.await("the TV left", () -> memberExtend(sessionId, tvId).contains("\"enter\":false"));
    }

    @Test
    public void withoutCredit_theCallerSeesThePayDialog_andJoinsNoChannel() {
        String contactId = server.addContact("Bob", "13911110002");
        // With zero credit, the server's last validation result reads "used up" and the screen
        // shows the pay dialog.
        server.setFare(tvId, 0);

        AVCallGroupActivity screen = callContact(contactId).get();
        TestEnv.await("the pay dialog", () -> showing(DialogPay.class));
        assertEquals("used up", last(server.getValidations()).get("result").getAsString());

        // A one-element array, so that the anonymous handler can count joins.
        int[] joined = new int[1];
        joinAsPhone(screen, sessionOf(screen), contactId, new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                joined[0]++;
            }
        });
        // Two seconds of clock give the TV time to join if it were going to; the phone's engine
        // must see no join and no tile may appear.
        AndroidHost.advanceClock(2000);
        assertEquals(0, joined[0]);
        assertTrue(CallScreen.tiles(screen).isEmpty());
    }

    @Test
    public void inACall_statisticsReachTheServerEveryMinute() {
        String phoneId = server.addContact("Erin", "13911110005");
        String sessionId = phoneCall(phoneId);

        AVCallGroupActivity screen = enter(sessionId);
        TestEnv.awaitWithClock("the TV's own tile", () -> CallScreen.tiles(screen).size() == 1);
        // One statistics report is sent on joining and one more every 60000 ms, counted per
        // channel and per TV uid.
        TestEnv.await("the report on joining", () -> statistics(sessionId) == 1);

        AndroidHost.advanceClock(60000);
        TestEnv.await("the report a minute later", () -> statistics(sessionId) == 2);
        AndroidHost.advanceClock(60000);
        TestEnv.await("the report two minutes later", () -> statistics(sessionId) == 3);
    }

    @Test
    public void sharingATvFile_opensItsFirstPageInTheMainTile_andPagingSendsThePage() {
        Phone phone = new Phone(server.addContact("Dave", "13911110004"), tvId);
        String sessionId = phoneCall(phone.id);
        // The document has two PDF units; the TV file points at it by its md5, and the sync must
        // finish before the file list can show it.
        server.addDocument("md5report", 2, 1, List.of(onePagePdf(), onePagePdf()));
        server.addUserFile(tvId, "report.pdf", "pdf", null, "md5report");
        TvFileManage.getInstance().updataServiceData();
        TestEnv.await("the TV file synced", () -> !TvFileManage.getInstance().getTvFile().isEmpty());

        AVCallGroupActivity screen = enter(sessionId);
        TestEnv.awaitWithClock("the TV's own tile", () -> CallScreen.tiles(screen).size() == 1);
        openTheFirstTvFile(screen);
        TestEnv.awaitWithClock("the first page in the main tile", () -> mainTile(screen) != null
                && mainTile(screen).findViewById(R.id.iv_avcall_item_file).getVisibility() == View.VISIBLE
                && fetched("md5report", 0));
        // Only the first unit is fetched until the page changes.
        assertFalse(fetched("md5report", 1));

        CallScreen.click(screen, R.id.ibtn_avcall_file_share);
        assertEquals("md5report", phone.awaitAv("avcall_openFile").get("md5").getAsString());
        TestEnv.await("the share stored", () -> server.getSession(sessionId).get("extend").getAsString()
                .contains("\"fileOwnUid\":" + tvId + "4"));
        CallScreen.click(screen, R.id.ibtn_avcall_file_right);
        // Paging right sends page 1 to the phone, stores it in the TV's member extend, and fetches
        // the second unit.
        assertEquals(1, phone.awaitAv("avcall_pageFile").get("filePage").getAsInt());
        TestEnv.await("the page stored", () -> memberExtend(sessionId, tvId).contains("\"filePage\":1"));
        TestEnv.awaitWithClock("the second page fetched", () -> fetched("md5report", 1));
    }

    @Test
    public void aCallFromAnotherScreen_afterTheFirstClosed_showsItsProgressThere() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        MeetingManage.getInstance().createMeeting(first.get(), contact(server.addContact("Fay", "13911110006")));
        CallScreen.awaitStarted();
        // The first screen is destroyed after its call has started, so the second call must use
        // the screen it was started from.
        first.pause().stop().destroy();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingManage.getInstance().createMeeting(second, contact(server.addContact("Gus", "13911110007")));
        TestEnv.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A dialog's context wraps the activity, so the wrapper's base context shows which screen
        // holds the progress dialog.
        assertSame(second, ((ContextWrapper) progress.getContext()).getBaseContext());
        CallScreen.awaitStarted();
    }

    /** A start with no screen to show progress on (createMeeting allows a null Context). */
    @Test
    public void aCallStartedWithoutAScreen_opensTheCallScreen() {
        MeetingManage.getInstance().createMeeting(null, contact(server.addContact("Hal", "13911110008")));
        CallScreen.awaitStarted();
    }

    @Test
    public void openedWithoutACall_theScreenGoesHome() {
        assertTrue(Robolectric.buildActivity(AVCallGroupActivity.class).setup().get().isFinishing());
    }

    @Test
    public void aClosedCall_closesTheScreen_andJoinsNoChannel() {
        String phoneId = server.addContact("Fern", "13911110026");
        server.setFare(phoneId, 10000);
        // The session already carries close:true, so the screen must finish as soon as it is
        // entered.
        String sessionId = server.createSession(phoneId, "call", "group", "{\"type\":\"conference\",\"close\":true}");
        server.addSessionMember(sessionId, phoneId, "master;speaker");
        server.addSessionMember(sessionId, tvId, "user");
        int[] joined = new int[1];
        // The phone joins first, with the application as context, so any TV join would reach its
        // handler.
        joinAsPhone(RuntimeEnvironment.getApplication(), sessionId, phoneId, new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                joined[0]++;
            }
        });
        AVCallGroupActivity screen = enter(sessionId);
        TestEnv.await("the screen closing", screen::isFinishing);
        // Waits three seconds of wall-clock time, not the Robolectric clock, so that any late join
        // can show up.
        long until = System.currentTimeMillis() + 3000;
        TestEnv.await("three seconds", () -> System.currentTimeMillis() > until);
        assertEquals(0, joined[0]);
    }

    @Test
    public void aQuickJoinToAnotherCall_movesTheScreenToThatCall() {
        String first = phoneCall(server.addContact("Gina", "13911110027"));
        String second = phoneCall(server.addContact("Hank", "13911110028"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AVCallGroupActivity.class).putExtra("sessionId", first);
        ActivityController<AVCallGroupActivity> call = Robolectric.buildActivity(AVCallGroupActivity.class, intent).setup();
        TestEnv.awaitWithClock("the TV's own tile", () -> CallScreen.tiles(call.get()).size() == 1);
        // A new intent with the second session keeps the same activity open, and the TV must enter
        // that session.
        call.newIntent(new Intent(intent).putExtra("sessionId", second));
        assertFalse(call.get().isFinishing());
        TestEnv.await("the TV entered the second call", () -> memberExtend(second, tvId).contains("\"enter\":true"));
    }

    @Test
    public void addMembers_beforeAJoinedMembersNameCame_showsTheDialog() {
        String phoneId = server.addContact("Ivy", "13911110029");
        String sessionId = phoneCall(phoneId);
        AVCallGroupActivity screen = enter(sessionId);
        TestEnv.awaitWithClock("the TV's own tile", () -> CallScreen.tiles(screen).size() == 1);
        openMenu(screen);
        joinAsPhone(screen, sessionId, phoneId, null);
        // Each runOneTask runs exactly one queued main-looper task, so the add click lands after
        // the TV saw the join but before the member's name arrived.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the phone's own join
        shadowOf(Looper.getMainLooper()).runOneTask(); // the TV sees it join; its name is still to come
        CallScreen.click(screen, R.id.llay_avcall_menu_add);
        assertTrue(showing(DialogAddMembersNew.class));
    }

    @Test
    public void sharingATvFile_afterTheLastSharerLeftTheCall_sendsTheShare() {
        Phone phone = new Phone(server.addContact("Jay", "13911110030"), tvId);
        server.setFare(phone.id, 10000);
        String sessionId = server.createSession(phone.id, "call", "group",
                "{\"type\":\"conference\",\"close\":false,\"fileOwnUid\":" + phone.id + "1}");
        server.addSessionMember(sessionId, phone.id, "master;speaker");
        server.addSessionMember(sessionId, tvId, "user");
        server.addDocument("md5notes", 1, 1, List.of(onePagePdf()));
        server.addUserFile(tvId, "notes.pdf", "pdf", null, "md5notes");
        TvFileManage.getInstance().updataServiceData();
        TestEnv.await("the TV file synced", () -> !TvFileManage.getInstance().getTvFile().isEmpty());

        AVCallGroupActivity screen = enter(sessionId);
        TestEnv.awaitWithClock("the TV's own tile", () -> CallScreen.tiles(screen).size() == 1);
        openTheFirstTvFile(screen);
        TestEnv.awaitWithClock("the file in the main tile", () -> mainTile(screen) != null
                && mainTile(screen).findViewById(R.id.iv_avcall_item_file).getVisibility() == View.VISIBLE);
        CallScreen.click(screen, R.id.ibtn_avcall_file_share);
        // The share must still reach the phone as an avcall_openFile message.
        phone.awaitAv("avcall_openFile");
    }

    // ---------------------------------------------------------------- helpers

    private static ContactsInfo contact(String contactId) {
        ContactsInfo contact = new ContactsInfo();
        contact.setUserId(contactId);
        return contact;
    }

    /** Calls the contact as the Contacts tab's call button does, and launches the screen it opens. */
    private static ActivityController<AVCallGroupActivity> callContact(String contactId) {
        // A fresh bare Activity serves as the screen that createMeeting shows its progress on.
        MeetingManage.getInstance().createMeeting(Robolectric.buildActivity(Activity.class).setup().get(), contact(contactId));
        return CallScreen.awaitStarted();
    }

    /** The phone, with call credit, makes a group call session with the TV in it. */
    private String phoneCall(String phoneId) {
        server.setFare(phoneId, 10000);
        // close:false keeps the session open; the phone is master and speaker, and the TV is a
        // plain user.
        String sessionId = server.createSession(phoneId, "call", "group", "{\"type\":\"conference\",\"close\":false}");
        server.addSessionMember(sessionId, phoneId, "master;speaker");
        server.addSessionMember(sessionId, tvId, "user");
        return sessionId;
    }

    /** Opens the call screen on the session as an accepted call or the phone's quick join does. */
    private static AVCallGroupActivity enter(String sessionId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AVCallGroupActivity.class);
        intent.putExtra("sessionId", sessionId);
        // Unlike callContact, this intent carries only the sessionId extra.
        return Robolectric.buildActivity(AVCallGroupActivity.class, intent).setup().get();
    }

    private static String sessionOf(AVCallGroupActivity screen) {
        JsonObject info = JsonParser.parseString(screen.getIntent().getStringExtra("avSessionInfo")).getAsJsonObject();
        return info.getAsJsonObject("sessionResult").get("id").getAsString();
    }

    /** The phone joins the channel with its own engine, as a phone (device type 1). */
    private static void joinAsPhone(Context context, String sessionId, String phoneId, IRtcEngineEventHandler handler) {
        RtcEngine phone = RtcEngine.create(context, "app", handler != null ? handler : new IRtcEngineEventHandler() { });
        // The channel uid is the phone id with the digit 1 appended, so "42" gives 421. An id long
        // enough to pass Integer.MAX_VALUE makes parseInt throw. The channel name is the session
        // id.
        phone.joinChannel(null, sessionId, "", Integer.parseInt(phoneId + "1"));
    }

    private String memberExtend(String sessionId, String userId) {
        for (JsonObject m : server.getSessionMembers(sessionId)) {
            if (userId.equals(m.get("userId").getAsString())) {
                // A missing member or a missing extend yields "", so contains checks fail and the
                // awaits keep polling.
                return m.has("extend") ? m.get("extend").getAsString() : "";
            }
        }
        return "";
    }

    /** How many call reports the TV sent the server for that channel. */
    private int statistics(String sessionId) {
        int n = 0;
        for (JsonObject r : server.getCallStatistics()) {
            // Only reports for this channel and this TV's uid count, so reports from other members
            // or other channels are not counted.
            if (sessionId.equals(r.get("channelId").getAsString()) && tvId.equals(r.get("uid").getAsString())) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject last(List<JsonObject> list) {
        // Throws on an empty list; callers only use it after awaiting a state that follows a
        // validation.
        return list.get(list.size() - 1);
    }

    /** The tile in the large view's main place, or null while the large view is not shown. */
    private static View mainTile(Activity screen) {
        ViewGroup large = screen.findViewById(R.id.avcall_video_large_0);
        // The first child of the large view's container is the main tile.
        return large == null ? null : large.getChildAt(0);
    }

    /** Whether the app has fetched that unit of the document (PdfManage keeps it under cotv/pdf). */
    private static boolean fetched(String md5, int unit) {
        String url = "http://doc2pi.yun2win.com/v1/documents/" + md5 + "/pdfs/" + unit;
        // The file is named by the MD5 of the unit's URL plus .pdf, so a unit counts as fetched
        // once that file exists.
        return new File(Tool.getSavePath("cotv/pdf") + Tool.urlToMD5(url) + ".pdf").isFile();
    }

    /** A one-page PDF. */
    private static byte[] onePagePdf() {
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 160 90]>>"};
        // Offsets are taken as string lengths, which equal byte offsets because the text is
        // US-ASCII. The header is 9 characters long, so object 1 starts at offset 9.
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        // The xref table has objects.length + 1 entries, 4 here, and the first is the free entry
        // for object 0.
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            // Each entry is a ten-digit, zero-padded offset; for example, 9 becomes 0000000009.
            b.append(String.format("%010d 00000 n \n", o));
        }
        // startxref gives the byte offset of the xref keyword, which was recorded before the table
        // was written.
        b.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static boolean showing(Class<? extends Dialog> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked; when there is none, isInstance(null) is false.
        return type.isInstance(d) && d.isShowing();
    }

    /** MENU shows the screen's side menu (it hides itself after ten seconds). */
    private static void openTheFirstTvFile(Activity screen) {
        openMenu(screen);
        CallScreen.click(screen, R.id.llay_avcall_menu_file);
        ViewGroup files = ShadowDialog.getLatestDialog().findViewById(R.id.recview_dialogfile_list);
        // Clicks the first row of the file list, which needs the TV file sync to be done
        // beforehand so that the list has a row.
        files.getChildAt(0).findViewById(R.id.rlay_file_item).performClick();
    }

    private static void openMenu(Activity screen) {
        // MENU is sent only while the menu is hidden, and the menu's visibility is asserted
        // afterward.
        if (screen.findViewById(R.id.rlay_avcall_menu).getVisibility() != View.VISIBLE) {
            AndroidHost.dispatchKey(screen.getWindow().getDecorView(), KeyEvent.KEYCODE_MENU);
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlay_avcall_menu).getVisibility());
    }
}
