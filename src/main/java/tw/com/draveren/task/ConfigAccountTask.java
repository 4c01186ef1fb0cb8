/*
 * Asks the server for account settings with one GET request off the main thread and hands the
 * parsed reply to AccountSetupActivity. The constructor builds the progress dialog and keeps the
 * activity weakly. onPreExecute shows the dialog, doInBackground downloads and fills a
 * ConfigResultBean, and onPostExecute hides the dialog and calls onConfigDone only if the activity
 * has not been collected.
 */
package tw.com.draveren.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import tw.com.draveren.activity.AccountSetupActivity;
import tw.com.draveren.other.DialogUtil;
import tw.com.draveren.other.StringUtil;

public class ConfigAccountTask extends AsyncTask<String, Integer, ConfigAccountTask.ConfigResultBean>
{
    private String mUrl = "";
    private ProgressDialog mProgressDialog;
    private WeakReference<AccountSetupActivity> mWeakActivity;

    public ConfigAccountTask(AccountSetupActivity activity, String url) {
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
    protected ConfigResultBean doInBackground(String... params) {
        String resultText = "";
        try {
            URL url = new URL(mUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            InputStream content = conn.getInputStream();
            resultText = StringUtil.convertInputStream(content);
        } catch (Exception e) {
            e.printStackTrace();
            // The "Error:" prefix makes the text unparsable as JSON, which leaves every bean field
            // at its default.
            resultText = "Error: " + e.getMessage();
        }

        ConfigResultBean bean = new ConfigResultBean();
        try
        {
            // Keys are read in order, and a JSONException on one stops the rest while keeping
            // those already set. For example, if "success" holds an object, getBoolean throws and
            // message, password and email all stay empty.
            JSONObject root = new JSONObject(resultText);
            if (root.has("success"))
            {
                bean.setSuccess(root.getBoolean("success"));
            }
            if (root.has("message"))
            {
                bean.setMessage(root.getString("message"));
            }
            if (root.has("password"))
            {
                // Copied as received from the reply's password key; no hashing takes place in this
                // class.
                bean.setPasswordMd5Hash(root.getString("password"));
            }
            if (root.has("email"))
            {
                bean.setEmail(root.getString("email"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bean;
    }

    protected void onPostExecute(ConfigResultBean result) {
        super.onPostExecute(result);
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mWeakActivity.get() != null)
        {
            mWeakActivity.get().onConfigDone(result);
        }
    }

    /**
     * Inner (non-static) class, so each instance belongs to a task instance. Every string defaults
     * to empty rather than null, so callers can read any getter without a null check.
     */
    public class ConfigResultBean
    {
        private boolean success = false;
        private String message = "";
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
