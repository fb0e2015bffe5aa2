package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.tax.TaxData;
import app.tax.TaxEntry;

import java.io.IOException;
import java.util.Map;

/**
 * Hands the app's usage events on to Firebase Analytics, one method per kind of event. Without
 * the measurement service (no Play services, no upload) Firebase records nothing.
 */
public class AnalyticsTracker {
    private final FirebaseAnalytics analytics;

    public AnalyticsTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /** A named action on a screen, e.g. ("start_news", "MainScreen"). */
    public void logEvent(String event, String screen) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        analytics.logEvent(event, bundle);
    }

    /** A named number, e.g. the tax year started. */
    public void trackValue(String event, int value) {
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
        analytics.logEvent(event, bundle);
    }

    public void trackChecklist() {
        analytics.logEvent("checklist_opened", null);
    }

    public void trackNews() {
        analytics.logEvent("news_opened", null);
    }

    /** A tax advisor shown on the map, with its place in the result list. */
    public void logPlace(Map<String, String> place, int index) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, place.get("place_name"));
        bundle.putLong(FirebaseAnalytics.Param.INDEX, index);
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /** The summary of a tax year was shown. */
    public void trackRecord(TaxData record) {
        Bundle bundle = new Bundle();
        bundle.putLong("year", record.getYear());
        analytics.logEvent("tax_record", bundle);
    }

    /**
     * A saved or changed entry: its category and amount, with the user's occupation. No title or
     * receipt leaves the device. IOException is declared for the callers, which catch it.
     */
    public void exportEntry(TaxEntry entry, String occupation) throws IOException {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, entry.getCategoryPath());
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, entry.getReducedAmount());
        bundle.putString("occupation", occupation);
        analytics.logEvent("entry_saved", bundle);
    }
}
