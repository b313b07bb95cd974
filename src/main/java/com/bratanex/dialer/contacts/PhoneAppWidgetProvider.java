/*
 * Fills each home-screen contact widget from a string saved per widget in shared preferences, and
 * drops that string when the widget is removed. onUpdate reads the key widget_<id>, splits the
 * value, and hands the id, name and number to ContactWidgetUpdater.
 */
package com.bratanex.dialer.contacts;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bratanex.extra.ContactWidgetUpdater;

public class PhoneAppWidgetProvider extends AppWidgetProvider {
    /**
     * Returns null when nothing is stored for the widget; the preferences file is named after the
     * package and opened in multi-process mode.
     */
    private String loadWidgetPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_MULTI_PROCESS);

        return prefs.getString("widget_" + appWidgetId, null);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();

        // commit writes synchronously, so the keys are gone before onDeleted returns.
        for (int appWidgetId : appWidgetIds) {
            editor.remove("widget_" + appWidgetId);
        }
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int i = 0; i < appWidgetIds.length; i++) {
            String ids = loadWidgetPref(context, appWidgetIds[i]);
            // Without a saved entry, the widget is updated with id -1 and a null name and number.
            long id = -1;
            String name = null;
            String number = null;

            // stored as "id//name//number"
            if (ids != null) {
                // For 42//Home//555, this yields id 42, name Home and number 555.
                String[] values = ids.split("//");
                id = Long.parseLong(values[0]);
                name = values[1];
                number = values[2];
            }

            ContactWidgetUpdater.update(context, appWidgetManager, appWidgetIds[i], id, name, number);
        }
    }
}
