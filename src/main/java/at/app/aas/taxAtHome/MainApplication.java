/*
 * Wraps the application's base context with LocaleContextWrapper, passing "AT", before anything
 * reads resources.
 */
package at.app.aas.taxAtHome;

import android.app.Application;
import android.content.Context;

import report.LocaleContextWrapper;

public class MainApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base, "AT"));
    }
}
