/*
 * Lets the user change the password and e-mail of an account whose ID number and birthday are
 * shown read-only. onCreate reads the "mode" extra, and onStart then loads the account, either
 * from the "account" extra for first-time setup or from LoginUtil's stored login. checkAndSend
 * validates the input, works out whether anything changed, and starts a ConfigAccountTask with a
 * URL carrying the password hash and e-mail. onConfigDone takes that task's result bean; on
 * success it writes the returned values into the account and stores it.
 */
package tw.com.draveren.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.draveren.R;
import tw.com.draveren.model.UrlParam;
import tw.com.draveren.model.UserAccountInfo;
import tw.com.draveren.other.LoginUtil;
import tw.com.draveren.other.SecurityUtil;
import tw.com.draveren.other.UrlUtil;
import tw.com.draveren.task.ConfigAccountTask;

public class AccountSetupActivity extends AppCompatActivity {

    /**
     * Compared against the "mode" extra in onStart; any other value, including the field's default
     * 0, makes onStart load the stored login instead of the passed account.
     */
    public static final int MODE_NORMAL = 100;
    public static final int MODE_FIRST_TIME_SETUP = 200;
    /**
     * Set in onCreate, which runs before onStart reads it to choose where the account comes from.
     */
    private int mMode = 0;

    private EditText mEditTextTwid;
    private EditText mEditTextBirth;
    private EditText mEditTextPassword;
    private EditText mEditTextPasswordRe;
    private EditText mEditTextEmail;
    /**
     * Baseline for change detection in checkAndSend; onConfigDone updates it in place on success
     * and persists it.
     */
    private UserAccountInfo mUserAccountInfoOriginal = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, since the first fields are
        // disabled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_account_setup);
        setupTitleBar();
        connectViews();
        // The launching intent must carry extras with "mode".
        mMode = getIntent().getExtras().getInt("mode");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // get userAccountInfo
        if (mMode == MODE_FIRST_TIME_SETUP) {
            // In first-time setup the account is passed in the intent as a Serializable under
            // "account".
            mUserAccountInfoOriginal = (UserAccountInfo) getIntent().getSerializableExtra("account");
        } else {
            mUserAccountInfoOriginal = LoginUtil.getLoginInfo(this);
        }

        // set twid and birth
        mEditTextTwid.setText(mUserAccountInfoOriginal.getTwid());
        // Twid and birthday identify the account and are sent unchanged, so only password and
        // e-mail are editable.
        mEditTextTwid.setEnabled(false);
        mEditTextBirth.setText(mUserAccountInfoOriginal.getBirthday());
        mEditTextBirth.setEnabled(false);

        // prefill original email
        mEditTextEmail.setText(mUserAccountInfoOriginal.getEmail());
    }

    private void connectViews() {
        mEditTextTwid = (EditText) findViewById(R.id.edittext_twid);
        mEditTextBirth = (EditText) findViewById(R.id.edittext_bday);
        mEditTextPassword = (EditText) findViewById(R.id.edittext_password);
        mEditTextPasswordRe = (EditText) findViewById(R.id.edittext_password_re);
        mEditTextEmail = (EditText) findViewById(R.id.edittext_email);

        // connect button
        Button button = (Button) findViewById(R.id.button_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAndSend();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure with a toast: passwords match, password
     * length, e-mail format, then whether anything changed. Example: both password fields empty
     * and e-mail equal to the stored one gives "帳號未異動" and no request is sent.
     */
    private void checkAndSend() {
        // confirm password
        {
            String str_password = mEditTextPassword.getText().toString();
            String str_password_re = mEditTextPasswordRe.getText().toString();
            // Matching is checked first, so when the fields differ the user is told to re-confirm
            // rather than to fix the format.
            if (!str_password.equals(str_password_re)) {
                Toast.makeText(this, "請確認密碼", Toast.LENGTH_SHORT).show();
                return;
            }
            // check password format
            if (!(str_password.isEmpty() && str_password_re.isEmpty())) {
                if (!checkPasswordFormat(mEditTextPassword.getText().toString())) {
                    Toast.makeText(this, "請檢查密碼格式", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // check email format
        {
            if (!checkEmailFormat(mEditTextEmail.getText().toString())) {
                Toast.makeText(this, "請檢查 e-mail 格式", Toast.LENGTH_SHORT).show();
                return;
            }

        }

        // check what changed
        boolean password_changed = false;
        // The request always carries a hash: the new one if the password changed, otherwise the
        // stored one.
        String new_password_md5_hash = "";
        {
            String password_str = mEditTextPassword.getText().toString();
            if (password_str.isEmpty()) {
                password_changed = false;
                new_password_md5_hash = mUserAccountInfoOriginal.getPasswordMd5Hash();
            } else {
                // not empty
                if (!mUserAccountInfoOriginal.getPasswordMd5Hash().equals(SecurityUtil.genMD5(password_str))) {
                    // hash differs: password changed
                    password_changed = true;
                    new_password_md5_hash = SecurityUtil.genMD5(password_str);
                } else {
                    password_changed = false;
                    new_password_md5_hash = mUserAccountInfoOriginal.getPasswordMd5Hash();
                }
            }
        }

        String new_email = mEditTextEmail.getText().toString();
        if ( new_email.isEmpty()) {
            Toast.makeText(this, "請輸入 e-mail", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean email_changed = !mUserAccountInfoOriginal.getEmail().equals(new_email);


        // check changed
        if (!password_changed && !email_changed) {
            Toast.makeText(this, "帳號未異動", Toast.LENGTH_SHORT).show();
            return;
        }


        // gen url
        String twid = mUserAccountInfoOriginal.getTwid();
        String birthday = mUserAccountInfoOriginal.getBirthday();

        // Twid and birthday come from the loaded account, not from the disabled fields.
        List<UrlParam> params = new ArrayList<UrlParam>();
        params.add(new UrlParam("twid", twid));
        params.add(new UrlParam("birthday", birthday));
        params.add(new UrlParam("password", new_password_md5_hash));
        params.add(new UrlParam("email", new_email));

        // UrlUtil.genUrl combines the config endpoint with the four params above.
        String send_url = UrlUtil.genUrl("https://app.service-host.example/api/config.php", params);

        // start task
        new ConfigAccountTask(this, send_url).execute();
    }

    /**
     * On success the account takes the e-mail and hash returned in the bean rather than the typed
     * values, is saved through LoginUtil, and the confirming dialog then closes the screen; on
     * failure the dialog leaves the screen open for another try.
     */
    public void onConfigDone(ConfigAccountTask.ConfigResultBean configResultBean) {
        if (configResultBean.isSuccess()) {
            // change stored data
            mUserAccountInfoOriginal.setEmail(configResultBean.getEmail());
            mUserAccountInfoOriginal.setPasswordMd5Hash(configResultBean.getPasswordMd5Hash());
            LoginUtil.storeLoginInfo(this, mUserAccountInfoOriginal);

            showDialog(configResultBean.getMessage(), true);
        } else {
            showDialog(configResultBean.getMessage(), false);
        }
    }

    /**
     * The dialog is not cancelable, so only its button dismisses it; the screen finishes only when
     * the flag is true.
     */
    private void showDialog(String message, final boolean close_activity_after_confirm) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (close_activity_after_confirm) {
                            AccountSetupActivity.this.finish();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }


    private boolean checkEmailFormat(String email) {
        // Local part uses letters, digits and the listed symbols, the domain uses letters, digits,
        // dots and hyphens, and neither class includes '@', so exactly one '@' is accepted.
        // Example: "a.b@x-y.com" matches; "a@b@c" and "a@" do not.
        String regex = "^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$";

        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(email);

        return m.matches();
    }

    private boolean checkPasswordFormat(String password) {
        // Valid lengths are 4 to 10 inclusive: "abc" fails, "abcd" passes, an 11-character
        // password fails.
        if (password.length() > 10 || password.length() < 4) {
            return false;
        }

        return true;
    }

    private void setupTitleBar() {
        TextView textview = (TextView) findViewById(R.id.textview_title_text);
        textview.setText("帳號設定");
        ImageView imageview = (ImageView) findViewById(R.id.imageview_back);
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountSetupActivity.this.finish();
            }
        });
        LinearLayout button_logout = (LinearLayout) findViewById(R.id.button_logout);
        button_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });

    }

    /**
     * Confirming clears the stored login through LoginUtil and closes this screen; cancel only
     * dismisses the non-cancelable dialog.
     */
    private void showLogoutDialog() {

        new AlertDialog.Builder(this)
                .setMessage("您確定要登出嗎？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LoginUtil.clearLoginInfo(AccountSetupActivity.this);
                        AccountSetupActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setCancelable(false)
                .show();
    }
}
