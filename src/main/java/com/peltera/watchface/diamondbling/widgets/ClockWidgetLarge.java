/*
 * Keeps a saved flag that records whether the large clock widget is on screen, and starts or stops
 * the shared background services to match it. Android calls onEnabled when the first instance is
 * placed and onDisabled when the last one is removed, while onUpdate sets the flag again and
 * redraws. Each callback reads the private preferences file again, writes the flag with commit,
 * and then calls Utils with those same preferences. The weather service starts only when
 * isWeatherSwitch is true, and removal stops it only when no face is active.
 */
package com.peltera.watchface.diamondbling.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.diamondbling.utils.PelteraData;
import com.peltera.watchface.diamondbling.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {

    // intent action to trigger widget update
    static final String UPDATE_TIME = "com.peltera.watchface.diamondbling.WIDGET_UPDATE";

    /**
     * This field is static, so every instance of this provider shares it, and each callback
     * reassigns it before use instead of relying on a value from an earlier call.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private final String TAG = "ClockWidgetLarge";
    private final String SHARED_PREF_NAME = "DiamondBling_Prefs";
    private PelteraData pelteraData;

    public ClockWidgetLarge() {
        super();
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");

        super.onEnabled(context);

        // Save status of widget to Shared Pref
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit writes synchronously, so the flag is stored before the Utils calls below read the
        // preferences.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

        Utils.refreshServiceAction(context, "Start");

        // This defaults to false, so with no saved setting only the refresh service is started.
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG, "isWeatherSwitch");
            Utils.weatherServiceAction(context, "Start",
                    Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
        }

        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");

        super.onDisabled(context);

        // Save status of widget to Shared Pref
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

        // Don't stop the weather service if a face is still active
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop",
                    Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");

        // Save status of widget to Shared Pref
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        Utils.updateWidgets(context, sharedPrefs);
    }
}
