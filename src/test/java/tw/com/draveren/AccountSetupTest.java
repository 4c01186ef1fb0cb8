/*
 * Runs AccountSetupActivity under Robolectric in both of its modes. The first test logs a fresh
 * account in through LoginActivity and follows the first-time intent into setup. It then sets a
 * new password and e-mail and checks the service, the stored login, and that the next login goes
 * to ReportActivity. The other tests check normal mode's input checks against a login put straight
 * into LoginUtil, and that logging out finishes setup and makes ReportActivity close on its next
 * start.
 */
package tw.com.draveren;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.draveren.activity.AccountSetupActivity;
import tw.com.draveren.activity.LoginActivity;
import tw.com.draveren.activity.ReportActivity;
import tw.com.draveren.model.UserAccountInfo;
import tw.com.draveren.other.LoginUtil;
import tw.com.draveren.other.SecurityUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {

    /**
     * Fills both password fields and the e-mail, then presses send; each call overwrites all three
     * fields.
     */
    private void send(AccountSetupActivity activity, String password, String passwordRe, String email) {
        TestSupport.fill(activity, R.id.edittext_password, password);
        TestSupport.fill(activity, R.id.edittext_password_re, passwordRe);
        TestSupport.fill(activity, R.id.edittext_email, email);
        activity.findViewById(R.id.button_send).performClick();
    }

    @Test
    public void firstTimeSetupSetsThePasswordForTheNextLogin() throws Exception {
        TestSupport.start();
        String[] account = TestSupport.newAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The returned intent is the one LoginActivity started; a new account's first login points
        // it at account setup with the account extra.
        Intent intent = TestSupport.login(login, account[0], "19900101", account[1]);
        AccountSetupActivity activity = Robolectric.buildActivity(AccountSetupActivity.class, intent).setup().get();
        // In first-time setup the ID field is shown but cannot be edited.
        assertFalse(activity.findViewById(R.id.edittext_twid).isEnabled());

        send(activity, "newpw1", "newpw1", "me@example.tw");
        TestSupport.awaitTask();
        assertEquals("帳號設定完成", TestSupport.dialogMessage());
        // Checks with the service that the new password now logs in, using the dashed birth date
        // that LoginActivity sends.
        assertTrue(TestSupport.canLogin(account[0], "1990-01-01", "newpw1"));
        UserAccountInfo stored = LoginUtil.getLoginInfo(activity);
        // The stored login already holds the new hash and e-mail before the dialog is confirmed.
        assertEquals(SecurityUtil.genMD5("newpw1"), stored.getPasswordMd5Hash());
        assertEquals("me@example.tw", stored.getEmail());
        TestSupport.confirmDialog();
        assertTrue(activity.isFinishing());

        // A second login with the new password is no longer a first login, so it leads to
        // ReportActivity.
        intent = TestSupport.login(login, account[0], "19900101", "newpw1");
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void invalidOrUnchangedInputSendsNothing() {
        LoginUtil.storeLoginInfo(RuntimeEnvironment.getApplication(),
                new UserAccountInfo("A100000001", "1990-01-01", SecurityUtil.genMD5("abcd"), "a@b.tw"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSetupActivity.class)
                .putExtra("mode", AccountSetupActivity.MODE_NORMAL);
        AccountSetupActivity activity = Robolectric.buildActivity(AccountSetupActivity.class, intent).setup().get();

        // Each case fails a different check, in order: mismatched passwords, a three-character
        // password, a bad e-mail with both passwords blank, and input equal to the stored login.
        send(activity, "abcde", "abcdf", "a@b.tw");
        assertEquals("請確認密碼", ShadowToast.getTextOfLatestToast());
        send(activity, "abc", "abc", "a@b.tw");
        assertEquals("請檢查密碼格式", ShadowToast.getTextOfLatestToast());
        // Blank passwords pass the password checks, so the e-mail check is reached.
        send(activity, "", "", "a.b.tw");
        assertEquals("請檢查 e-mail 格式", ShadowToast.getTextOfLatestToast());
        send(activity, "abcd", "abcd", "a@b.tw");
        assertEquals("帳號未異動", ShadowToast.getTextOfLatestToast());
        // None of the four cases got as far as a result dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void logoutClearsTheLoginAndClosesTheReportScreen() {
        LoginUtil.storeLoginInfo(RuntimeEnvironment.getApplication(),
                new UserAccountInfo("A100000002", "1990-01-01", SecurityUtil.genMD5("abcd"), "a@b.tw"));
        // Kept as a controller so the test can stop the report screen and start it again later.
        ActivityController<ReportActivity> report = Robolectric.buildActivity(ReportActivity.class).setup();
        report.get().findViewById(R.id.button_account_setup).performClick();
        Intent intent = shadowOf(report.get()).getNextStartedActivity();
        assertEquals(AccountSetupActivity.MODE_NORMAL, intent.getIntExtra("mode", 0));
        // Paused and stopped, as a screen is when another opens on top of it.
        report.pause().stop();

        AccountSetupActivity activity = Robolectric.buildActivity(AccountSetupActivity.class, intent).setup().get();
        activity.findViewById(R.id.button_logout).performClick();
        TestSupport.confirmDialog();
        assertNull(LoginUtil.getLoginInfo(activity));
        // Confirming the logout dialog leaves no stored login and finishes setup.
        assertTrue(activity.isFinishing());

        // Returning runs onStart, which finds no login and finishes the report screen.
        report.start();
        assertTrue(report.get().isFinishing());
    }
}
