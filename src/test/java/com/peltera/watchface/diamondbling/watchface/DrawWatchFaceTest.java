/*
 * Draws DrawWatchFace off screen with Robolectric's native graphics and checks the output pixel by
 * pixel. Each test writes DiamondBling_Prefs keys, renders through a new face into an ImageView or
 * a wallpaper Canvas, and compares sampled pixels, boxes or counts with expected colours and
 * positions. sameIn, textLines and redPixels reduce boxes of pixels to a yes/no or a count.
 * Looper-driven parts are advanced by hand through the main looper's shadow, and the JVM-wide
 * default time zone is restored after every test.
 */
package com.peltera.watchface.diamondbling.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.peltera.watchface.diamondbling.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

// The face as the preview, the wallpaper and the watch draw it. A 300 px
// face: its centre is (150, 150), background1 shows alone at (57, 150), reflection1 at (190, 81).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawWatchFaceTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Captured per test instance, before any test changes the JVM-wide default, which restoreZone
     * puts back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DiamondBling_Prefs", Context.MODE_PRIVATE);
        // Hands would cross the pixels read below at some hours.
        prefs.edit().putBoolean("isAnalogSwitch", false).commit();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Left set by render, so zoneOf and the tilt test reach the face drawn last.
     */
    private DrawWatchFace face;
    private ImageView preview;

    // The preview's face, set up on this thread.
    private Bitmap render() {
        // A fresh view and face each time, so the face picks up the preferences as they stand and
        // shown reads this render's drawable.
        preview = new ImageView(app);
        face = new DrawWatchFace(app, preview, false, 300);
        face.createWatchWidget();
        return shown();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    /**
     * Compares a square of side 2 * half + 1, which is 17 by 17 for half 8. The box must lie
     * inside both bitmaps, or getPixel throws.
     */
    private static boolean sameIn(Bitmap a, Bitmap b, int x, int y, int half) {
        for (int i = x - half; i <= x + half; i++) {
            for (int j = y - half; j <= y + half; j++) {
                if (a.getPixel(i, j) != b.getPixel(i, j)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Rows of near-white text in the box, counted as separate lines.
    private static int textLines(Bitmap b, int x, int y, int half) {
        int lines = 0;
        boolean inLine = false;
        for (int j = y - half; j <= y + half; j++) {
            boolean bright = false;
            for (int i = x - half; i <= x + half; i++) {
                int p = b.getPixel(i, j);
                bright |= Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200;
            }
            // A line starts where a bright row follows a dark one, so two text lines with no dark
            // row between them count as one.
            if (bright && !inLine) {
                lines++;
            }
            inLine = bright;
        }
        return lines;
    }

    @Test
    public void previewShowsTheFaceUntilTheRefreshEnds() throws Exception {
        // 50 ms between frames gives round numbers in the schedule checked below.
        prefs.edit().putInt("updateTime", 50).commit();
        ImageView imageView = new ImageView(app);
        DrawWatchFace face = new DrawWatchFace(app, imageView, false, 300);
        face.createWatch();
        // Pumps the main looper until the first frame has set the drawable.
        Host.idleUntil(() -> imageView.getDrawable() != null);

        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        // #1A237E is what the face shows at (57, 150) when no background1ColorPicker is set.
        assertEquals(Color.parseColor("#1A237E"), shown.getPixel(57, 150));
        // The next frame is due updateTime ms on, and each frame asks for the next.
        for (int frame = 0; frame < 2; frame++) {
            assertEquals(SystemClock.uptimeMillis() + 50, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        face.endWatchRefresh();
        // ZERO means nothing is scheduled: endWatchRefresh removed the pending frame, so no
        // further frames follow.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void liveWallpaperPlacesFaceAndFrame() {
        // No ImageView, since the wallpaper path draws into the Canvas it is given.
        DrawWatchFace face = new DrawWatchFace(app, null, false, 300);
        face.resetEverything();
        assertFalse(face.isWidget());

        // The frame is 444 px: placement 2 centres it at 2000 * 0.025 + 222, 3 at 2000 * 0.66 - 222.
        int[][] placements = {{2, 272}, {3, 1098}};
        for (int[] placement : placements) {
            prefs.edit().putInt("wallpaperPlacement", placement[0]).commit();
            Bitmap wallpaper = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888);
            face.setLiveWallpaper(new Canvas(wallpaper), 0);
            // 93 px left of the frame's centre matches 150 - 57 on a 300 px face, so the face sits
            // at its own size in the centre of the frame.
            assertEquals(Color.parseColor("#1A237E"), wallpaper.getPixel(500 - 93, placement[1]));
            // 190 px up is inside the 444 px frame's half-width of 222 but outside the face, so it
            // samples the frame colour #455A64.
            assertEquals(Color.parseColor("#455A64"), wallpaper.getPixel(500, placement[1] - 190));
            // Below both frames, which end by 1098 + 222 = 1320, the wallpaper stays transparent.
            assertEquals(0, wallpaper.getPixel(500, 1700));
        }
    }

    @Test
    public void themeColoursTintTheLayersAndBrightBackgroundsShowReflections() {
        // The same face is drawn over a bright and a dark background1 colour. The reflection
        // pixel's blue must come out near 170 over yellow and near 80 over dark red, each within
        // 3.
        prefs.edit().putInt("background1ColorPicker", Color.YELLOW).commit();
        Bitmap bright = render();
        assertEquals(Color.YELLOW, bright.getPixel(57, 150));
        int brightReflection = Color.blue(bright.getPixel(190, 81));

        prefs.edit().putInt("background1ColorPicker", Color.rgb(139, 0, 0)).commit();
        Bitmap dark = render();
        assertEquals(Color.rgb(139, 0, 0), dark.getPixel(57, 150));
        int darkReflection = Color.blue(dark.getPixel(190, 81));
        assertTrue(brightReflection + " " + darkReflection, Math.abs(brightReflection - 170) < 4 && Math.abs(darkReflection - 80) < 4);

        // Grey 140 counts as bright and 139 does not, while pure red counts as dark and pure green
        // as bright, so the test is not the brightest channel alone.
        assertTrue(face.isBrightColor(Color.rgb(140, 140, 140)));
        assertFalse(face.isBrightColor(Color.rgb(139, 139, 139)));
        assertTrue(face.isBrightColor(Color.GREEN));
        assertFalse(face.isBrightColor(Color.RED));
    }

    @Test
    public void ambientScreenModes() {
        // Ambient with the default screenMode gives a black background and the ring at (150, 59),
        // 91 px above centre, in the ambient colour.
        prefs.edit().putBoolean("inAmbientMode", true).putInt("ambientColorPicker", Color.GREEN)
                .putInt("background1ColorPicker", Color.RED).commit();
        Bitmap outline = render();
        assertEquals(Color.BLACK, outline.getPixel(57, 150));
        int ring = outline.getPixel(150, 59);
        assertTrue(Integer.toHexString(ring), Color.green(ring) > 200 && Color.red(ring) < 60);

        // screenMode 1 keeps the theme's red in ambient, while screenMode 2 shows the default
        // #1A237E even though background1ColorPicker is red.
        prefs.edit().putInt("screenMode", 1).commit();
        Bitmap full = render();
        assertEquals(Color.RED, full.getPixel(57, 150));
        prefs.edit().putInt("screenMode", 2).commit();
        assertEquals(Color.parseColor("#1A237E"), render().getPixel(57, 150));

        // The seconds, red above the digital time, show only outside ambient.
        prefs.edit().putBoolean("inAmbientMode", false).commit();
        assertTrue(redPixels(render()) > 0);
        // full was drawn in ambient, so it must have no red seconds pixels.
        assertEquals(0, redPixels(full));
    }

    private static int redPixels(Bitmap b) {
        int count = 0;
        // A 21 by 17 box from (140, 176) to (160, 192), just above the digital time at y 202;
        // strong red with little green counts.
        for (int i = 140; i <= 160; i++) {
            for (int j = 176; j <= 192; j++) {
                int p = b.getPixel(i, j);
                count += Color.red(p) > 200 && Color.green(p) < 120 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void builtInComplicationsDrawOnlyWithTheirSwitch() {
        // switch, centre x and y of its complication
        Object[][] comps = {{"isDigitalSwitch", 150, 202}, {"isDateSwitch", 150, 115},
                {"isWatchSwitch", 98, 150}, {"isPhoneSwitch", 98, 150},
                {"isStepSwitch", 202, 150}, {"isWeatherSwitch", 202, 150}};
        for (Object[] comp : comps) {
            // Digital and date are turned off so that only the switch under test changes; it is
            // off for the first render and on for the second.
            prefs.edit().putBoolean("isDigitalSwitch", false).putBoolean("isDateSwitch", false)
                    .putBoolean((String) comp[0], false).commit();
            Bitmap off = render();
            prefs.edit().putBoolean((String) comp[0], true).commit();
            Bitmap on = render();
            // Any difference in the 17 by 17 box at the complication's centre shows it was drawn.
            assertFalse((String) comp[0], sameIn(off, on, (int) comp[1], (int) comp[2], 8));
            // Watch and phone share (98, 150), and step and weather share (202, 150), so a switch
            // left on would already mark the next entry's off render.
            prefs.edit().putBoolean((String) comp[0], false).commit();
        }

        // In ambient the complications follow isDrawCompsSwitch.
        prefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 1)
                .putBoolean("isWatchSwitch", true).putBoolean("isDrawCompsSwitch", false).commit();
        Bitmap hidden = render();
        prefs.edit().putBoolean("isDrawCompsSwitch", true).commit();
        assertFalse(sameIn(hidden, render(), 98, 150, 8));
    }

    @Test
    public void thirdPartyLongTextWrapsAndRangedValueSweepsItsShare() {
        // Split on underscores, the digital entry gives seven fields: a flag, the text, an empty
        // field, value, minimum and maximum at -1, and a flag. The step entry has value -5,
        // minimum -20 and maximum 80 in the same places.
        prefs.edit().putInt("highlight1ColorPicker", Color.DKGRAY).putInt("background2ColorPicker", Color.DKGRAY)
                .putBoolean("isThirdPartyCompDigital", true)
                .putString("COMPLICATION_DIGITAL_DATA", "false_Hello dear world today__-1_-1_-1_true")
                .putBoolean("isThirdPartyCompStep", true)
                .putString("COMPLICATION_STEP_DATA", "false_50%__-5_-20_80_false").commit();
        Bitmap comps = render();
        // The four-word text wraps to three lines in the 49-row box around the digital
        // complication.
        assertEquals(3, textLines(comps, 150, 202, 24));

        // -5 on a range from -20 to 80 is 15 of 100: the arc from -80 degrees sweeps 51 of its 340.
        int value = comps.getPixel(215, 130);
        int track = comps.getPixel(223, 158);
        assertTrue(Integer.toHexString(value), Color.red(value) > 200 && Color.green(value) < 120);
        assertTrue(Integer.toHexString(track), Color.red(track) < 160 && Math.abs(Color.red(track) - Color.green(track)) < 20);

        prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_Hello__-1_-1_-1_true").commit();
        // One word fits on a single line.
        assertEquals(1, textLines(render(), 150, 202, 24));

        // An underscore in the text "5_km" shifts the fields, so "Run" would be read as the
        // ranged value: the entry is left undrawn.
        prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_5_km_Run_-1_-1_-1_false").commit();
        assertEquals(0, textLines(render(), 150, 202, 24));
    }

    @Test
    public void clocksFollowTheirZonesAndDefaultFollowsTheSystem() {
        // UTC is the default and Tokyo is chosen for the analog hands, so only the analog calendar
        // takes the chosen zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        prefs.edit().putString("analogTimeZoneSelectedId", "Asia/Tokyo").commit();
        render();
        face.setTimeZones();
        assertEquals("Asia/Tokyo", zoneOf("analogCalendar"));
        assertEquals("UTC", zoneOf("digitalCalendar"));

        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // The face's zone receiver moves the digital calendar to the new default, while the analog
        // keeps its chosen zone.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "America/New_York"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("America/New_York", zoneOf("digitalCalendar"));
        assertEquals("Asia/Tokyo", zoneOf("analogCalendar"));

        // Hiding the face removes its zone receiver.
        face.onVisibilityChanged(false);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)));
    }

    private String zoneOf(String calendar) {
        // Reads private Calendar fields by name, so renaming analogCalendar or digitalCalendar
        // breaks this helper.
        return ((Calendar) ReflectionHelpers.getField(face, calendar)).getTimeZone().getID();
    }

    @Test
    public void tiltOverTwoDegreesTurnsTheReflections() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Robolectric's SensorManager may have no accelerometer, so one is added for
        // getDefaultSensor to return.
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Digital time is off so that its text, which follows the clock, adds no differences
        // between frames.
        prefs.edit().putBoolean("isDigitalSwitch", false).putBoolean("isGlowSwitch", true)
                .putBoolean("SettingsFragmentActive", true).commit();
        // A copy, so the reference stays as drawn even if the face draws later frames into the
        // same bitmap.
        Bitmap level = render().copy(Bitmap.Config.ARGB_8888, false);
        face.registerAccelerometer();
        assertTrue(shadowSensors.hasListener(face.sensorListener));

        // 0.1 across against 9.8 of gravity leans about 0.6 degrees, below two, so the next frame
        // must match the level one.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.1f, 9.8f, 0}).build());
        face.onDraw();
        assertTrue(level.sameAs(shown()));

        // 3.4 against 9.4 leans about 20 degrees, so the reflection box at (190, 81) must change.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{3.4f, 9.4f, 0}).build());
        face.onDraw();
        assertFalse(sameIn(level, shown(), 190, 81, 3));

        // Committing SettingsFragmentActive false is enough to drop the accelerometer listener,
        // with no call on the face.
        prefs.edit().putBoolean("SettingsFragmentActive", false).commit();
        assertFalse(shadowSensors.hasListener(face.sensorListener));
    }

    @Test
    public void wearCallbacksLog() {
        // Each of the three connection callbacks logs one line under the DrawWatchFace tag.
        DrawWatchFace face = new DrawWatchFace(app, null, false, 300);
        face.onConnected(new Bundle());
        face.onConnectionSuspended(1);
        face.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
        assertEquals(3, ShadowLog.getLogsForTag("DrawWatchFace").size());
    }
}
