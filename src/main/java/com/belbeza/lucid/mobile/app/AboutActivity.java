/*
 * Shows an HTML page read from the app's assets in a WebView under an action-bar title, both of
 * which can come from intent extras. When an extra is missing or empty, the title falls back to
 * the "about" string and the page falls back to resources/about.htm. The up button closes the
 * screen. onLogoClick turns a view's tag into a link stored as a string resource and opens that
 * link in a browser.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

public class AboutActivity extends LucidActivity {

    private final String LOG_TAG = "AboutActivity";

    public static final String TITLE_KEY = "_title";

    public static final String ABOUT_PAGE = "_about_page";

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);

    // getStringExtra returns null when the extra is absent, so a missing key and an empty value
    // both end up with the default.
    String title = getIntent().getStringExtra(TITLE_KEY);
    if (StringUtils.isEmpty(title)) {
        title = getString(R.string.about);
    }

    String aboutPage = getIntent().getStringExtra(ABOUT_PAGE);
    if (StringUtils.isEmpty(aboutPage)) {
        aboutPage = "resources/about.htm";
    }

    WebView webView = (WebView)findViewById(R.id.web_view);
    if (webView != null) {
        webView.setHorizontalScrollBarEnabled(false);

        // Load the about page from assets.
        String baseUrl = "file:///android_asset/resources/";
        String data    = TextUtils.getTextFromAssets(this, aboutPage);
        // The page path is relative to the assets root, but the base URL points into resources/,
        // so relative links and images inside the HTML resolve against that folder.
        webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "");
        webView.setVisibility(View.VISIBLE);
    }

    // Enable back button.
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(title);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue;
    switch( item.getItemId()) {
        case android.R.id.home: // The up button for the action bar.
            finish();
            // Returning true marks the up press as handled so the superclass does not process it
            // again.
            retValue = true;
            break;
        default:
            retValue = super.onOptionsItemSelected(item);
            break;
    }
    return retValue;
}
public void onLogoClick(View view) {
    if (view.getTag() == null) {
        L.w(LOG_TAG, "onLogoClick, view has null tag!");

    } else {
        String   tag        = view.getTag().toString();
        // The tag names a string resource: a tag "logo" looks up R.string.logo_url. getIdentifier
        // returns 0 when no such resource exists, and then nothing is opened.
        int      resourceId = getResources().getIdentifier(tag + "_url", "string", getPackageName());
        if (resourceId == 0) {
            L.i(LOG_TAG, "onLogoClick, unable to find logo url resourceId");

        } else {
            String url = getResources().getString(resourceId);
            L.d(LOG_TAG, "onLogoClick, url: " + url);

            Intent i = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW with the BROWSABLE category asks for an app, such as a browser, that can
            // show the URL.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(Uri.parse(url));

            startActivity(i);
        }
    }
}

}
