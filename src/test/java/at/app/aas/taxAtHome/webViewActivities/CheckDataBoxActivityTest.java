/*
 * Checks when the back key may leave the data-box web screen. It finishes before any URL has
 * loaded, on a logout URL (with a query string too) and on the mobile signature page. On the inbox
 * page it stays and shows the upload_logout_info toast instead.
 */
package at.app.aas.taxAtHome.webViewActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import at.app.aas.taxAtHome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckDataBoxActivityTest {

    /**
     * A null url leaves the WebView as the activity set it up.
     */
    private static CheckDataBoxActivity openAt(String url) {
        CheckDataBoxActivity activity = Robolectric.buildActivity(CheckDataBoxActivity.class).setup().get();
        if (url != null) {
            ((WebView) activity.findViewById(R.id.webView)).loadUrl(url);
        }
        return activity;
    }

    @Test
    public void userLeavesOnlyFromStartPageLogoutOrMobileSignature() {
        CheckDataBoxActivity start = openAt(null);
        start.onBackPressed();
        assertTrue(start.isFinishing());

        // Before its first page has committed, the WebView has no URL; Robolectric's answers the
        // last loadUrl argument.
        CheckDataBoxActivity loading = openAt(null);
        ((WebView) loading.findViewById(R.id.webView)).loadUrl(null);
        loading.onBackPressed();
        assertTrue(loading.isFinishing());

        // On the inbox the user must log out first, so back only shows the hint.
        CheckDataBoxActivity inbox = openAt("https://finanzonline.bmf.gv.at/fon/databox.do");
        inbox.onBackPressed();
        assertFalse(inbox.isFinishing());
        assertEquals(inbox.getString(R.string.upload_logout_info), ShadowToast.getTextOfLatestToast());

        // The query string does not stop the URL from counting as a logout.
        CheckDataBoxActivity logout = openAt("https://finanzonline.bmf.gv.at/fon/logout.do?x=1");
        logout.onBackPressed();
        assertTrue(logout.isFinishing());

        // Leaving is also allowed mid-sign-in on the mobile signature page.
        CheckDataBoxActivity signature = openAt("https://www.handy-signatur.at/mobile/https-security-layer-request/default.aspx");
        signature.onBackPressed();
        assertTrue(signature.isFinishing());
    }
}
