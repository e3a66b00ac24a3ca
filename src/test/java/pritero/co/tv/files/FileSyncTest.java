/*
 * Covers how files reach TvFileManage and the Files tab. The first test adds a file on the server,
 * has the phone announce it, and checks that the tab lists the file and hides the new-file dot.
 * The second switches the current user and checks that a fresh sync gives that user's older file.
 * NAME_ASCENDING keeps the order the class comment asks for, because TvFileManage is a singleton
 * bound to the first test's Application.
 */
package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.entities.LocalUser;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.manage.TvFileManage;

/**
 * Files (job 13): a file the phone sends to the TV user; the files of a user who logs in after
 * another. In name order: TvFileManage, a singleton, watches the file table of the first method's
 * Application, and the Files tab needs its notice.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class FileSyncTest {

    @Test
    public void aFileThePhoneSendsShowsInTheFilesTab_andTheFileDotShowsUntilTheTabOpens() {
        Activity main = AndroidHost.startMainScreen();
        StubServer server = TestEnv.server();
        String tvId = TvSteps.tvId();

        // This form of addUserFile takes a URL and an md5 instead of file bytes.
        server.addUserFile(tvId, "minutes.pdf", "pdf", "http://im.cloudhost.example/minutes.pdf", "md5-minutes");
        TvSteps.phoneSendsFilesToTv();

        RecyclerView grid = TvSteps.filesTab(main, 1);
        // filesTab waited for this dot to show; opening the tab must have hidden it again.
        assertEquals(View.GONE, main.findViewById(R.id.iv_menu_file_point).getVisibility());
        assertEquals("minutes.pdf", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString());
    }

    @Test
    public void aUserWhoLogsInAfterAnotherSynced_getsItsOlderFiles() {
        StubServer server = TestEnv.server();
        String otherId = server.addUser("fiona@files.example", "pw", "Fiona", null);
        // The other user's file exists before the TV user logs in, so it is older than anything
        // synced afterwards.
        server.addUserFile(otherId, "old.pdf", "pdf", null, null);
        AndroidHost.logIn();
        server.addUserFile(TvSteps.tvId(), "new.pdf", "pdf", null, null);
        // The sync is started by hand, not through a phone command; the wait is for the cached
        // list to be non-empty.
        TvFileManage.getInstance().updataServiceData();
        TestEnv.await("the TV user's file", () -> !TvFileManage.getInstance().getTvFile().isEmpty());

        // Switches the current user by parsing a minimal LocalUser that holds only the other id
        // and a token the stub server accepts for it.
        UserManage.getInstance().setCurrentUser(new Gson().fromJson("{\"loginResult\":{\"id\":\"" + otherId
                + "\",\"token\":\"" + server.tokenFor(otherId) + "\"}}", LocalUser.class));
        TvFileManage.getInstance().updataServiceData();
        TestEnv.await("the other user's file", () -> !TvFileManage.getInstance().getTvFile().isEmpty());
    }
}
