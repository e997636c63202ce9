/*
 * A Robolectric run of the whole widget path. The test seeds the battery broadcast, the display
 * preferences and, optionally, weather settings and a location. It places both widgets through
 * Host, lets Host run the services those placements start, and finally reads back the bitmap each
 * widget's RemoteViews carry. Host does the system's service handling, so every step that would
 * start or stop a service is followed by runServices.
 */
package com.peltera.watchface.diamondbling;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.diamondbling.weather.WeatherService;
import com.peltera.watchface.diamondbling.widgets.ClockWidgetLarge;
import com.peltera.watchface.diamondbling.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: plays the home screen. It places the large and the small clock widget, runs
 * the services the app asks for, delivers one minute tick and writes each widget's picture to
 * target/home/. With -DweatherUrl=... (the OpenWeather stand-in) the weather complication is on,
 * and the phone has a last known location (-Dlat=, -Dlon=).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    @Test
    public void placeWidgets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("DiamondBling_Prefs", Context.MODE_PRIVATE);
        Host host = new Host(app);

        // A sticky battery broadcast, so RefreshService's registerReceiver with a null receiver
        // gets level 87 of 100 and stores 87%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Turns on the phone and watch battery complications; the watch level goes in as finished
        // text.
        prefs.edit().putBoolean("isPhoneSwitch", true).putBoolean("isWatchSwitch", true)
                .putString("watchBattery", "64%").commit();

        String weatherUrl = System.getProperty("weatherUrl");
        if (weatherUrl != null) {
            prefs.edit().putString("weatherUrl", weatherUrl).putBoolean("isWeatherSwitch", true).commit();
            // Without this grant, WeatherService's permission check returns before any call.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            // Defaults of 48.85 and 2.35 apply when -Dlat or -Dlon is absent.
            location.setLatitude(Double.parseDouble(System.getProperty("lat", "48.85")));
            location.setLongitude(Double.parseDouble(System.getProperty("lon", "2.35")));
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        }

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int large = host.place(ClockWidgetLarge.class, R.layout.clock_widget_large);
        int small = host.place(ClockWidgetSmall.class, R.layout.clock_widget_small);
        // Runs any services the placements asked for; without this, Robolectric would only have
        // recorded the starts.
        host.runServices();
        if (host.isRunning(WeatherService.class)) {
            WeatherService weather = host.get(WeatherService.class);
            // The fetch runs on a pool thread and stopSelf comes from onPostExecute on the main
            // looper, so the looper is pumped until that happens or 10 s pass.
            Host.idleUntil(() -> shadowOf(weather).isStoppedBySelf());
            // Destroys the self-stopped WeatherService and runs any service started in the
            // meantime.
            host.runServices();
            System.out.println("Weather stored: " + prefs.getString("temp", "none"));
        }

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Delivers the tick on the main looper, where RefreshService's receiver runs if Start
        // registered it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Phone battery after the tick: " + prefs.getString("phoneBattery", "none"));

        File dir = new File("target/home");
        dir.mkdirs();
        write(widgets, large, new File(dir, "clock_widget_large.png"));
        write(widgets, small, new File(dir, "clock_widget_small.png"));
    }

    private static void write(ShadowAppWidgetManager widgets, int id, File file) throws Exception {
        // The cast assumes that the root of the view Robolectric inflates from the last
        // RemoteViews is the ImageView holding the bitmap.
        ImageView view = (ImageView) widgets.getViewFor(id);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Widget " + id + ": " + file.getAbsolutePath());
    }
}
