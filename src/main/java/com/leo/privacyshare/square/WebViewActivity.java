/*
 * Shows one web page, passed in the "WEBVIEW_URL" intent extra, inside a WebView under a title bar
 * whose back control closes the screen and whose title follows the page. A missing or empty extra
 * closes the activity at once. Every load, links followed inside the page included, goes through
 * loadUrl. loadUrl hides the WebView behind a loading image until PageClient reports the page
 * finished or failed.
 */
package com.leo.privacyshare.square;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.widget.CommonTitleBar;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private CommonTitleBar titleBar;
    private String url;
    private ImageView loadingImage;
    private static final String TAG = WebViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = (WebView)findViewById(R.id.webview);
        loadingImage = (ImageView)findViewById(R.id.ld_imageview);
        titleBar = (CommonTitleBar)findViewById(R.id.title);
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        url = getIntent().getStringExtra("WEBVIEW_URL");
        if(TextUtils.isEmpty(url)) {
            finish();
        } else {
            webView.setWebViewClient(new PageClient());
            WebSettings settings = webView.getSettings();
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            settings.setJavaScriptEnabled(true);

            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            loadUrl(url);

            WebChromeClient chromeClient = new WebChromeClient() {

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    titleBar.setTitle(title);

                }
            };

            webView.setWebChromeClient(chromeClient);
        }
    }

    private final class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Calling loadUrl and returning true keeps the WebView from loading the url a second
            // time and makes in-page navigation show the loading image too.
            loadUrl(url);
            LogUtils.info(TAG, "shouldOverrideUrlLoading");
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.info(TAG, "onReceivedError");
            // An error also ends the loading state, so the WebView becomes visible again instead
            // of staying behind the image.
            webView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.info(TAG, "onPageFinished");
            webView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the WebView while a page loads; the finish and error callbacks of PageClient undo
     * this.
     */
    private void loadUrl(String url) {
        loadingImage.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        webView.loadUrl(url);

    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView and only then leaves the
        // screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
