/*
 * Shows an online tax portal in a full-screen WebView with JavaScript and DOM storage enabled. A
 * snackbar hint appears whenever one of two login pages starts loading, and the back key first
 * walks back through the WebView history. Leaving through the up arrow, the done item or a back
 * press is allowed only on the start page, a logout page or a signature page. On any other page a
 * toast with the upload_logout_info text is shown and the activity stays open.
 */
package at.app.aas.taxAtHome.webViewActivities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.app.aas.taxAtHome.R;

import com.google.android.material.snackbar.Snackbar;

import report.LocaleContextWrapper;

public class CheckDataBoxActivity extends AppCompatActivity {
    WebView webView;
    Snackbar snackbar;

    /**
     * The snackbar action needs a listener for its button to appear. This one does nothing, so
     * tapping OK only dismisses the snackbar.
     */
    private static void onSnackbarClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_fullscreen);
        Toolbar toolbar = findViewById(R.id.add_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getString(R.string.action_data_box));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        webView = findViewById(R.id.webView);
        webView.loadUrl("https://finanzonline.bmf.gv.at/fon/");
        // Created once with indefinite length, so it stays visible until OK is tapped;
        // onPageStarted reuses it and only swaps its text.
        snackbar = Snackbar.make(
                webView,
                getString(R.string.check_lohnzettel),
                Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", CheckDataBoxActivity::onSnackbarClick);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(
                new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.i("Website++", url);
                        // Returning false makes the WebView load every link itself instead of
                        // handing it to another app; the URL is only logged.
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Both login pages set the same hint text, replacing the text given when
                        // the snackbar was created.
                        if (url.startsWith("https://finanzonline.bmf.gv.at/fon/login.do"))
                            snackbar.setText(R.string.check_data_box).show();
                        else if (url.startsWith("https://finanzonline.bmf.gv.at/fon/bklogin.do"))
                            snackbar.setText(R.string.check_data_box).show();
                        super.onPageStarted(view, url, favicon);
                    }
                }
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the page has history, the back key goes back one page; otherwise the default
        // handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_simple, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow and the done item both go through the same exit check. Any other item is
        // reported as handled without doing anything.
        if (id == android.R.id.home || id == R.id.action_save) {
            handleBackPress();
            return true;
        }
        return true;
    }

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    private void handleBackPress() {
        // A null URL, as before any page has loaded, also allows leaving.
        if (webView.getUrl() == null || webView.getUrl().equals("https://finanzonline.bmf.gv.at/fon/") || webView.getUrl().contains("https://finanzonline.bmf.gv.at/fon/logout.do") || webView.getUrl().contains("https://www.handy-signatur.at/mobile/https-security-layer-request/")) {
            this.finish();
        } else {
            Log.d("WEB-VIEW", webView.getUrl());
            Toast.makeText(this, getString(R.string.upload_logout_info), Toast.LENGTH_LONG).show();
        }
    }
}
