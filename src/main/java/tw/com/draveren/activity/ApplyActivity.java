/*
 * Collects an ID number, birthday and phone number, validates them, and sends an application
 * request. sendRegisterRequest checks the input, turns the birthday into dashed form, builds a URL
 * for the apply endpoint with UrlUtil, and starts an ApplyTask with it. onApplyDone takes that
 * task's result bean and shows its message in a dialog that closes the screen only on success.
 */
package tw.com.draveren.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tw.com.draveren.R;
import tw.com.draveren.model.UrlParam;
import tw.com.draveren.other.UrlUtil;
import tw.com.draveren.task.ApplyTask;

public class ApplyActivity extends AppCompatActivity {

    private EditText mEditTextTwid;
    private EditText mEditTextBirthday;
    private EditText mEditTextPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);

        setupTitleBar();
        connectViews();
        setupRegisterButton();

    }

    private void connectViews() {
        mEditTextTwid = (EditText) findViewById(R.id.edittext_twid);
        mEditTextBirthday = (EditText) findViewById(R.id.edittext_bday);
        mEditTextPhone = (EditText) findViewById(R.id.edittext_phone_num);
    }

    private void setupRegisterButton() {
        Button button = (Button) findViewById(R.id.button_register);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRegisterRequest();
            }
        });
    }

    /**
     * All fields are checked for emptiness first and lengths second, so an empty field gets its
     * own prompt. Only lengths are checked: the birthday must be exactly 8 characters and the
     * phone exactly 10; their characters are not checked.
     */
    private void sendRegisterRequest() {

        if (mEditTextTwid.getText().toString().isEmpty()) {
            showToast("請輸入身份證字號");
            return;
        }

        if (mEditTextBirthday.getText().toString().isEmpty()) {
            showToast("請輸入出生日期");
            return;
        }

        if (mEditTextPhone.getText().toString().isEmpty()) {
            showToast("請輸入手機號碼");
            return;
        }


        if (mEditTextBirthday.getText().toString().length() != 8) {
            showToast("請檢查出生日期");
            return;
        }

        if (mEditTextPhone.getText().toString().length() != 10) {
            showToast("請檢查手機號碼");
            return;
        }


        // normalize birth
        String str_birthday = "";
        {
            String birth_raw = mEditTextBirthday.getText().toString();
            // The birthday is taken as YYYYMMDD, so "19900115" becomes "1990-01-15"; the length
            // check above ensures all indexes up to 8 exist.
            str_birthday = birth_raw.substring(0, 4) + "-" + birth_raw.substring(4, 6) + "-" + birth_raw.substring(6, 8);
        }

        // Twid and phone are sent exactly as typed; only the birthday is reformatted.
        List<UrlParam> params = new ArrayList<UrlParam>();
        params.add(new UrlParam("twid", mEditTextTwid.getText().toString()));
        params.add(new UrlParam("birthday", str_birthday));
        params.add(new UrlParam("phone", mEditTextPhone.getText().toString()));


        String send_url = UrlUtil.genUrl("https://app.service-host.example/api/apply.php", params);


        // start asynctask
        ApplyTask task = new ApplyTask(this, send_url);
        // The task receives this activity and the complete request URL.
        task.execute();
    }

    /**
     * On failure the dialog leaves the form open with its input so the user can correct it and
     * resend.
     */
    public void onApplyDone(final ApplyTask.ApplyResultBean bean) {
        if (bean.isSuccess()) {
            showDialog(bean.getMessage(), true);
        } else {
            showDialog(bean.getMessage(), false);
        }
    }

    private void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    private void setupTitleBar() {
        TextView textview = (TextView) findViewById(R.id.textview_title_text);
        textview.setText("申請帳號");
        ImageView imageview = (ImageView) findViewById(R.id.imageview_back);
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplyActivity.this.finish();
            }
        });
    }

    /**
     * Not cancelable, so only the button dismisses it; the screen finishes only when the flag is
     * true.
     */
    private void showDialog(String message, final boolean close_activity_after_confirm) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (close_activity_after_confirm) {
                            ApplyActivity.this.finish();
                        }
                    }
                })
                .setCancelable(false)
                .show();

    }




}
