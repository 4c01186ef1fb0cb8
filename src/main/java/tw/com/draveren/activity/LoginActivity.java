/*
 * Logs a user in with ID, birth date and password fields, routes them by the result, and also
 * opens the apply flow and the feedback screen. sendLoginRequest checks the fields, turns the
 * eight-character birth date into dashed form, hashes the password, and builds a GET URL for
 * LoginTask. onLoginDone takes the task's result bean. A failed login shows the message in a
 * dialog. A first login goes to AccountSetupActivity with the account as an extra. Any other login
 * is stored through LoginUtil before ReportActivity opens.
 */
package tw.com.draveren.activity;

import android.content.Intent;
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
import tw.com.draveren.model.UserAccountInfo;
import tw.com.draveren.other.LoginUtil;
import tw.com.draveren.other.SecurityUtil;
import tw.com.draveren.other.UrlUtil;
import tw.com.draveren.task.LoginTask;

public class LoginActivity extends AppCompatActivity {

    private EditText mEditTextTwid;
    private EditText mEditTextBirthday;
    private EditText mEditTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setupTitleBar();
        connectViews();
    }

    private void connectViews() {
        mEditTextTwid = (EditText) findViewById(R.id.edittext_twid);
        mEditTextBirthday = (EditText) findViewById(R.id.edittext_bday);
        mEditTextPassword = (EditText) findViewById(R.id.edittext_password);

        Button button_login = (Button) findViewById(R.id.button_login);
        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLoginRequest();
            }
        });
        // Applying starts at the agreement screen, not the form; ApplyTest shows AgreementActivity
        // leading on to ApplyActivity.
        Button button_apply = (Button) findViewById(R.id.button_apply);
        button_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, AgreementActivity.class));
            }
        });
        Button button_feedback = (Button) findViewById(R.id.button_feedback);
        button_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, FeedbackActivity.class));
            }
        });
    }

    private void sendLoginRequest() {

        // The checks run in this order and stop at the first failure, so only one toast shows; the
        // length check comes after the empty check.
        if (mEditTextTwid.getText().toString().isEmpty()) {
            showToast("請輸入身份證字號");
            return;
        }

        if (mEditTextBirthday.getText().toString().isEmpty()) {
            showToast("請輸入出生日期");
            return;
        }

        if (mEditTextPassword.getText().toString().isEmpty()) {
            showToast("請輸入密碼");
            return;
        }

        // Only the length is checked: the date must be typed as eight characters, such as
        // 19900101, with no separators.
        if (mEditTextBirthday.getText().toString().length() != 8) {
            showToast("請檢查出生日期");
            return;
        }

        // normalize birth
        String str_birthday = "";
        {
            String birth_raw = mEditTextBirthday.getText().toString();
            // Split into four, two and two characters, so 19900101 becomes 1990-01-01, the form
            // the service is sent.
            str_birthday = birth_raw.substring(0, 4) + "-" + birth_raw.substring(4, 6) + "-" + birth_raw.substring(6, 8);
        }

        List<UrlParam> params = new ArrayList<UrlParam>();
        params.add(new UrlParam("twid", mEditTextTwid.getText().toString()));
        params.add(new UrlParam("birthday", str_birthday));
        // Only the MD5 hex of the password goes into the URL; the stored login and report requests
        // carry the same hex form, as the tests check against genMD5.
        params.add(new UrlParam("password", SecurityUtil.genMD5(mEditTextPassword.getText().toString())));

        // genUrl appends the three pairs as a query string and URL-encodes each value; the dashes
        // in the birth date stay as they are.
        String send_url = UrlUtil.genUrl("https://app.service-host.example/api/login.php", params);

        // start asynctask
        new LoginTask(this, send_url).execute();
    }

    public void onLoginDone(LoginTask.LoginResultBean bean) {
        // On failure the dialog only informs; the screen stays open so the user can correct the
        // fields.
        if (!bean.isSuccess()) {
            new AlertDialog.Builder(this)
                    .setMessage(bean.getMessage())
                    .setPositiveButton(R.string.confirm, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        // The account is built from the reply, not from the typed fields, so what gets stored or
        // passed on is what the service returned.
        UserAccountInfo info = new UserAccountInfo(bean.getTwid(), bean.getBirthday(), bean.getPasswordMd5Hash(), bean.getEmail());
        // A first login stores nothing here and passes the account as a Serializable extra;
        // AccountSetupTest expects the login after setup to reach ReportActivity.
        if (bean.isFirst()) {
            // account setup stores the login once it is done
            Intent intent = new Intent(this, AccountSetupActivity.class);
            intent.putExtra("mode", AccountSetupActivity.MODE_FIRST_TIME_SETUP);
            intent.putExtra("account", info);
            startActivity(intent);
        } else {
            // Must be stored before ReportActivity starts, because its onStart finishes it when
            // LoginUtil holds no login.
            LoginUtil.storeLoginInfo(this, info);
            startActivity(new Intent(this, ReportActivity.class));
        }
    }

    private void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the shared title bar's title and makes its back image close the screen.
     */
    private void setupTitleBar() {
        TextView textview = (TextView) findViewById(R.id.textview_title_text);
        textview.setText("登入");
        ImageView imageview = (ImageView) findViewById(R.id.imageview_back);
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.finish();
            }
        });
    }
}
