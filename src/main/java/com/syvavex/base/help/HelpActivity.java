package com.syvavex.base.help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Locale;

/**
 * Shows a help page. The caller names the page by an extra whose key is the page address and
 * whose value is true; {lang} in it becomes the device language, or English when the page does not
 * exist in that language.
 */
public class HelpActivity extends Activity {
    private static final String ASSETS = "file:///android_asset/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        for (String address : extras.keySet()) {
            if (extras.getBoolean(address)) {
                webView.loadUrl(localize(address));
                return;
            }
        }
    }

    private String localize(String address) {
        String page = address.replace("{lang}", Locale.getDefault().getLanguage());
        if (page.startsWith(ASSETS) && !assetExists(page.substring(ASSETS.length()))) {
            page = address.replace("{lang}", "en");
        }
        return page;
    }

    private boolean assetExists(String path) {
        try {
            getAssets().open(path).close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
