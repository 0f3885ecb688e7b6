/*
 * Shows the web page whose URI arrives as the launching intent's data in a WebView. A title bar
 * mirrors the page title, a back button is enabled only while the WebView has history, and a close
 * button ends the activity. When a page asks for a file, the chrome client stores the WebView's
 * callback in a field and starts a picker activity under INPUT_FILE_REQUEST_CODE. onActivityResult
 * later hands the picked URI back through that stored callback and clears the field. The WebView's
 * own resume and pause follow the activity's.
 */
package com.kakao.selka.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.kakao.selka.R;
import com.kakao.selka.util.L;

public class BrowserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sent as the picker intent's type, as one comma-separated string that mixes image and archive
     * MIME types.
     */
    private static final String TYPE_IMAGE = "image/jpeg,image/png,application/x-compressed,application/zip";

    /**
     * Tags picker launches so onActivityResult can tell their results apart; results with any
     * other request code go straight to the superclass.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;

    private WebView mWebView;
    private Button mBrowserBackButton;
    private TextView mBrowserTitle;
    /**
     * Pending callback from the openFileChooser path, answered with a single URI; it is null when
     * no such pick is in progress.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser, answered with an array of URIs; a new request first
     * answers any earlier one with null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ColorFilter mNotDimmedFilter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without intent data there is nothing to load, so the activity finishes before any layout
        // is set.
        Uri data = getIntent().getData();

        if (data == null) {
            finish();
        } else {
            String url = data.toString();
            if (url == null)
                finish();

            setContentView(R.layout.activity_browser);

            initView(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            // From Lollipop on, the array callback is used and FileChooserParams.parseResult turns
            // the result code and intent into URIs; a null callback means no pick is pending, so
            // the result goes to the superclass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                // Cleared so that a later result cannot answer the same callback a second time.
                mFilePathCallback = null;
            } else {
                if (mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                // Stays null when the picker returned no intent or an intent without data, and is
                // passed to the callback as null.
                Uri result = null;
                if (intent != null && intent.getData() != null) {
                    // a result without a scheme is treated as a local file
                    result = TextUtils.isEmpty(intent.getData().getScheme()) ?
                            intent.getData().buildUpon().scheme("file").build() : intent.getData();
                }
                L.d(getClass().getName(), "openFileChooser : " + result);
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null)
            mWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null)
            mWebView.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browser_back:
                browserBack();
                break;
            case R.id.browser_close:
                finish();
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back walks the page history first and leaves the activity only when there is
        // none.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Wires the buttons and both WebView clients before loadUrl, so the first page's title and
     * finish events reach them. The back button starts disabled because a fresh WebView has no
     * history to go back to.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView(String url) {
        findViewById(R.id.browser_close).setOnClickListener(this);

        mBrowserBackButton = (Button) findViewById(R.id.browser_back);
        mBrowserBackButton.setOnClickListener(this);
        mBrowserBackButton.setEnabled(false);

        mBrowserTitle = (TextView) findViewById(R.id.browser_title);

        mWebView = (WebView) findViewById(R.id.browser_webview);
        mWebView.setWebViewClient(new BrowserWebViewClient());
        mWebView.setWebChromeClient(new BrowserWebChromeClient());

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is on, but file access is off; the two file-URL settings exist only from
        // Jelly Bean, hence the version check around them.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        mWebView.loadUrl(url);
    }

    /**
     * Unlike onBackPressed, the on-screen back button never closes the activity; with no history
     * it does nothing.
     */
    private void browserBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    /**
     * Feeds each received page title into the title bar and turns page file requests into picker
     * launches.
     */
    private class BrowserWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            mBrowserTitle.setText(title);
        }

        // file chooser entry point of older WebView versions
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            L.d(getClass().getName(), "openFileChooser : " + acceptType + "/" + capture);
            // Stores the single-URI callback for onActivityResult and opens the generic picker,
            // since this path supplies no ready-made intent.
            mUploadMessage = uploadFile;
            showFileChooser(null);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            L.d("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");
            // An earlier unanswered request is answered with null before the field is overwritten,
            // so its callback is not left waiting.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showFileChooser(fileChooserParams.createIntent());
            } else {
                showFileChooser(null);
            }
            // Returning true tells the WebView that this client will answer filePathCallback.
            return true;
        }

        /**
         * Both branches set TYPE_IMAGE as the type, which replaces whatever type createIntent put
         * on the intent. A null intent gets a fresh ACTION_GET_CONTENT intent limited to openable
         * content.
         */
        private void showFileChooser(Intent intent) {
            if (intent != null) {
                intent.setType(TYPE_IMAGE);
                startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
            } else {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType(TYPE_IMAGE);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(i, INPUT_FILE_REQUEST_CODE);
            }
        }
    }

    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page load the back button is enabled or disabled to match whether the
            // WebView can go back.
            mBrowserBackButton.setEnabled(mWebView.canGoBack());
        }
    }
}
