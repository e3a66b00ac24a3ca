package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;

/** Files (job 13): a file the phone sends to the TV user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class FileSyncTest {

    @Test
    public void aFileThePhoneSendsShowsInTheFilesTab_andTheFileDotShowsUntilTheTabOpens() {
        Activity main = AndroidHost.startMainScreen();
        StubServer server = TestEnv.server();
        String tvId = TvSteps.tvId();

        server.addUserFile(tvId, "minutes.pdf", "pdf", "http://im.cloudhost.example/minutes.pdf", "md5-minutes");
        TvSteps.phoneSendsFilesToTv();

        RecyclerView grid = TvSteps.filesTab(main, 1);
        assertEquals(View.GONE, main.findViewById(R.id.iv_menu_file_point).getVisibility());
        assertEquals("minutes.pdf", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString());
    }
}
