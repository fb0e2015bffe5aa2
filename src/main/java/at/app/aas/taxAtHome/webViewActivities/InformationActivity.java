/*
 * Shows a web page in a full-screen WebView. It loads the "Site" extra when that is an http or
 * https URL, and otherwise the blog page from resources. The saved "locale" preference is applied
 * to the base context before loading. Closing through the up arrow or back runs closeActivity,
 * which finishes with a slide-down animation.
 */
package at.app.aas.taxAtHome.webViewActivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.app.aas.taxAtHome.R;

import java.util.Objects;

import report.LocaleContextWrapper;

public class InformationActivity extends AppCompatActivity {
    WebView webView;

    /**
     * Schließt das aktuelle Fenter und springt zur vorherigen Aktivität
     */
    private void closeActivity() {
        finish();
        // Must follow finish so that the exit uses the slide-down animation instead of the default
        // transition.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_fullscreen);
        Toolbar toolbar = findViewById(R.id.add_toolbar);
        webView = findViewById(R.id.webView);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getString(R.string.ab_action_information));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String locale = sharedPrefs.getString("locale", "AT");
        // Defaults to "AT" when no locale has been saved.
        LocaleContextWrapper.setLocale(getBaseContext(), locale);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("Site")) {
                String site = intent.getStringExtra("Site");
                // Trimmed so that a URL with surrounding spaces still passes the scheme check.
                // requireNonNull throws if the key exists but holds no string.
                site = Objects.requireNonNull(site).trim();
                // Any other scheme, for example "file" or "javascript", falls back to the blog
                // page, so only web pages are shown.
                if (isWebUrl(site)) {
                    webView.loadUrl(site);
                } else {
                    webView.loadUrl(getString(R.string.blog_main));
                }
            } else {
                webView.loadUrl(getString(R.string.blog_main));
            }
        } else {
            webView.loadUrl(getString(R.string.blog_main));
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
        }
        // After closeActivity, the up arrow still falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private static boolean isWebUrl(String url) {
        // The scheme is the text before the first colon, so "HTTPS:" passes through the
        // case-insensitive compare, while text without a scheme yields null and fails.
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }
}
