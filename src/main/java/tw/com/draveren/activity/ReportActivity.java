/*
 * Shows the logged-in user's report screen. The download button builds a report URL from the login
 * kept by LoginUtil and starts DownloadReportTask to save the file as report.pdf in app-private
 * storage. onDownloadReportDone opens a saved file in a PDF viewer through a FileProvider content
 * URI, or shows a failure dialog. The title bar also opens AccountSetupActivity in normal mode.
 * onStart closes this screen once the stored login is gone, which is how a logout there takes
 * effect when the user returns.
 */
package tw.com.draveren.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.com.draveren.R;
import tw.com.draveren.model.UrlParam;
import tw.com.draveren.model.UserAccountInfo;
import tw.com.draveren.other.LoginUtil;
import tw.com.draveren.other.UrlUtil;
import tw.com.draveren.task.DownloadReportTask;

public class ReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        setupTitleBar();

        Button button = (Button) findViewById(R.id.button_download);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadReport();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // logged out in account setup
        if (LoginUtil.getLoginInfo(this) == null) {
            finish();
        }
    }

    private void downloadReport() {
        // Expects a stored login, which onStart checks for on each start; the values sent are the
        // stored ones, with the password as its MD5 hex.
        UserAccountInfo info = LoginUtil.getLoginInfo(this);

        List<UrlParam> params = new ArrayList<UrlParam>();
        params.add(new UrlParam("twid", info.getTwid()));
        params.add(new UrlParam("birthday", info.getBirthday()));
        params.add(new UrlParam("password", info.getPasswordMd5Hash()));

        String file_url = UrlUtil.genUrl("https://app.service-host.example/api/report.php", params);
        // Under getFilesDir, which is private to the app; the same path is passed for every
        // download.
        String local_path = new File(getFilesDir(), "report.pdf").getAbsolutePath();

        new DownloadReportTask(this, file_url, local_path).execute();
    }

    public void onDownloadReportDone(DownloadReportTask.DownloadReportResultBean result) {
        if (result.isSuccess()) {
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws; a content URI is needed because another app cannot open a private file path.
            Uri uri = FileProvider.getUriForFile(this, "tw.com.draveren.fileprovider", new File(result.getLocalFilePath()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Lets the viewer app read this one URI through this intent only.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("報告下載失敗")
                    .setPositiveButton(R.string.confirm, null)
                    .setCancelable(false)
                    .show();
        }
    }

    private void setupTitleBar() {
        TextView textview = (TextView) findViewById(R.id.textview_title_text);
        textview.setText("我的報告");
        ImageView imageview = (ImageView) findViewById(R.id.imageview_back);
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportActivity.this.finish();
            }
        });
        // Opened in MODE_NORMAL and with no account extra, unlike the first-time setup that
        // LoginActivity starts.
        LinearLayout button_account_setup = (LinearLayout) findViewById(R.id.button_account_setup);
        button_account_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportActivity.this, AccountSetupActivity.class);
                intent.putExtra("mode", AccountSetupActivity.MODE_NORMAL);
                startActivity(intent);
            }
        });
    }
}
