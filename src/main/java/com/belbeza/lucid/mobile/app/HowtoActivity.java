/*
 * Shows an HTML help page read from the app's assets in a WebView; the intent may give the page
 * path and the action bar title, and each falls back to a default when missing or empty.
 */
package com.belbeza.lucid.mobile.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

public class HowtoActivity extends LucidActivity {

    public static final String TITLE_KEY = "_title";
    public static final String HOWTO_PAGE = "_howto_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.howto);

        String title = getIntent().getStringExtra(TITLE_KEY);
        if (StringUtils.isEmpty(title)) {
            title = getString(R.string.howto);
        }

        String howtoPage = getIntent().getStringExtra(HOWTO_PAGE);
        if (StringUtils.isEmpty(howtoPage)) {
            // Path relative to the assets root, as TextUtils reads it.
            howtoPage = "resources/howto.htm";
        }

        WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            webView.setHorizontalScrollBarEnabled(false);

            // Relative links and images in the page resolve against the assets "resources" folder,
            // whatever page was loaded.
            String baseUrl = "file:///android_asset/resources/";
            String data = TextUtils.getTextFromAssets(this, howtoPage);
            webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "");
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The up button simply finishes this activity, returning to the screen that opened it.
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
