/*
 * Sends one GET request off the main thread and turns the JSON reply into an ApplyResultBean for
 * ApplyActivity. The constructor builds the progress dialog and keeps the activity weakly.
 * onPreExecute shows the dialog, doInBackground fetches and parses, and onPostExecute, back on the
 * main thread, hides the dialog and passes the bean to onApplyDone if the activity still exists. A
 * failed request or an unparsable reply gives a bean with success false and an empty message.
 */
package tw.com.draveren.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import tw.com.draveren.activity.ApplyActivity;
import tw.com.draveren.other.DialogUtil;
import tw.com.draveren.other.StringUtil;

public class ApplyTask extends AsyncTask<String, Integer, ApplyTask.ApplyResultBean>
{
    private String mUrl = "";
    private ProgressDialog mProgressDialog;
    /**
     * Held weakly so a pending request does not keep a closed activity in memory; onPostExecute
     * checks it before calling back.
     */
    private WeakReference<ApplyActivity> mWeakActivity;

    public ApplyTask(ApplyActivity activity, String url) {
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
    protected ApplyResultBean doInBackground(String... params) {
        String resultText = "";
        try {
            URL url = new URL(mUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            InputStream content = conn.getInputStream();
            resultText = StringUtil.convertInputStream(content);
        } catch (Exception e) {
            e.printStackTrace();
            // This text is not JSON, so the parse below throws and the bean keeps its defaults.
            // HTTP error statuses end here too, because getInputStream throws for them.
            resultText = "Error: " + e.getMessage();
        }

        ApplyResultBean bean = new ApplyResultBean();
        try
        {
            JSONObject root = new JSONObject(resultText);
            // A missing key leaves its default in place, so a reply of {"success":true} gives
            // success true with an empty message.
            if (root.has("success"))
            {
                bean.setSuccess(root.getBoolean("success"));
            }
            if (root.has("message"))
            {
                bean.setMessage(root.getString("message"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bean;
    }

    protected void onPostExecute(ApplyResultBean result) {
        super.onPostExecute(result);
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mWeakActivity.get() != null)
        {
            mWeakActivity.get().onApplyDone(result);
        }
    }

    public class ApplyResultBean
    {
        private boolean success = false;
        private String message = "";

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

}
