/*
 * Collects a feedback message, optional contact details and up to two picked pictures, and sends
 * them with device and app details through SendFeedbackTask. Tapping either picture slot starts a
 * content picker whose request code is that slot's index. onActivityResult uses that code to show
 * the picture and keep its Base64 JPEG in the matching slot of mImageContents. sendFeedback reads
 * the text fields and both slots into a FeedbackData and starts the task. onUploadDone shows the
 * result message in a dialog, and confirming it closes the screen only after a success.
 */
package tw.com.draveren.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import tw.com.draveren.R;
import tw.com.draveren.task.SendFeedbackTask;

public class FeedbackActivity extends AppCompatActivity {

    private EditText mEditTextName;
    private EditText mEditTextTwid;
    private EditText mEditTextPhone;
    private EditText mEditTextFeedback;
    // the two pictures; the index is also the request code of picking it
    private ImageView[] mImageViews = new ImageView[2];
    /**
     * Base64 JPEG text of each picked picture, at the same index as mImageViews; a slot stays null
     * until a picture is picked there, and picking again replaces it.
     */
    private String[] mImageContents = new String[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setupTitleBar();
        connectViews();
    }

    private void connectViews() {
        mEditTextName = (EditText) findViewById(R.id.edittext_name);
        mEditTextTwid = (EditText) findViewById(R.id.edittext_twid);
        mEditTextPhone = (EditText) findViewById(R.id.edittext_phone_num);
        mEditTextFeedback = (EditText) findViewById(R.id.edittext_feedback);
        mImageViews[0] = (ImageView) findViewById(R.id.imageview_photo);
        mImageViews[1] = (ImageView) findViewById(R.id.imageview_photo2);
        for (int i = 0; i < mImageViews.length; i++) {
            // Copied into a final local so each listener keeps its own slot index; the anonymous
            // class cannot capture the changing loop counter i.
            final int request_code = i;
            mImageViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any image MIME type is offered; onActivityResult decodes it with
                    // BitmapFactory and re-encodes it as JPEG.
                    intent.setType("image/*");
                    startActivityForResult(intent, request_code);
                }
            });
        }

        Button button = (Button) findViewById(R.id.button_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the slot's picture and text as they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        try {
            // requestCode comes from connectViews, so it is 0 or 1 and indexes both arrays; the
            // picture is decoded at full size.
            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
            mImageViews[requestCode].setImageBitmap(bitmap);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encoded at quality 80 whatever the picked format, so a PNG is sent as JPEG;
            // NO_WRAP keeps the Base64 on one line with no newlines.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            mImageContents[requestCode] = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void sendFeedback() {
        // The feedback text is the only required field; name, ID and phone may go out as empty
        // strings.
        if (mEditTextFeedback.getText().toString().isEmpty()) {
            Toast.makeText(this, "請輸入意見內容", Toast.LENGTH_SHORT).show();
            return;
        }

        FeedbackData data = new FeedbackData();
        data.imageContent = mImageContents[0];
        data.imageContent2 = mImageContents[1];
        data.osType = "android";
        data.osVersion = Build.VERSION.RELEASE;
        data.phoneModel = Build.MODEL;
        data.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // appVersion stays null if the lookup of the app's own package fails; the rest of the
            // data is still sent.
            data.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        data.name = mEditTextName.getText().toString();
        data.twid = mEditTextTwid.getText().toString();
        data.phoneNum = mEditTextPhone.getText().toString();
        data.feedbackText = mEditTextFeedback.getText().toString();

        // Sending happens in SendFeedbackTask; onUploadDone takes its result bean and reports it.
        new SendFeedbackTask(this, data).execute();
    }

    public void onUploadDone(SendFeedbackTask.SendFeedbackResultBean result) {
        // Read once into a final local for the dialog listener: a success closes the screen after
        // confirm, while a failure keeps the filled form so the user can send again.
        final boolean close_activity_after_confirm = result.isSuccess();
        // Not cancelable, so back or an outside tap cannot dismiss it; the confirm button is the
        // only way out.
        new AlertDialog.Builder(this)
                .setMessage(result.getMessage())
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (close_activity_after_confirm) {
                            FeedbackActivity.this.finish();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Sets the shared title bar's title and makes its back image close this screen.
     */
    private void setupTitleBar() {
        TextView textview = (TextView) findViewById(R.id.textview_title_text);
        textview.setText("意見回饋");
        ImageView imageview = (ImageView) findViewById(R.id.imageview_back);
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackActivity.this.finish();
            }
        });
    }

    /**
     * What SendFeedbackTask posts. A null image content leaves its key out.
     */
    public class FeedbackData {
        /**
         * Base64 JPEG of the first picture slot, or null when none was picked; imageContent2 holds
         * the second slot the same way. The fields have no setters: the outer activity writes them
         * directly, since an outer class may reach an inner class's private fields.
         */
        private String imageContent;
        private String imageContent2;
        private String osType;
        private String osVersion;
        private String phoneModel;
        private String deviceId;
        /**
         * The app's versionName, or null when the lookup in sendFeedback failed.
         */
        private String appVersion;
        private String name;
        private String twid;
        private String phoneNum;
        private String feedbackText;

        public String getImageContent() {
            return imageContent;
        }

        public String getImageContent2() {
            return imageContent2;
        }

        public String getOsType() {
            return osType;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public String getPhoneModel() {
            return phoneModel;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getName() {
            return name;
        }

        public String getTwid() {
            return twid;
        }

        public String getPhoneNum() {
            return phoneNum;
        }

        public String getFeedbackText() {
            return feedbackText;
        }
    }
}
