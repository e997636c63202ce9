/*
 * Runs the weather service under Robolectric against a local HTTP server that sends a fixed reply,
 * then checks what the service stored, what the face shows, the repeating alarm and when a new
 * check is due. setUp points the stored weatherUrl at that server and gives the app
 * coarse-location permission and a last known network location. With that in place, each
 * runService call makes one real request and waits for the service to stop itself.
 */
package com.peltera.watchface.diamondbling.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.peltera.watchface.diamondbling.Host;
import com.peltera.watchface.diamondbling.utils.PelteraData;
import com.peltera.watchface.diamondbling.utils.Utils;
import com.peltera.watchface.diamondbling.watchface.DrawWatchFace;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

// The weather service, its alarm, and the face's temperature.
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private PelteraData data;
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; null
     * means no request reached the server.
     */
    private volatile String query;
    /**
     * The handler reads this on each request, so changing it between runs switches the reply
     * status without restarting the server.
     */
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DiamondBling_Prefs", Context.MODE_PRIVATE);
        data = new PelteraData(app, "data", "DiaMoND!ThrIlLeR");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/weather", exchange -> {
            query = exchange.getRequestURI().getQuery();
            // Condition id 521 and temperature 46.4, which the service takes as Fahrenheit because
            // it asks for imperial units.
            byte[] body = "{\"weather\":[{\"id\":521}],\"main\":{\"temp\":46.4}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        prefs.edit().putString("weatherUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/weather").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void runService() throws Exception {
        WeatherService service = Robolectric.buildService(WeatherService.class).create().startCommand(0, 1).get();
        // The request completes after startCommand returns, so the test idles until the service
        // has stopped itself; the assert fails the test if idling ended before that.
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String faceTemp() {
        // Drawing the widget face writes the temperature text it shows into the "temp" preference,
        // which is read back here.
        new DrawWatchFace(app, null, true, 300).createWatchWidget();
        return prefs.getString("temp", null);
    }

    @Test
    public void storesTheFetchedWeatherAndTheFaceShowsIt() throws Exception {
        long before = System.currentTimeMillis();
        runService();

        assertEquals("lat=48.85&lon=2.35&units=imperial&appid=YOUR_OPENWEATHER_API_KEY", query);
        // 521 becomes code 11, as in ConvertConditionTest, and 46.4 is kept as the whole number
        // 46.
        assertEquals(11, data.getInt("weatherCondition", -1));
        assertEquals(46, data.getInt("currentTemp", -1));
        assertTrue(data.getLong("weatherLastChecked", 0) >= before);
        // Celsius is shown until isCelciusRadio is set false: 46 °F is about 7.8 °C, drawn as 8°.
        assertEquals("8°", faceTemp());
        prefs.edit().putBoolean("isCelciusRadio", false).commit();
        assertEquals("46°", faceTemp());
    }

    @Test
    public void failedCallOrNoPermissionStoresNothing() throws Exception {
        status = 500;
        runService();
        // A 500 reply stores neither the temperature nor the check time, so the next run still
        // counts as due.
        assertEquals(-1, data.getInt("currentTemp", -1));
        assertEquals(0, data.getLong("weatherLastChecked", 0));

        status = 200;
        query = null;
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        runService();
        // Without the permission no request reaches the server, so query stays null.
        assertNull(query);
        assertEquals(-1, data.getInt("weatherCondition", -1));
    }

    @Test
    public void alarmRepeatsEvery45MinutesUntilCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Utils.weatherServiceAction(app, "Start", false);

        // With false, the service is only scheduled and not started at once.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // 2,700,000 ms is 45 minutes, and the alarm's PendingIntent starts WeatherService.
        assertEquals(2700000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(WeatherService.class.getName(), shadowOf(alarms.getScheduledAlarms().get(0).operation)
                .getSavedIntent().getComponent().getClassName());

        Utils.cancelWeatherAlarm(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void timeToCheckAfterTheInterval() {
        // A missing value reads as 0, so a check is due at once. A check 2,600,000 ms ago is under
        // the 45-minute interval, and one exactly 2,700,000 ms ago is due again, so the boundary
        // counts as elapsed.
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 2600000L);
        assertFalse(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 2700000L);
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
    }
}
