/*
 * Logs a user in with one GET request on a background thread and returns the parsed profile to
 * LoginActivity. The constructor builds the progress dialog and keeps the activity weakly.
 * doInBackground reads success and message first and calls extractSuccessString for the profile
 * fields only when success is true. onPostExecute then hides the dialog and calls onLoginDone if
 * the activity is still alive.
 */
package tw.com.draveren.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.draveren.activity.LoginActivity;
import tw.com.draveren.other.DialogUtil;
import tw.com.draveren.other.StringUtil;

public class LoginTask extends AsyncTask<String, Integer, LoginTask.LoginResultBean>
{
    private String mUrl = "";
    private ProgressDialog mProgressDialog;
    private WeakReference<LoginActivity> mWeakActivity;

    public LoginTask(LoginActivity activity, String url) {
        mUrl = url;
        mProgressDialog = DialogUtil.createProgressDialog(activity, "網路連線中...");
        mWeakActivity = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog.show();
    }

    @Override
    protected LoginResultBean doInBackground(String... params) {
        String resultText = "";
        try {
            URL url = new URL(mUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            InputStream content = conn.getInputStream();
            resultText = StringUtil.convertInputStream(content);
        } catch (Exception e) {
            e.printStackTrace();
            // Not valid JSON, so parsing fails below and the caller receives a bean with success
            // false and every string empty.
            resultText = "Error: " + e.getMessage();
        }

        LoginResultBean bean = new LoginResultBean();
        try
        {
            JSONObject root = new JSONObject(resultText);
            if (root.has("success"))
            {
                bean.setSuccess(root.getBoolean("success"));
            }
            if (root.has("message"))
            {
                bean.setMessage(root.getString("message"));
            }
            // Profile fields are read only on success. A reply of {"success":false,"email":"x"}
            // leaves email empty even though the key is present.
            if (bean.isSuccess())
            {
                // extractSuccessString mutates and returns the same bean. If it throws partway,
                // this assignment is skipped, but the fields it had already set stay in bean,
                // which is still returned.
                bean = extractSuccessString(bean, root);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bean;
    }

    /**
     * Copies each optional profile key into the bean in a fixed order: type, first, twid,
     * birthday, phone, password, email. Absent keys keep their defaults. A JSONException, for
     * instance when "first" cannot be read as a boolean, stops the copying and propagates to
     * doInBackground. The fields set before the failure remain, and success stays true.
     */
    private LoginResultBean extractSuccessString(LoginResultBean bean, JSONObject root) throws JSONException
    {
        if (root.has("type"))
        {
            bean.setType(root.getString("type"));
        }
        if (root.has("first"))
        {
            bean.setFirst(root.getBoolean("first"));
        }
        if (root.has("twid"))
        {
            bean.setTwid(root.getString("twid"));
        }
        if (root.has("birthday"))
        {
            bean.setBirthday(root.getString("birthday"));
        }
        if (root.has("phone"))
        {
            bean.setPhone(root.getString("phone"));
        }
        if (root.has("password"))
        {
            // The password value is stored exactly as the server sent it; nothing is hashed here.
            bean.setPasswordMd5Hash(root.getString("password"));
        }
        if (root.has("email"))
        {
            bean.setEmail(root.getString("email"));
        }

        return bean;
    }
    protected void onPostExecute(LoginResultBean result) {
        super.onPostExecute(result);
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mWeakActivity.get() != null)
        {
            mWeakActivity.get().onLoginDone(result);
        }
    }

    /**
     * Starts with success false, first false and all strings empty, so a failed login still yields
     * a complete object the activity can read without null checks.
     */
    public class LoginResultBean
    {
        private boolean success = false;
        private String message = "";
        private String type = "";
        private boolean first = false;
        private String twid = "";
        private String birthday = "";
        private String phone = "";
        private String passwordMd5Hash = "";
        private String email = "";

        public String getPasswordMd5Hash() {
            return passwordMd5Hash;
        }

        public void setPasswordMd5Hash(String passwordMd5Hash) {
            this.passwordMd5Hash = passwordMd5Hash;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isFirst() {
            return first;
        }

        public void setFirst(boolean first) {
            this.first = first;
        }

        public String getTwid() {
            return twid;
        }

        public void setTwid(String twid) {
            this.twid = twid;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }


        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

}
