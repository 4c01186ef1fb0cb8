/*
 * Checks FeedbackActivity under Robolectric, opened from the login screen's feedback button. The
 * first test fills every field, feeds one picked picture into the first slot, and checks the JSON
 * body the service received. That check includes the picture arriving as a decodable JPEG and the
 * empty second slot being left out. The second test checks that empty feedback text only shows a
 * toast.
 */
package tw.com.draveren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.draveren.activity.FeedbackActivity;
import tw.com.draveren.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private FeedbackActivity openFeedback() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_feedback).performClick();
        return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @Test
    public void feedbackWithAPictureReachesTheService() throws Exception {
        TestSupport.start();
        FeedbackActivity activity = openFeedback();
        TestSupport.fill(activity, R.id.edittext_name, "王小明");
        TestSupport.fill(activity, R.id.edittext_twid, "A123456789");
        TestSupport.fill(activity, R.id.edittext_phone_num, "0912345678");
        TestSupport.fill(activity, R.id.edittext_feedback, "報告很清楚 " + TestSupport.randomDigits(6));

        activity.findViewById(R.id.imageview_photo).performClick();
        // The click started a picker intent; its action and type are checked, and the same intent
        // is answered below.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // An 8 by 8 all-red picture saved as PNG, so a JPEG arriving at the service shows that the
        // activity re-encoded it.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        // The content resolver hands these PNG bytes back when the activity opens the URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the URI for the pick intent, so onActivityResult runs with slot
        // 0's request code.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        activity.findViewById(R.id.button_send).performClick();
        TestSupport.awaitTask();
        // Waits for the line starting with this prefix and parses the rest as the JSON body.
        JSONObject sent = new JSONObject(TestSupport.awaitLine("FEEDBACK "));
        assertEquals("王小明", sent.getString("name"));
        assertEquals("A123456789", sent.getString("twid"));
        assertEquals("0912345678", sent.getString("phone_num"));
        assertTrue(sent.getString("feedback_text").startsWith("報告很清楚 "));
        assertEquals("android", sent.getString("os_type"));
        // The versionName read from the app's package info.
        assertEquals("1.0", sent.getString("app_version"));
        // Base64.DEFAULT also decodes the single-line NO_WRAP text that the activity produced.
        byte[] jpeg = Base64.decode(sent.getString("imageContent"), Base64.DEFAULT);
        Bitmap received = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(8, received.getWidth());
        // JPEG is lossy, so the centre pixel is checked with margins rather than as exact red.
        assertTrue(Color.red(received.getPixel(4, 4)) > 200 && Color.green(received.getPixel(4, 4)) < 50);
        // The second slot was never picked, so its null content is left out of the body.
        assertFalse(sent.has("imageContent2"));
        assertEquals("感謝您的意見", TestSupport.dialogMessage());
        TestSupport.confirmDialog();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyFeedbackSendsNothing() {
        // The empty-text check returns before any task exists, so neither a request nor a dialog
        // follows.
        FeedbackActivity activity = openFeedback();
        activity.findViewById(R.id.button_send).performClick();
        assertEquals("請輸入意見內容", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
