package tw.com.draveren;

import android.content.Intent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.draveren.activity.LoginActivity;
import tw.com.draveren.activity.ReportActivity;
import tw.com.draveren.model.UserAccountInfo;
import tw.com.draveren.other.LoginUtil;
import tw.com.draveren.other.SecurityUtil;
import tw.com.draveren.task.DownloadReportTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
    }

    @Test
    public void downloadOpensTheAccountsReport() throws Exception {
        String twid = TestSupport.newSetUpAccount("abcd1234");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = TestSupport.login(login, twid, "19900101", "abcd1234");
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        activity.findViewById(R.id.button_download).performClick();
        TestSupport.awaitTask();

        String pdf = new String(Files.readAllBytes(new File(activity.getFilesDir(), "report.pdf").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("Report of " + twid + ", born 1990-01-01"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content://tw.com.draveren.fileprovider/files/report.pdf", viewer.getData().toString());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void refusedDownloadShowsTheFailure() throws Exception {
        String twid = TestSupport.newSetUpAccount("abcd1234");
        LoginUtil.storeLoginInfo(RuntimeEnvironment.getApplication(),
                new UserAccountInfo(twid, "1990-01-01", SecurityUtil.genMD5("wrong"), "a@b.tw"));
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
        activity.findViewById(R.id.button_download).performClick();
        TestSupport.awaitTask();

        assertEquals("報告下載失敗", TestSupport.dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stalledDownloadFailsInsteadOfHanging() throws Exception {
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LoginUtil.storeLoginInfo(RuntimeEnvironment.getApplication(),
                    new UserAccountInfo("A123456789", "1990-01-01", SecurityUtil.genMD5("abcd1234"), "a@b.tw"));
            ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
            String path = new File(activity.getFilesDir(), "report.pdf").getAbsolutePath();
            new DownloadReportTask(activity, "http://localhost:" + stalled.getLocalPort() + "/report.pdf", path).execute();
            TestSupport.awaitTask();

            assertEquals("報告下載失敗", TestSupport.dialogMessage());
        }
    }
}
