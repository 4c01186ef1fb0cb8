/*
 * Drives the apply flow under Robolectric, from the login screen through the agreement page to the
 * apply form. openApply checks that agreeing is possible only after the policy page finishes
 * loading. One test applies with a random ID and phone, then logs in with the password texted to
 * that phone. The other checks that an existing ID is refused with the form left open, and that an
 * empty phone field stops the request before any dialog.
 */
package tw.com.draveren;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.draveren.activity.AgreementActivity;
import tw.com.draveren.activity.ApplyActivity;
import tw.com.draveren.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
    }

    private ApplyActivity openApply() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_apply).performClick();
        // The agreement screen is built from the intent that the apply button started.
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        WebView webview = agreement.findViewById(R.id.webview);
        String url = shadowOf(webview).getLastLoadedUrl();
        assertEquals("https://app.service-host.example/policy.php", url);
        Button agree = agreement.findViewById(R.id.button_agree);
        // Agree stays disabled until the page reports that it finished loading.
        assertFalse(agree.isEnabled());
        WebViewClient client = shadowOf(webview).getWebViewClient();
        // Robolectric loads no page, so the test calls the WebViewClient callbacks itself to stand
        // for a finished load.
        client.onPageStarted(webview, url, null);
        client.onPageFinished(webview, url);
        assertTrue(agree.isEnabled());

        agree.performClick();
        Intent intent = shadowOf(agreement).getNextStartedActivity();
        assertEquals(ApplyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
    }

    private void apply(ApplyActivity activity, String twid, String bday, String phone) throws Exception {
        TestSupport.fill(activity, R.id.edittext_twid, twid);
        TestSupport.fill(activity, R.id.edittext_bday, bday);
        TestSupport.fill(activity, R.id.edittext_phone_num, phone);
        activity.findViewById(R.id.button_register).performClick();
    }

    @Test
    public void agreeingAndApplyingCreatesTheAccount() throws Exception {
        ApplyActivity activity = openApply();
        // Random digits keep the ID and phone new on each run, so the service does not refuse them
        // as already applied.
        String twid = "B" + TestSupport.randomDigits(9);
        String phone = "09" + TestSupport.randomDigits(8);
        apply(activity, twid, "19900101", phone);
        TestSupport.awaitTask();

        assertEquals("初始密碼已傳送至 " + phone, TestSupport.dialogMessage());
        // The initial password is taken from the output line that starts with this text-message
        // prefix.
        String password = TestSupport.awaitLine("SMS to " + phone + ": ");
        // The birth date typed as 19900101 is checked here in its dashed form.
        assertTrue(TestSupport.canLogin(twid, "1990-01-01", password));
        TestSupport.confirmDialog();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyingAgainOrWithAnEmptyFieldIsRefused() throws Exception {
        // This ID already has an account, so applying with it is refused.
        String twid = TestSupport.newAccount()[0];
        ApplyActivity activity = openApply();
        apply(activity, twid, "19900101", "0911222333");
        TestSupport.awaitTask();
        assertEquals("此身份證字號已申請過帳號", TestSupport.dialogMessage());
        TestSupport.confirmDialog();
        // A refusal keeps the form open, unlike a success.
        assertFalse(activity.isFinishing());

        // Clears the refusal dialog so the null check below sees only the second attempt.
        ShadowDialog.reset();
        apply(activity, twid, "19900101", "");
        assertEquals("請輸入手機號碼", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
