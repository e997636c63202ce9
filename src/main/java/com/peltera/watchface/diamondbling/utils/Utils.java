/*
 * Static helpers that the widgets and services share: bitmap scaling, checks on the widget flags
 * in the preferences, and a time-since check against values in PelteraData. They also draw the
 * face into each placed widget and start or stop RefreshService and WeatherService. The weather
 * alarm is scheduled and cancelled through the one PendingIntent from getWeatherAlarmIntent, so
 * both calls refer to the same alarm.
 */
package com.peltera.watchface.diamondbling.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.diamondbling.R;
import com.peltera.watchface.diamondbling.watchface.DrawWatchFace;
import com.peltera.watchface.diamondbling.weather.WeatherService;
import com.peltera.watchface.diamondbling.widgets.ClockWidgetLarge;
import com.peltera.watchface.diamondbling.widgets.ClockWidgetSmall;
import com.peltera.watchface.diamondbling.widgets.RefreshService;

public class Utils {

    // The weather is checked every 45 minutes, the interval the widgets pass to timeToCheck.
    public static final long WEATHER_INTERVAL = 2700000L;

    /**
     * The drawable scaled so that its larger side is size.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resource, float size){

        Bitmap bitmap = BitmapFactory.decodeResource(resources, resource);

        // The larger side decides the scale and the aspect ratio is kept: a 200 by 100 drawable at
        // size 50 scales by 0.25 to 50 by 25.
        float scale = size / Math.max(bitmap.getWidth(), bitmap.getHeight());

        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);

    }//END getBitmapFromResource

    // True while a large or a small widget is still placed.
    public static boolean isFaceActive(SharedPreferences sharedPrefs){

        return sharedPrefs.getBoolean("isLargeWidgetActive", false) ||
                sharedPrefs.getBoolean("isSmallWidgetActive", false);

    }//END isFaceActive

    // True when the time stored under key is at least interval ms ago, or none is stored.
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval){

        // With nothing stored, or a value that can't be decrypted, getLong gives 0, so the
        // difference is the whole clock time and the check is true.
        return System.currentTimeMillis() - pelteraData.getLong(key, 0) >= interval;

    }//END timeToCheck

    /**
     * Draws the face of every placed widget, 450 px for the large one and 300 px for the small.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs){

        if(sharedPrefs.getBoolean("isLargeWidgetActive", false)){

            updateWidget(context, ClockWidgetLarge.class, R.layout.clock_widget_large, 450);

        }

        if(sharedPrefs.getBoolean("isSmallWidgetActive", false)){

            updateWidget(context, ClockWidgetSmall.class, R.layout.clock_widget_small, 300);

        }

    }//END updateWidgets

    private static void updateWidget(Context context, Class<?> provider, int layout, int size){

        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every widget id of that provider gets the same views, so all placed copies show one
        // picture.
        appWidgetManager.updateAppWidget(
                appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);

        // The face's bitmaps are recycled only after updateAppWidget has been handed the views
        // that carry the bitmap.
        drawWatchFace.recycleAllBitmaps();

    }//END updateWidget

    // "Start" keeps the widgets current each minute; any other action stops it once no widget is placed.
    public static void refreshServiceAction(Context context, String action){

        context.startService(new Intent(context, RefreshService.class).setAction(action));

    }//END refreshServiceAction

    /**
     * "Start" sets the 45 minute weather alarm, and fetches now when due; "Stop" ends the service.
     */
    public static void weatherServiceAction(Context context, String action, boolean due){

        Intent intent = new Intent(context, WeatherService.class);

        // Any action other than Start or Stop does nothing; a null action throws here.
        if(action.equals("Start")){

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC alarms don't wake the device. The first run is one interval from now, and
            // setting the alarm again with an equal PendingIntent replaces the earlier alarm
            // rather than adding one.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL,
                    WEATHER_INTERVAL, getWeatherAlarmIntent(context));

            // The alarm waits a full interval, so a fetch that is already due is started now
            // instead.
            if(due){

                context.startService(intent);

            }

        } else if(action.equals("Stop")){

            context.stopService(intent);

        }

    }//END weatherServiceAction

    public static void cancelWeatherAlarm(Context context){

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getWeatherAlarmIntent(context));

    }//END cancelWeatherAlarm

    private static PendingIntent getWeatherAlarmIntent(Context context){

        // Request code 0 with the same explicit intent gives an equal PendingIntent on every call,
        // which lets cancelWeatherAlarm match the alarm that weatherServiceAction set. Android
        // requires a mutability flag from API level 31.
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }//END getWeatherAlarmIntent

}//END Utils
