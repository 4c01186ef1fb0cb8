/*
 * Downloads one file from a URL to a local path on a background thread and reports the outcome to
 * ReportActivity. onPreExecute shows a non-cancelable dialog when the activity is still alive.
 * doInBackground copies the response body to the file. onPostExecute hides the dialog and passes a
 * bean with the success flag and the target path to onDownloadReportDone.
 */
package tw.com.draveren.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import tw.com.draveren.activity.ReportActivity;

public class DownloadReportTask extends AsyncTask<Void, Void, DownloadReportTask.DownloadReportResultBean>
{
    private final String TAG = "Download";
    private WeakReference<ReportActivity> mWeakActivity;
    private ProgressDialog dialog;
    private String file_url;
    /**
     * Target file path; it is opened with FileOutputStream, so an existing file there is
     * overwritten, not appended to.
     */
    private String local_path;

    public DownloadReportTask(ReportActivity activity, String strFileUrl, String strLocalPath){
        mWeakActivity = new WeakReference<>(activity);
        file_url = strFileUrl;
        local_path = strLocalPath;
    }

    @Override
    protected void onPreExecute() {
        Activity activity = mWeakActivity.get();
        if (activity != null)
        {
            // The dialog is created here rather than in the constructor, so it exists only if the
            // activity was still reachable when the task started.
            dialog = new ProgressDialog(mWeakActivity.get());
            dialog.setCancelable(false);
            dialog.setMessage("下載資料中...");
            dialog.show();
        }

    }

    @Override protected void onPostExecute(DownloadReportResultBean result) {
        if(dialog.isShowing()){
            dialog.dismiss();
        }

        ReportActivity activity = mWeakActivity.get();
        if (activity != null)
        {
            activity.onDownloadReportDone(result);
        }

    }

    @Override
    protected DownloadReportResultBean doInBackground(Void... params) {
        DownloadReportResultBean bean = new DownloadReportResultBean();
        // Set before the try, so the path is reported even when the download fails.
        bean.setLocalFilePath(local_path);
        InputStream input = null;
        OutputStream output = null;
        try {
            File outFile = new File(local_path);

            URL url = new URL(file_url);
            URLConnection connection = url.openConnection();
            // Both limits are 30000 ms, that is 30 seconds, for connecting and for each wait on a
            // read.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.connect();
            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(outFile);

            byte data[] = new byte[1024];
            int count;
            // read returns up to 1024 bytes, or -1 at the end of the stream. Only count bytes are
            // written, so a final read of 300 bytes writes 300, not the whole buffer.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // Reached only after every byte is written and both streams are closed. An exception
            // anywhere above skips it, and the catch records failure; a partly written file may
            // remain at local_path.
            bean.setSuccess(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bean.setSuccess(false);
        }
        finally
        {
            // Closes what an exception left open; closing again after success does nothing.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return bean;
    }

    public class DownloadReportResultBean
    {
        private boolean success = false;
        private String localFilePath = "";

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getLocalFilePath() {
            return localFilePath;
        }

        public void setLocalFilePath(String localFilePath) {
            this.localFilePath = localFilePath;
        }
    }
}
