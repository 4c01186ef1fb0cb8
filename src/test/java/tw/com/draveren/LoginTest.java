package tw.com.draveren;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.draveren.activity.AccountSetupActivity;
import tw.com.draveren.activity.LoginActivity;
import tw.com.draveren.activity.ReportActivity;
import tw.com.draveren.model.UserAccountInfo;
import tw.com.draveren.other.LoginUtil;
import tw.com.draveren.other.SecurityUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tw.com.draveren");
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    @Test
    public void firstLoginOpensFirstTimeSetupAndStoresNothing() throws Exception {
        String[] account = TestSupport.newAccount();
        Intent intent = TestSupport.login(activity, account[0], "19900101", account[1]);

        assertEquals(AccountSetupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AccountSetupActivity.MODE_FIRST_TIME_SETUP, intent.getIntExtra("mode", 0));
        UserAccountInfo info = (UserAccountInfo) intent.getSerializableExtra("account");
        assertEquals(account[0], info.getTwid());
        assertEquals("1990-01-01", info.getBirthday());
        assertEquals(SecurityUtil.genMD5(account[1]), info.getPasswordMd5Hash());
        assertNull(LoginUtil.getLoginInfo(activity));
    }

    @Test
    public void loginAfterSetupStoresItAndOpensReport() throws Exception {
        String twid = TestSupport.newSetUpAccount("abcd1234");
        Intent intent = TestSupport.login(activity, twid, "19900101", "abcd1234");

        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        UserAccountInfo stored = LoginUtil.getLoginInfo(activity);
        assertEquals(twid, stored.getTwid());
        assertEquals(SecurityUtil.genMD5("abcd1234"), stored.getPasswordMd5Hash());
        assertEquals("a@b.tw", stored.getEmail());
    }

    @Test
    public void refusedOrIncompleteLoginStoresNothing() throws Exception {
        String twid = TestSupport.newSetUpAccount("abcd1234");
        assertNull(TestSupport.login(activity, twid, "19900101", "wrong"));
        assertEquals("身份證字號、出生日期或密碼錯誤", TestSupport.dialogMessage());
        assertNull(LoginUtil.getLoginInfo(activity));

        ShadowDialog.reset();
        assertNull(TestSupport.login(activity, twid, "19900101", ""));
        assertEquals("請輸入密碼", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.login(activity, twid, "1990011", "abcd1234"));
        assertEquals("請檢查出生日期", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
