/*
 * Shows the policy page in a WebView and keeps the Agree button disabled until every page load it
 * has counted has finished. Agreeing opens ApplyActivity and closes this screen. A load error
 * hides the WebView and shows a dialog whose only button closes the screen.
 */
package tw.com.draveren.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.draveren.R;

public class AgreementActivity extends AppCompatActivity {

    private WebView mWebview;
    private ProgressBar mProgressBar;
    private Button mButtonAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);


        setupTitleBar();
        connectViews();

        setupWebview();
        // Stays disabled until the WebViewClient's load counter returns to zero in onPageFinished.
        enableButtonAgree(false);
        mWebview.loadUrl("https://app.service-host.example/policy.php");
    }

    private void enableButtonAgree(boolean status) {
        if (status) {
            mButtonAgree.setEnabled(true);
            mButtonAgree.setBackgroundResource(R.drawable.green_button_bg_selector);
        } else {
            mButtonAgree.setEnabled(false);
            mButtonAgree.setBackgroundResource(R.drawable.green_button_bg_disable);
        }
    }

    private void connectViews() {
        mWebview = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mButtonAgree = (Button) findViewById(R.id.button_agree);
        mButtonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here keeps the back button from returning to the agreement after
                // moving on.
                Intent intent = new Intent(AgreementActivity.this, ApplyActivity.class);
                startActivity(intent);
                AgreementActivity.this.finish();
            }
        });
    }

    private void setupTitleBar() {
        TextView textview = (TextView) findViewById(R.id.textview_title_text);
        textview.setText("註冊帳號");
        ImageView imageview = (ImageView) findViewById(R.id.imageview_back);
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgreementActivity.this.finish();
            }
        });
    }

    private void setupWebview() {
        mWebview.setWebViewClient(new WebViewClient() {

            // Counts loads in flight: shouldOverrideUrlLoading adds one, onPageStarted ensures at
            // least one, onPageFinished removes one. Example: start gives 1, a redirect gives 2,
            // the first finish gives 1, the second gives 0, which hides the progress bar and
            // enables Agree.
            private int loading_counter = 0;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Math.max counts a fresh load as one without counting a load twice when
                // shouldOverrideUrlLoading already added it.
                loading_counter = Math.max(loading_counter, 1);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                String message = "連線異常 [" + errorCode + "]";
                showErrorDialog(message);
                // The error dialog's button finishes the screen, so the hidden WebView is never
                // shown again.
                mWebview.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loading_counter++;
                // Loading in the same view and returning true keeps navigation inside this WebView
                // and counted by loading_counter.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading_counter--;
                if (loading_counter == 0) {
                    mProgressBar.setVisibility(View.GONE);
                    enableButtonAgree(true);
                }

            }


        });
    }

    /**
     * Not cancelable, so the only way out is the button, which closes the screen.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AgreementActivity.this.finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


}
