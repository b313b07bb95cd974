/*
 * Shows a titled web page taken from the "title" and "url" intent extras, and makes Back return to
 * that starting page before leaving. It finishes at once when the intent has no extras.
 */
package com.bratanex.dialer.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bratanex.dialer.R;

public class WebviewActivity extends android.support.v7.app.AppCompatActivity {
    private String url;
    private WebView webView;
    private String loadedUrl;

    @Override
    public void onBackPressed() {
        // loadedUrl holds the last page that finished loading. If it differs from the start URL,
        // Back reloads the start page, and only a later Back, once that page has loaded, leaves.
        if (url != null && !url.equals(loadedUrl))
            webView.loadUrl(url);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Bundle args = getIntent().getExtras();
        // With no extras there is nothing to show, so the activity closes before the web view is
        // set up. onBackPressed then sees a null url and goes back normally.
        if (args == null) {
            finish();
            return;
        }

        String title = args.getString("title");
        url = args.getString("url");
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultFontSize(getResources().getDimensionPixelSize(R.dimen.text_size_normal));
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
        // Records each finished page URL for onBackPressed.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                loadedUrl = pageUrl;
            }
        });
    }
}
