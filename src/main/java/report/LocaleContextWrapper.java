package report;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Gives contexts the German locale of the chosen country ("AT" or "DE"), so that resources under
 * a de-rDE qualifier apply to the DE rules.
 */
public class LocaleContextWrapper {

    /** The country comes from the default preference "locale", "AT" when unset. */
    public static Context wrap(Context base) {
        return wrap(base, PreferenceManager.getDefaultSharedPreferences(base).getString("locale", "AT"));
    }

    public static Context wrap(Context base, String country) {
        Configuration config = new Configuration();
        config.setLocale(new Locale("de", country));
        return base.createConfigurationContext(config);
    }

    /** Changes the resources of the given context in place. */
    public static void setLocale(Context context, String country) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(new Locale("de", country));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
