package com.melvaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;

/**
 * Shows one web page: the url, the title and whether there is a menu come with the intent.
 */
public class WebViewActivity extends BaseActivity {

    protected Context context = this;

    private WebView webView;

    public static void startWithUrl(Context context, String url) {
        startWithUrlAndTitle(context, url, "", false);
    }

    public static void startWithUrlAndTitle(Context context, String url, String title, boolean hasMenu) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("extra.url", url);
        intent.putExtra("extra.title", title);
        intent.putExtra("extra.hasMenu", hasMenu);
        context.startActivity(intent);
    }

    /**
     * The page is shown in the given theme, e.g. the finance one for the service window pages.
     */
    public static void startWithTheme(Context context, int theme, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("extra.theme", theme);
        intent.putExtra("extra.url", url);
        intent.putExtra("extra.title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra("extra.theme", 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        findWidget();
        initWidget();

        if (getIntent().getBooleanExtra("extra.clearCache", false)) {
            webView.clearCache(true);
        }
        webView.loadUrl(getIntent().getStringExtra("extra.url"));
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        webView = (WebView) findViewById(R.id.web_view_wv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        String title = getIntent().getStringExtra("extra.title");
        mTitleTv.setText(title == null ? "" : title);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getIntent().getBooleanExtra("extra.hasMenu", false)) {
            getMenuInflater().inflate(R.menu.menu_web_view, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the page reports a finished payment; screens that sell something act on it.
     */
    public void onPaySuccess() {
    }
}
