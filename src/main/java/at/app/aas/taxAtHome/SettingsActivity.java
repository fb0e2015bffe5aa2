/*
 * Shows the app's settings screen and reacts to each change the user makes. The activity sets up a
 * toolbar and hosts SettingsFragment, passing itself in as the context before the fragment is
 * added. The fragment loads the preference XML and registers itself as the change listener on six
 * preferences. List preferences show the label of their stored value as their summary.
 * onPreferenceChange stores list values itself, keeps Firebase topic subscriptions in line with
 * the notification switch and category selection, and saves the chosen country under "locale".
 */
package at.app.aas.taxAtHome;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.Set;

/**
 * The settings entry screen. It enables the user to customize the app to their needs.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The toolbar layout must be set before findViewById can find the toolbar and install it
        // as the action bar.
        setContentView(R.layout.settings_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The context is handed over before the transaction so the change listener can open the
        // default shared preferences once the user edits something.
        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.setContext(this);

        getFragmentManager().beginTransaction()
                .replace(R.id.pref_content, settingsFragment)
                .commit();

    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private SwitchPreference notificationSwitch;
        private SwitchPreference externalizeFilesSwitch;
        private ListPreference cameraResolutionPref;
        private ListPreference notificationColorPref;
        private ListPreference countryPref;
        private MultiSelectListPreference notificationInfoPref;
        /**
         * These are parallel arrays filled in onCreate. Each values array holds the stored
         * preference values, and the names array holds the summary label at the same index.
         */
        private String[] countryValues;
        private String[] countryNames;
        private String[] cameraResolutionValues;
        private String[] cameraResolutionNames;
        private String[] ledColorValues;
        private String[] ledColorNames;
        /**
         * This is set by setContext. onPreferenceChange reads the default preferences through it.
         */
        private Context context;
        /**
         * This stays null until the first onPreferenceChange call, and changeLocale reads it, so
         * changeLocale may only run from that handler.
         */
        private SharedPreferences prefs;

        /**
         * Scans the set linearly with equals. An empty set gives false.
         */
        private boolean containsString(Set<String> values, String value){
            for (String stringVal : values)
                if (stringVal.equals(value))
                    return true;
            return false;
        }

        /**
         * Returns the index of the first entry equal to value once both are trimmed, so " b" in
         * {"a","b"} gives 1. When nothing matches it returns 0, which makes the summary fall back
         * to the first label instead of indexing out of bounds. A null value throws on trim.
         */
        private int indexOfValue(String value, String[] values) {
            int i = 0;
            for (String val :values) {
                if (val.trim().equals(value.trim()))
                    return i;
                i++;
            }
            return 0;
        }

        private void changeLocale(Context context, String country){

            // The locale comes from the stored "locale" preference, defaulting to "AT". The
            // country argument only fills the label in the toast.
            Locale myLocale = new Locale(prefs.getString("locale","AT"));
            Log.i("LOCALE_Prefs",String.valueOf(myLocale));
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            conf.setLocale(myLocale);
            Toast.makeText(context, String.format("Du hast deinen Steuersitz verändert. Damit die alle Funktionen für %s hast bitte App neu starten!",country), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Resources res = getResources();

            // These arrays must be loaded before the lookups below, which index into them to build
            // the summaries.
            ledColorValues = res.getStringArray(R.array.colors_values_led);
            ledColorNames = res.getStringArray(R.array.colors_led);
            cameraResolutionValues = res.getStringArray(R.array.cam_resolution_values);
            cameraResolutionNames = res.getStringArray(R.array.cam_resolution);
            countryValues = res.getStringArray(R.array.country_values);
            countryNames = res.getStringArray(R.array.country);

            // This must run before findPreference. Each cast below expects its key to exist in
            // this XML with the matching preference type.
            addPreferencesFromResource(R.xml.preferences);

            notificationSwitch = (SwitchPreference) getPreferenceScreen().findPreference("pref_key_notification_get");
            notificationSwitch.setOnPreferenceChangeListener(this);

            externalizeFilesSwitch = (SwitchPreference) getPreferenceScreen().findPreference("pref_key_externalize_files");
            externalizeFilesSwitch.setOnPreferenceChangeListener(this);

            cameraResolutionPref = (ListPreference) getPreferenceScreen().findPreference("pref_key_camera_resolution");
            cameraResolutionPref.setOnPreferenceChangeListener(this);
            // The summary is the label paired with the stored value. An unknown value shows the
            // first label.
            cameraResolutionPref.setSummary(cameraResolutionNames[ indexOfValue(cameraResolutionPref.getValue(), cameraResolutionValues) ]);

            notificationColorPref = (ListPreference) getPreferenceScreen().findPreference("pref_key_notification_color");
            notificationColorPref.setOnPreferenceChangeListener(this);
            notificationColorPref.setSummary(ledColorNames[indexOfValue(notificationColorPref.getValue(), ledColorValues)]);

            notificationInfoPref = (MultiSelectListPreference) getPreferenceScreen().findPreference("pref_key_notification_get_info_2020");
            notificationInfoPref.setOnPreferenceChangeListener(this);

            countryPref = (ListPreference) getPreferenceScreen().findPreference("pref_key_country");
            countryPref.setOnPreferenceChangeListener(this);
            countryPref.setSummary(countryNames[indexOfValue(countryPref.getValue(), countryValues)]);

            PreferenceCategory versionPref = (PreferenceCategory) findPreference("pref_key_version");
            // The title is built by formatting the fixed number 303 into the version string
            // resource.
            String summary = String.format(getString(R.string.version), 303);
            versionPref.setTitle(summary);

        }

        @Override
        public boolean onPreferenceChange(Preference preference,Object newValue){

            // The preferences are re-read from the setContext context on every change.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            switch (preference.getKey()) {
                case "pref_key_notification_get":
                    notificationSwitch.setChecked((Boolean) newValue);
                    // Turning notifications off unsubscribes from every topic in the category
                    // resource. Turning them on resubscribes only to the categories saved in the
                    // multi-select preference, and does nothing if that set was never saved.
                    if (!(boolean)newValue) {
                        String[] categories = getResources().getStringArray(R.array.category_news_values);
                        for (String str : categories){
                            // Only names of 1 to 900 characters from this set are passed to
                            // Firebase as topic names. Any other entry is skipped.
                            if (str.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
                                Log.i("SettingsAct", "Un subscribed from FB " + str);
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(str);
                            }
                        }

                    }
                    else{
                        Set<String> categories = prefs.getStringSet("pref_key_notification_get_info_2020",null);
                        if (categories != null)
                            for (String str : categories){
                                if (str.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
                                    Log.i("SettingsAct", "Subscribed to FB " + str);
                                    FirebaseMessaging.getInstance().subscribeToTopic(str);
                                }
                            }
                    }
                    // Returning true lets the framework persist the new switch state.
                    return true;
                case "pref_key_externalize_files":
                    externalizeFilesSwitch.setChecked((Boolean) newValue);
                    return true;
                case "pref_key_camera_resolution":

                    // The value is stored and the summary refreshed here. Returning false then
                    // stops the framework from storing it a second time.
                    cameraResolutionPref.setValue((String) newValue);

                    cameraResolutionPref.setSummary(cameraResolutionNames[ indexOfValue((String) newValue, cameraResolutionValues) ]);
                    return false;
                case "pref_key_notification_color":
                    notificationColorPref.setValue((String) newValue);
                    notificationColorPref.setSummary(ledColorNames[indexOfValue((String) newValue, ledColorValues)]);
                    return false;
                case "pref_key_notification_get_info_2020":
                    // Each known category is subscribed if it is in the new selection and
                    // unsubscribed otherwise. This runs even while the notification switch is off.
                    Set<String> categories = (Set<String>)newValue;
                    String[] availableCategories = getResources().getStringArray(R.array.category_news_values);

                    for (String str : availableCategories){
                        if (str.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
                            if (containsString(categories, str)) {
                                Log.i("SettingsAct", "Subscribed to FB " + str);
                                FirebaseMessaging.getInstance().subscribeToTopic(str);
                            } else {
                                Log.i("SettingsAct", "Un subscribed from FB " + str);
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(str);
                            }
                        }
                    }
                    notificationInfoPref.setValues(categories);
                    return false;
                case "pref_key_country":

                    // The country is saved both as the list value and under "locale". apply comes
                    // first so that changeLocale reads the new value.
                    countryPref.setValue((String) newValue);
                    countryPref.setSummary(countryNames[indexOfValue((String) newValue, countryValues)]);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("locale", (String) newValue);
                    editor.apply();

                    changeLocale(context, countryNames[indexOfValue((String) newValue, countryValues)]);

                    return false;
            }
            return false;
        }

        /**
         * This must be called before the fragment handles any change, because onPreferenceChange
         * depends on this context.
         */
        void setContext(Context context){
            this.context = context;
        }
    }
}
