package at.app.aas.taxAtHome.debug;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import at.app.aas.taxAtHome.DetailsItemActivity;
import at.app.aas.taxAtHome.R;

/**
 * Implementation of App Widget functionality.
 */
public class AdItemAppWidget extends AppWidgetProvider {

    /**
     * Builds the widget view and binds a tap on its root view to opening DetailsItemActivity.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        int flag = 0;
        // FLAG_IMMUTABLE exists only from API 23; on older versions the flag stays 0 and the
        // pending intent is mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        Intent intent = new Intent(context, DetailsItemActivity.class);
        // Request code 0 with the same target intent gives every widget instance one shared
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flag);
        CharSequence widgetText = context.getString(R.string.appwidget_text);
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ad_item_app_widget);
        views.setOnClickPendingIntent(R.id.Widget, pendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
