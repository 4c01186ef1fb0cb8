/*
 * Uploads one feedback report as a POST request on a background thread and reports the server's
 * verdict to FeedbackActivity. The constructor keeps the feedback data and the activity, weakly,
 * and builds an upload dialog. doInBackground serialises the data to a JSON string with
 * compileData, sends it, and parses the JSON reply into a SendFeedbackResultBean. onPostExecute
 * hides the dialog and calls onUploadDone if the activity is still alive.
 */
package tw.com.draveren.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.draveren.activity.FeedbackActivity;
import tw.com.draveren.other.DialogUtil;
import tw.com.draveren.other.StringUtil;

public class SendFeedbackTask extends AsyncTask<String, Integer, SendFeedbackTask.SendFeedbackResultBean>
{
    private ProgressDialog mProgressDialog;
    private WeakReference<FeedbackActivity> mWeakActivity;
    /**
     * Read on the background thread in doInBackground, so the data should not change after the
     * task starts.
     */
    FeedbackActivity.FeedbackData mFeedbackData;

    public SendFeedbackTask(FeedbackActivity activity, FeedbackActivity.FeedbackData feedbackData) {
        mProgressDialog = DialogUtil.createProgressDialog(activity, "上傳中...");
        mWeakActivity = new WeakReference<>(activity);
        mFeedbackData = feedbackData;
    }
    /**
     * Builds one flat JSON object from the feedback getters; a getter returning null leaves that
     * key out, since JSONObject.put with a null value removes the mapping. On JSONException it
     * returns an empty string, and that empty body is still posted.
     */
    private String compileData(FeedbackActivity.FeedbackData feedbackData)
    {
        String ans = "";
        try
        {
            JSONObject root = new JSONObject();
            root.put("imageContent", feedbackData.getImageContent());
            root.put("imageContent2", feedbackData.getImageContent2());
            root.put("os_type", feedbackData.getOsType());
            root.put("os_version", feedbackData.getOsVersion());
            root.put("phone_model", feedbackData.getPhoneModel());
            root.put("device_id", feedbackData.getDeviceId());
            root.put("app_version", feedbackData.getAppVersion());
            root.put("name", feedbackData.getName());
            root.put("twid", feedbackData.getTwid());
            root.put("phone_num", feedbackData.getPhoneNum());
            root.put("feedback_text", feedbackData.getFeedbackText());
            ans = root.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return ans;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog.show();
    }

    @Override
    protected SendFeedbackResultBean doInBackground(String... params) {
        String data = compileData(mFeedbackData);
        String resultText = "";
        try {
            // Content-Length must count bytes, not characters. A single Chinese character encodes
            // to 3 UTF-8 bytes, so the length comes from postData, not from data.length().
            byte[] postData = data.getBytes( Charset.forName ( "UTF-8" ));
            int    postDataLength = postData.length;

            URL url = new URL("https://app.feedback-service.example/api/feedback.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput( true );
            // Redirects are not followed, so the response read below is the one this URL itself
            // returns.
            conn.setInstanceFollowRedirects( false );
            conn.setRequestMethod( "POST" );
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty( "charset", "utf-8");
            conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
            conn.setUseCaches( false );

            // The body must be fully written and closed before getInputStream, which completes the
            // request and reads the reply.
            DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
            wr.write( postData );
            wr.flush();
            wr.close();

            // Throws for HTTP error statuses, so the catch turns those into "Error:" text and the
            // bean keeps success false.
            InputStream content = conn.getInputStream();
            resultText = StringUtil.convertInputStream(content);
        } catch (Exception e) {
            e.printStackTrace();
            resultText = "Error: " + e.getMessage();
        }

        SendFeedbackResultBean bean = new SendFeedbackResultBean();
        try
        {
            // Missing keys keep their defaults, so a reply of {"success":true} reports success
            // with an empty message.
            JSONObject root = new JSONObject(resultText);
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

    protected void onPostExecute(SendFeedbackResultBean result) {
        super.onPostExecute(result);
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mWeakActivity.get() != null)
        {
            mWeakActivity.get().onUploadDone(result);
        }
    }

    public class SendFeedbackResultBean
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
