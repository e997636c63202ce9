/*
 * Places the small and large clock widgets under Robolectric with native graphics, so the bitmaps
 * they show hold real pixels. It then checks the services, alarm and preferences that each
 * placement and removal leaves behind. setUp posts a sticky battery broadcast at 42 of 100, which
 * the refresh service reads on each minute tick. The per-widget flags in shared preferences decide
 * whether removing one widget stops weather, and RefreshService keeps its time-tick receiver only
 * while a widget remains placed.
 */
package com.peltera.watchface.diamondbling.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.diamondbling.Host;
import com.peltera.watchface.diamondbling.R;
import com.peltera.watchface.diamondbling.watchface.DrawWatchFace;
import com.peltera.watchface.diamondbling.weather.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

// The clock widgets, their refresh and their framed face.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {

    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DiamondBling_Prefs", Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Drains the queue of started-service intents as "ShortClassName:action", so each call sees
     * only the starts since the last drain; an intent without an action prints as "null".
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName() + ":" + intent.getAction());
        }
        return started;
    }

    private Bitmap shown(int widgetId) {
        // The widget's root view is an ImageView whose drawable is the rendered face bitmap.
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(widgetId)).getDrawable()).getBitmap();
    }

    @Test
    public void placingAndRemovingTheLargeWidget() {
        // With this switch on, placing the widget also starts the weather fetch.
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        int id = widgets.createWidget(ClockWidgetLarge.class, R.layout.clock_widget_large);

        assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(".widgets.RefreshService:Start"));
        // No weather was ever checked, so the fetch is due now.
        assertTrue(started.toString(), started.contains(".weather.WeatherService:null"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        Bitmap face = shown(id);
        // A non-transparent centre pixel shows the face was actually drawn into the widget.
        assertNotEquals(0, Color.alpha(face.getPixel(face.getWidth() / 2, face.getHeight() / 2)));

        // Removing the large widget clears its flag, stops WeatherService and cancels the
        // scheduled alarm.
        widgets.getAppWidgetProviderFor(id).onDisabled(app);

        assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
        assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void smallWidgetWithoutWeatherAndRemovedBesideTheLargeOne() {
        Host host = new Host(app);
        int small = host.place(ClockWidgetSmall.class, R.layout.clock_widget_small);

        assertTrue(prefs.getBoolean("isSmallWidgetActive", false));
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(".widgets.RefreshService:Start"));
        // isWeatherSwitch is still unset here, so no weather fetch starts.
        assertFalse(started.toString(), started.contains(".weather.WeatherService:null"));
        // (160, 160) lies inside the drawn face, whose bitmap is 320 px wide.
        assertNotEquals(0, Color.alpha(shown(small).getPixel(160, 160)));

        // Weather keeps running while the large widget stays placed.
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        host.place(ClockWidgetLarge.class, R.layout.clock_widget_large);
        // Because isLargeWidgetActive is still set, removing the small widget leaves
        // WeatherService running and its alarm in place.
        widgets.getAppWidgetProviderFor(small).onDisabled(app);

        assertFalse(prefs.getBoolean("isSmallWidgetActive", true));
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void minuteTickStoresBatteryAndRedrawsUntilNoWidgetIsPlaced() throws Exception {
        Host host = new Host(app);
        int id = widgets.createWidget(ClockWidgetLarge.class, R.layout.clock_widget_large);
        // Running the started services lets RefreshService register its time-tick receiver before
        // the broadcast below.
        host.runServices();
        Bitmap before = shown(id);

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The tick is delivered on the main looper, which must be idled before the receiver runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("42%", prefs.getString("phoneBattery", null));
        // A redraw pushes a new bitmap object, so object identity is compared rather than pixel
        // content.
        assertNotSame(before, shown(id));

        // Any other action keeps it while a widget is placed, and stops it once none is.
        host.get(RefreshService.class).onStartCommand(new Intent(app, RefreshService.class).setAction(""), 0, 9);
        assertFalse(shadowOf(host.get(RefreshService.class)).isStoppedBySelf());
        widgets.getAppWidgetProviderFor(id).onDisabled(app);
        host.runServices();
        // With no widget placed, the service stops itself and unregisters the tick receiver.
        assertFalse(host.isRunning(RefreshService.class));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));
    }

    @Test
    public void widgetImagePicksTheFrameAroundTheFace() {
        int[] ring = new int[2];
        for (int image = 0; image < 2; image++) {
            prefs.edit().putInt("widgetImage", image).commit();
            DrawWatchFace face = new DrawWatchFace(app, null, true, 300);
            face.createWatchWidget();
            Bitmap widget = face.getWidgetBitmap();
            // Scaled to the display's smaller side, 320 px.
            assertEquals(320, widget.getWidth());
            // (160, 20) is at the horizontal centre near the top edge, on the frame rather than
            // the face; it is opaque for both images and differs between them.
            ring[image] = widget.getPixel(160, 20);
            assertEquals(255, Color.alpha(ring[image]));
        }
        assertNotEquals(ring[0], ring[1]);
    }
}
