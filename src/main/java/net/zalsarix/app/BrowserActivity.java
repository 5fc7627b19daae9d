package net.zalsarix.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page named by the extra "type": "agb" (terms) or "datenschutz" (privacy).
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String type = getIntent().getStringExtra("type");
        // Any other value, or a missing extra, opens the terms page.
        int path = "datenschutz".equals(type) ? R.string.urlDatenschutz : R.string.urlAgb;

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.urlBase) + getString(path));
    }
}
