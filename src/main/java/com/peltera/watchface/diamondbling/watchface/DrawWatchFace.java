/*
 * Renders an analog watch face with four complication slots into a square offscreen bitmap
 * (palletBitmap), then passes that frame to an ImageView, to a larger widget bitmap with a
 * watch-frame drawable drawn over it, or onto a live-wallpaper canvas. Setup runs synchronously
 * through createWatchWidget or in the background through createWatch; both paths run
 * setupEverything, scaleAllImages and setPaintTextSizes in that order before the first onDraw.
 * Each onDraw paints the background layers, the complications and the hands through one shared
 * Canvas, then trims the result to the dial with a DST_IN mask. Drawing branches reread
 * preferences such as inAmbientMode, isAlwaysAmbient and screenMode on every frame, so a changed
 * setting shows on the next draw. A Handler repeats onDraw at the updateTime interval, and an
 * accelerometer listener supplies the tilt angle that turns the reflection and complication-base
 * layers.
 */
package com.peltera.watchface.diamondbling.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.diamondbling.R;
import com.peltera.watchface.diamondbling.utils.DateFormatter;
import com.peltera.watchface.diamondbling.utils.PelteraData;
import com.peltera.watchface.diamondbling.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Implements the Google API client connection callbacks. The callbacks shown only log, and
 * onConnected also clears stepsRequested; no client is built or connected anywhere in this class.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = "DrawWatchFace";

    /**
     * Name of the private preferences file that is read and written throughout. getIcon also
     * splits this name on "_" and uses the first part as the prefix of icon file names, so
     * renaming it changes which icon files are looked up.
     */
    private final String SHARED_PREF_NAME = "DiamondBling_Prefs";

    private Context context;

    /**
     * Created only in SetupTask.onPostExecute, and only when not in widget mode, so start,
     * updateSeconds and endWatchRefresh each check it for null before use.
     */
    private Handler mHandler;
    /**
     * Redraws the face and reposts itself after updateTime milliseconds, which gives the repeating
     * frame loop; endWatchRefresh removes it from mHandler.
     */
    private Runnable refreshWatchRunnable;

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;

    private PelteraData pelteraData;

    /**
     * When true, and not in widget mode, onDraw leaves the ImageView untouched and the frame
     * reaches the screen only through setLiveWallpaper(Canvas, float); resetEverything sets it to
     * true.
     */
    private boolean isLiveWallpaper = false;

    /**
     * Selects widget behaviour: per-draw reloading of weather, frame, numbers, colors and time
     * zones, no time-zone receiver, no seconds hand or seconds text, no sparkles, wider arc
     * strokes, and output to widgetBitmap. resetEverything changes it temporarily while
     * rebuilding.
     */
    private boolean isWidget;

    /**
     * Drives the digital time, the date text and the formats built in initFormats; its time zone
     * comes from digitalTimeZoneSelectedId.
     */
    private Calendar digitalCalendar;
    /**
     * Drives the hand angles in drawAnalog; its time zone comes from analogTimeZoneSelectedId, so
     * the hands and the digital readout can show different zones.
     */
    private Calendar analogCalendar;

    private int weatherCondition;
    /**
     * Temperature text drawn by the weather layout of the step complication; setupEverything gives
     * it a fixed value and setWeather replaces it through setTemp.
     */
    private String currentTemp = "-°";

    private RemoteViews remoteViews;
    private AppWidgetManager appWidgetManager;
    private ComponentName thisWidget;
    private PutDataRequest requestToSend;

    /**
     * Set to the current time in onDraw and reset to the broadcast zone by digitalTimeReceiver;
     * drawAnalog reads its angles from analogCalendar.
     */
    protected Time time;

    /**
     * Set to true by onVisibilityChanged for either argument value. While it is false, onDraw
     * skips the background, complications and hands even when drawClock is true, and only the mask
     * and output steps run.
     */
    private boolean isWatchfaceReady = false;

    /**
     * May be null, as for wallpaper use; onDraw checks it before handing over the frame.
     */
    private ImageView imageView;

    /**
     * These are the screenMode values stored in preferences, so they must not change.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;

    private int screenMode;

    /**
     * Wraps palletBitmap, so every draw routine that receives this canvas writes straight into the
     * frame that is handed out afterwards.
     */
    private Canvas canvas;
    /**
     * Applied last in onDraw with canvasMaskPaint (DST_IN), so only pixels where this mask has
     * alpha survive in the frame.
     */
    private Bitmap canvasMaskBitmap;
    /**
     * Square frame buffer of screenSize by screenSize pixels in ARGB_8888, allocated in
     * setupEverything and reused for every frame.
     */
    private Bitmap palletBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap background2Bitmap;
    private Bitmap reflection1Bitmap;
    private Bitmap reflection2Bitmap;
    private Bitmap diamonds1Bitmap;
    private Bitmap diamonds2Bitmap;
    private Bitmap diamonds3Bitmap;
    private Bitmap compTopBitmap;
    private Bitmap compBottomBitmap;
    private Bitmap compDiamondsBitmap;
    private Bitmap compDateTopBitmap;
    private Bitmap compDateBottomBitmap;
    private Bitmap compDateDiamondsBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;
    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap weatherIconBitmap;
    private Bitmap stepCounterBitmap;

    /**
     * Ratio of screenWidth to the decoded width of the watch_bg_mask resource, set in
     * setImageScale. scaleImage multiplies every resource size by it and the hand-shadow offsets
     * use it, so all layers keep their proportions; for example a 400 px screen and an 800 px mask
     * give 0.5.
     */
    private float scale;
    private int screenWidth;
    private int screenHeight;

    /**
     * Complication geometry keyed by the COMPLICATION_* ids and filled in scaleAllImages as
     * fractions of the screen size; only DIGITAL, DATE, WATCH and STEP receive entries, matching
     * COMPLICATION_IDS.
     */
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;

    /**
     * These ids are keys into the geometry SparseArrays and select branches in drawComplications
     * and file names in getIcon; PHONE and WEATHER appear only in getIcon.
     */
    public final static int COMPLICATION_DIGITAL = 0;
    public final static int COMPLICATION_DATE = 1;
    public final static int COMPLICATION_WATCH = 2;
    public final static int COMPLICATION_PHONE = 3;
    public final static int COMPLICATION_WEATHER = 4;
    public final static int COMPLICATION_STEP = 5;

    /**
     * Stroke paint for the twelve ambient tick marks; setupOptions(AMBIENT_COLOR) sets its color.
     */
    private Paint tickPaint;
    /**
     * Dial center, half of screenSize on both axes; hands, ticks, sparkles and reflections rotate
     * about this point.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Side length in pixels of the square face, given to the constructor; it sizes palletBitmap,
     * the widget bitmap and the widget frame.
     */
    private int screenSize;

    private DateFormat dateFormat;
    private String dateString1;
    private String dateString2;
    /**
     * Passed with isAbrev and the dateFormat preference to DateFormatter in setDateStrings.
     */
    private int dateLines = 2;
    private boolean isAbrev = true;

    static final int DIGITAL_MUTE_ALPHA = 255;
    static final int DIGITAL_NORMAL_ALPHA = 255;
    /**
     * Holds the interactive refresh rate in milliseconds; the Handler loop shown schedules its
     * frames from the updateTime preference.
     */
    private long digitalInteractiveUpdateRateMs = 1000;
    static final String DIGITAL_COLON_STRING = ":";
    private boolean digitalLowBitAmbient;
    private boolean digitalMute;
    private float digitalLineHeight;
    private String digitalAmString;
    private String digitalPmString;
    private SimpleDateFormat dayOfWeekFormat;

    private Paint datePaint;
    private Paint digitalHourPaint;
    private Paint digitalAmPmPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalMinutePaint;

    /**
     * Uses PorterDuff DST_IN, which keeps the existing frame pixels scaled by the mask's alpha, so
     * drawing the mask clears whatever lies outside the dial shape.
     */
    private Paint canvasMaskPaint;
    private Paint background1ColorTintPaint;
    private Paint background2ColorTintPaint;
    private Paint highlight1ColorTintPaint;
    private Paint highlight2ColorTintPaint;
    private Paint reflectionBitmapPaint;
    private Paint backgroundBitmapPaint;
    private Paint backgroundPaint;

    /**
     * Paint for the ambient hour and minute hands; setupOptions(AMBIENT_COLOR) gives it a multiply
     * tint and resetHandsFilter swaps it for an untinted white paint.
     */
    private Paint clockHandBitmapPaint;

    /**
     * Receives a multiply tint for HANDS_COLOR in setupOptions.
     */
    private Paint clockHandTintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;

    private Paint watchBatteryTextPaint;
    private Paint watchBitmapPaint;
    private Paint phoneBatteryTextPaint;
    private Paint phoneBitmapPaint;
    private Paint weatherTextPaint;
    private Paint weatherBitmapPaint;
    private Paint stepTextPaint;
    private Paint complicationTextPaint;
    /**
     * Sized and shrunk afresh for each line of split long text in drawComplications, so its text
     * size depends on the last complication drawn.
     */
    private Paint complicationLongTextPaint;
    /**
     * Grey track arc of ranged complications, drawn outside ambient drawing; stroke width is 15 px
     * in widget mode and 4 px otherwise.
     */
    private Paint compRangedValue1Paint;
    /**
     * Progress arc of ranged complications; its color follows SECONDS_COLOR in setupOptions.
     */
    private Paint compRangedValue2Paint;
    /**
     * shortcutPaint draws small images in their own colors; shortcutBWPaint carries a
     * zero-saturation color matrix and draws them in greyscale.
     */
    private Paint shortcutPaint;
    private Paint shortcutBWPaint;
    private Paint numbersBitmapPaint;
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;
    private Paint mHandCenterPaintBitmap;

    private int background1Color;
    private int background2Color;
    private int highlight1Color;
    private int highlight2Color;
    private int text2Color;
    private int textColor;
    private int hoursColor;
    private int minutesColor;
    private int secondsColor;
    private int numbersColor;
    private int ambientColor;

    /**
     * tempDigital and tempSteps hold the last text whose size was fitted, so the fitting loop
     * reruns only when the text changes; resetEverything clears both to force a refit.
     */
    private String steps;
    private boolean stepsRequested;
    private int stepsTotal = 0;
    private String tempDigital = "";
    private String tempSteps = "";

    /**
     * The four slots drawn by drawDigital and sized in scaleAllImages; its length also sets the
     * initial capacity of the geometry SparseArrays.
     */
    public static final int[] COMPLICATION_IDS = {

            COMPLICATION_DIGITAL,
            COMPLICATION_DATE,
            COMPLICATION_WATCH,
            COMPLICATION_STEP

    };

    /**
     * Color slot ids for setupOptions. Only BACKGROUND1, BACKGROUND2, HIGHLIGHT1, HIGHLIGHT2,
     * AMBIENT, NUMBER, TEXT, HANDS, SECONDS, MINUTES and HOURS have branches there; the remaining
     * ids change nothing.
     */
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int AMBIENT_COLOR = 9;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int HANDS_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;

//------------ANALOG-------------------------------

    private Bitmap hourHandColorBitmap;
    /**
     * Color overlays drawn over the hand bitmaps through the per-hand multiply tint paints, so
     * only the overlay area takes the hour, minute or second color.
     */
    private Bitmap minuteHandColorBitmap;
    private Bitmap secondHandColorBitmap;
    /**
     * Outline-style hands used by analogAmbient in place of the layered hands.
     */
    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;

    /**
     * Chosen by setNumbers from the isRomanRadio preference and drawn by drawNumbers through
     * numbersBitmapPaint.
     */
    private Bitmap numbersBitmap;

    /**
     * Transform matrices reused on every frame instead of allocated; each draw resets them before
     * rotating and translating, so no earlier transform carries over.
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();

    /**
     * Not read by the drawing code shown.
     */
    private Matrix handSecondAnimationMatrix = new Matrix();

    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();

    /**
     * Shadow offsets in scaled pixels, set in scaleAllImages from fixed values times scale; a
     * larger offset for the longer hands makes their shadows fall further out, e.g. at scale 0.5
     * the hour shadow shifts (3, 4.5) and the second shadow (5, 7).
     */
    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;

    /**
     * False while scaleAllImages or setWeather is replacing bitmaps; onDraw then paints a plain
     * black disc instead of reading layers that are not loaded or have been recycled.
     */
    private boolean drawClock;
    /**
     * Set by drawBackground on every frame and read later in the same frame by the complication
     * code, so drawBackground has to run before drawDigital.
     */
    private boolean drawAmbient;

//-------------------------------------------------

    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize){

        // The constructor only stores its arguments; preferences, paints, bitmaps and canvas stay
        // null until createWatch or createWatchWidget has run, so onDraw must not be called before
        // that.
        this.context = context;

        this.imageView = imageView;
        this.isWidget = isWidget;

        this.screenSize = screenSize;

    }//END CONSTRUCTOR

    /**
     * Obtained in setupEverything; accelerometerSensor is null on a device without an
     * accelerometer, which the register and unregister methods check.
     */
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only through weak
     * references, and a listener that was never stored would stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

            try {

                // A switch on a null String throws NullPointerException, so a null key passed to
                // this callback ends in the catch below rather than in a crash.
                switch (key) {

                    // Only this key is handled; when the settings screen reports itself closed
                    // (false), the accelerometer is released.
                    case "SettingsFragmentActive":

                        //Settings closed, stop listening to the accelerometer.
                        if (!preferences.getBoolean(key, false)) {

                            unregisterAccelerometer();

                        }

                        break;

                }

            } catch (NullPointerException e) {

                e.printStackTrace();

            } catch (Exception e) {

                e.printStackTrace();

            }

        }//END onSharedPreferenceChanged

    };//END preferenceListener

    /**
     * Builds the face synchronously on the calling thread. scaleAllImages needs the preferences
     * and paints from setupEverything, and setPaintTextSizes needs screenWidth from
     * scaleAllImages: with screenWidth still 0, resetTextPaint would set every text size to 0.
     */
    public synchronized void createWatchWidget(){

        setupEverything();
        scaleAllImages();
        setPaintTextSizes();

        // Marks the face ready and builds the date formats; the date complication needs dateFormat
        // from initFormats. In widget mode no time-zone receiver is registered.
        onVisibilityChanged(true);

        // Calls Utils.refreshServiceAction with "Start" when the stored phone battery text is
        // "100%" or missing, since "100%" is also the default.
        if(sharedPrefs.getString("phoneBattery", "100%").equals("100%")){

            Utils.refreshServiceAction(context, "Start");

        }//END IF

        // Written false at the start of setupEverything and true here, so code reading
        // drawWatchfaceSetup can tell when setup has finished.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

        // Draws the first frame right away; in widget mode this fills widgetBitmap for
        // getWidgetBitmap.
        onDraw();

    }//END createWatchWidget

    /**
     * Starts SetupTask on the shared thread-pool executor and returns at once; loading happens in
     * the background and drawing begins in onPostExecute on the main thread. The synchronized
     * modifier covers only the hand-off, not the background work.
     */
    public synchronized void createWatch(){

        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }//END WATCH FACE SETUP.

    /**
     * Resumes the frame loop after endWatchRefresh by posting the runnable again with the
     * updateTime delay (default 20 ms). Before SetupTask has finished, mHandler is still null and
     * only the accelerometer registration is attempted.
     */
    public void start(){

        if(mHandler != null){

            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));

        }

        registerAccelerometer();

    }

    /**
     * Creates the long-lived objects: preferences and their listener, the data store, the sensor
     * handles, the typeface, the frame buffer and canvas, and every Paint, then loads theme colors
     * into fields. Bitmaps are left to scaleAllImages and text sizes to setPaintTextSizes.
     */
    private void setupEverything(){

        Resources resources = context.getResources();

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Registration happens on every call, so repeated setup (as through resetEverything)
        // registers the same listener object again.
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        prefEditor = sharedPrefs.edit();

        // pelteraData supplies the weatherCondition read below and the currentTemp and
        // weatherCondition values read in setWeather.
        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

        // Marks setup as unfinished until createWatchWidget or SetupTask.onPostExecute writes
        // true.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        time = new Time();

        // Must be loaded before the createTextPaint calls below, because the one-argument
        // createTextPaint reads this field; a null typeface here would leave those paints on the
        // default font.
        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");

        // The frame buffer is square at screenSize, and the canvas created next draws into it for
        // the object's lifetime until setup runs again.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        // No color filter: layers drawn with this paint (shadows, third diamond layer, sparkles,
        // hand shadows, widget composition) keep their own colors.
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        // The four tint paints start white with no filter; setupOptions later gives each a
        // multiply filter with the chosen theme color.
        background1ColorTintPaint = new Paint();
        background1ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background1ColorTintPaint.setAntiAlias(true);
        background1ColorTintPaint.setStyle(Paint.Style.FILL);
        background1ColorTintPaint.setTextAlign(Paint.Align.CENTER);
        background1ColorTintPaint.setFilterBitmap(true);

        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);
        background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);
        background2ColorTintPaint.setFilterBitmap(true);

        highlight1ColorTintPaint = new Paint();
        highlight1ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        highlight1ColorTintPaint.setAntiAlias(true);
        highlight1ColorTintPaint.setStyle(Paint.Style.FILL);
        highlight1ColorTintPaint.setTextAlign(Paint.Align.CENTER);
        highlight1ColorTintPaint.setFilterBitmap(true);

        highlight2ColorTintPaint = new Paint();
        highlight2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        highlight2ColorTintPaint.setAntiAlias(true);
        highlight2ColorTintPaint.setStyle(Paint.Style.FILL);
        highlight2ColorTintPaint.setTextAlign(Paint.Align.CENTER);
        highlight2ColorTintPaint.setFilterBitmap(true);

        // Its alpha is chosen in setupOptions from the brightness of the first background color,
        // so reflections show more strongly on light backgrounds.
        reflectionBitmapPaint = new Paint();
        reflectionBitmapPaint.setColor(Color.WHITE);
        reflectionBitmapPaint.setFilterBitmap(true);

        // Shared by the ambient rings and the ambient complication circles; backgroundAmbient and
        // drawCompBackground change its style and color before each use, so any new user must set
        // both.
        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(3);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientColorTintPaint.setFilterBitmap(true);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(3);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        // A 2 px stroke for the twelve ambient ticks; its color is replaced by the ambient color
        // in setupOptions.
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        tickPaint.setStrokeWidth(2);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        analogCalendar = Calendar.getInstance();

        // Read from resources but not used by the drawing code shown.
        digitalLineHeight = resources.getDimension(R.dimen.digital_line_height);

        digitalAmString = "AM";
        digitalPmString = "PM";

        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white));
        digitalSecondsPaint.setColor(resources.getColor(R.color.white));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        // Fills the black disc behind the ambient face and the placeholder disc drawn while
        // bitmaps load.
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        datePaint = createTextPaint(resources.getColor(R.color.white));
        datePaint.setColor(resources.getColor(R.color.white));
        datePaint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint = createTextPaint(resources.getColor(R.color.white));
        digitalHourPaint.setColor(resources.getColor(R.color.white));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = createTextPaint(resources.getColor(R.color.white));
        digitalMinutePaint.setColor(resources.getColor(R.color.white));

        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white));
        digitalAmPmPaint.setColor(resources.getColor(R.color.white));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP paints the filter color over the bitmap's opaque pixels while keeping the
        // bitmap's alpha, so icons become solid shapes in the given color; one filter object is
        // shared by the watch, phone and weather icon paints.
        PorterDuffColorFilter vectorColor = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(vectorColor);

        stepTextPaint = createTextPaint(resources.getColor(R.color.white));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(vectorColor);

        weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(vectorColor);

        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);

        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.white));
        numbersBitmapPaint.setFilterBitmap(true);

        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the existing frame only where the drawn mask has alpha, which turns the
        // square buffer into the dial shape.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);

        // Saturation 0 turns each pixel into its luminance, so this paint draws complication
        // images in greyscale.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        shortcutBWPaint.setColorFilter(filter);

        complicationTextPaint = createTextPaint(resources.getColor(R.color.white));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.white));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.grey));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        // Widgets get 15 px strokes and other targets 4 px; these are fixed pixel widths that do
        // not scale with screenSize.
        if(isWidget) {
            compRangedValue1Paint.setStrokeWidth(15);
        } else {
            compRangedValue1Paint.setStrokeWidth(4);
        }
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        // Starts white; SECONDS_COLOR in setupOptions recolors this progress arc.
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if(isWidget) {
            compRangedValue2Paint.setStrokeWidth(15);
        } else {
            compRangedValue2Paint.setStrokeWidth(4);
        }
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        // Only loads the colors into fields; they reach the paints later through setThemeOptions
        // and setAmbientScreenColors in scaleAllImages.
        setThemeColors();

        digitalCalendar = Calendar.getInstance();
        date = new Date();
        // Read here and again in setWeather, which is what selects the icon.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        currentTemp = "13°";

    }//END SETUP EVERYTHING

    /**
     * Reads ten theme colors from preferences, falling back to resource colors when a key is
     * missing, into the fields setThemeOptions applies.
     */
    public void setThemeColors(){

        background1Color = sharedPrefs.getInt("background1ColorPicker", context.getResources().getColor(R.color.background1));
        background2Color = sharedPrefs.getInt("background2ColorPicker", context.getResources().getColor(R.color.background2));
        highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", context.getResources().getColor(R.color.highlight1));
        highlight2Color = sharedPrefs.getInt("highlight2ColorPicker", context.getResources().getColor(R.color.highlight2));
        numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.numbers));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.seconds));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.minutes));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.hours));
        textColor = sharedPrefs.getInt("textColorPicker", context.getResources().getColor(R.color.text));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.ambient));

    }

    /**
     * This method applies changes to the watch screen based on selected theme in the Settings of the Watchface
     */
    public void setupOptions(int id, int color){

        if(id == BACKGROUND1_COLOR){

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            background1ColorTintPaint.setColorFilter(filter);

            // Bright first backgrounds raise reflection alpha to 170 of 255, dark ones lower it to
            // 80, so the reflection layers stay visible without washing out darker themes.
            if (isBrightColor(color)) {

                reflectionBitmapPaint.setAlpha(170);

            } else {

                reflectionBitmapPaint.setAlpha(80);

            }

        } else if(id == BACKGROUND2_COLOR){

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            background2ColorTintPaint.setColorFilter(filter);

        } else if(id == NUMBER_COLOR){

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter);

        } else if(id == HANDS_COLOR){

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(filter);

        } else if(id == SECONDS_COLOR){

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(filter);
            // The seconds color also colors the ranged-complication progress arc and the digital
            // seconds digits, not only the seconds hand overlay.
            compRangedValue2Paint.setColor(color);
            digitalSecondsPaint.setColor(color);

        } else if(id == MINUTES_COLOR){

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter);

        } else if(id == HOURS_COLOR){

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);

        } else if(id == HIGHLIGHT1_COLOR){

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            highlight1ColorTintPaint.setColorFilter(filter);

        } else if(id == HIGHLIGHT2_COLOR){

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            highlight2ColorTintPaint.setColorFilter(filter);

        } else if(id == TEXT_COLOR){

            // The text color goes to the digital, date, battery, weather, step and complication
            // text paints, and through SRC_ATOP to the watch, phone and weather icon paints.
            digitalHourPaint.setColor(color);
            digitalMinutePaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            weatherTextPaint.setColor(color);
            datePaint.setColor(color);
            stepTextPaint.setColor(color);
            complicationTextPaint.setColor(color);
            complicationLongTextPaint.setColor(color);
            PorterDuffColorFilter vectorColor = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(vectorColor);
            phoneBitmapPaint.setColorFilter(vectorColor);
            weatherBitmapPaint.setColorFilter(vectorColor);

        } else if(id == AMBIENT_COLOR){

            // The ambient color tints the ring and circle paint, colors the ticks and tints the
            // ambient hand paint; this branch is reached from setAmbientScreenColors in outline
            // mode.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(filter);
            tickPaint.setColor(color);

            PorterDuffColorFilter filterHands = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(filterHands);

        }

    }

    /**
     * Returns true when perceived brightness reaches 140 on a 0–255 scale.
     */
    public boolean isBrightColor(int color) {

        if (android.R.color.transparent == color) {

            return true;

        }

        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        // The weights 0.241, 0.691 and 0.068 add up to 1, so a grey keeps its channel value: grey
        // 128 gives 128 (dark), pure red gives sqrt(0.241*65025) ≈ 125 (dark) and pure green gives
        // ≈ 212 (bright).
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);
        // color is light
        if (brightness >= 140) {

            return true;

        } else {

            return false;

        }
    }//END isBrightColor
    /**
     * Replaces the ambient hand paint with a plain white filtered paint, dropping the tint added
     * for AMBIENT_COLOR; called before the full-color and grey themes so an earlier outline tint
     * does not stay on the ambient hands.
     */
    private void resetHandsFilter(){

            clockHandBitmapPaint.reset();
            clockHandBitmapPaint = new Paint();
            clockHandBitmapPaint.setColor(Color.WHITE);
            clockHandBitmapPaint.setFilterBitmap(true);

    }//END resetHandsFilter
    private Resources getResources() {

        return context.getResources();

    }//END getResources

    /**
     * Rereads the theme colors and applies nine slots; HANDS_COLOR and AMBIENT_COLOR are not
     * applied here, so the ambient tint is set only in the outline branch of
     * setAmbientScreenColors.
     */
    public void setThemeOptions(){

        setThemeColors();

        setupOptions(BACKGROUND1_COLOR, background1Color);
        setupOptions(BACKGROUND2_COLOR, background2Color);
        setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
        setupOptions(HIGHLIGHT2_COLOR, highlight2Color);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);

    }

    /**
     * Backgrounds fall back to the resource colors and every other slot gets white, which under a
     * multiply filter leaves those images in their own colors.
     */
    private void setThemeOptionsGrey(){

        setupOptions(BACKGROUND1_COLOR, context.getResources().getColor(R.color.background1));
        setupOptions(BACKGROUND2_COLOR, context.getResources().getColor(R.color.background2));
        setupOptions(HIGHLIGHT1_COLOR, Color.WHITE);
        setupOptions(HIGHLIGHT2_COLOR, Color.WHITE);
        setupOptions(NUMBER_COLOR, Color.WHITE);
        setupOptions(SECONDS_COLOR, Color.WHITE);
        setupOptions(MINUTES_COLOR, Color.WHITE);
        setupOptions(HOURS_COLOR, Color.WHITE);
        setupOptions(TEXT_COLOR, Color.WHITE);

    }//END setThemeOptionsGrey

    /**
     * Same three-way decision as drawBackground and drawAnalog: when in ambient mode or
     * isAlwaysAmbient, screenMode 0 (outline, also the default) colors everything in the ambient
     * color, 2 gives the grey theme and any other value the full theme; outside both flags the
     * full theme applies.
     */
    public void setAmbientScreenColors(){

        if(sharedPrefs.getBoolean("inAmbientMode", false)){

            if(sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE){

                // setColor covers the seconds and step text as well; the TEXT_COLOR call then also
                // recolors the complication text paints, SECONDS_COLOR recolors the progress arc,
                // and AMBIENT_COLOR tints the rings, ticks and ambient hands.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

            } else if(sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE){
                // The hand paint is reset first so no earlier ambient tint stays on it once grey
                // or full colors are applied.
                resetHandsFilter();
                setThemeOptionsGrey();

            } else {

                resetHandsFilter();
                setThemeOptions();

            }//END IF ambientScreen == 0...

        } else if(sharedPrefs.getBoolean("isAlwaysAmbient", false)){

            if(sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE){

                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

            } else if(sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE){
                resetHandsFilter();
                setThemeOptionsGrey();

            } else {

                resetHandsFilter();
                setThemeOptions();

            }//END IF ambientScreen == 0...

        } else {

            resetHandsFilter();
            setThemeOptions();

        }//END IF in ambient mode

    }//END setAmbientScreenColors

    /**
     * Delegates with the typeface loaded in setupEverything, so it must run after that typeface
     * assignment.
     */
    private Paint createTextPaint(int textColor) {

        return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);

    }//END createTextPaint

    /**
     * Returns an anti-aliased paint; text size is left to setPaintTextSizes or resetTextPaint.
     */
    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {

        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);

        return paint;

    }//END createTextPaint

    /**
     * Base sizes are given for a 300 px reference screen and scaled by resetTextPaint; for example
     * the date size 16 on a 450 px face becomes 24 px.
     */
    public void setPaintTextSizes(){

        isRound = true;

        resetTextPaint(datePaint, 16);
        resetTextPaint(digitalHourPaint, 20);
        resetTextPaint(digitalAmPmPaint, 12);
        resetTextPaint(digitalSecondsPaint, 14);
        resetTextPaint(digitalMinutePaint, 23);
        resetTextPaint(watchBatteryTextPaint, 16);
        resetTextPaint(phoneBatteryTextPaint, 16);
        resetTextPaint(weatherTextPaint, 17);
        resetTextPaint(stepTextPaint, 16);

    }

    /**
     * Scales the base size by screenWidth / 300 as a float ratio: size 20 on a 400 px face gives
     * 26.67. Callers reset with this before resizePaintTextSize because the fitting loop only
     * shrinks a paint.
     */
    private synchronized void resetTextPaint(Paint textPaint, int size){

        textPaint.setTextSize(size * (screenWidth / 300f));

    }//END resetTextPaint

    /**
     * Used in outline ambient mode to put the time, date, battery, weather and step text and the
     * icon filters into one color; unlike the TEXT_COLOR branch it also recolors the seconds
     * digits but leaves the complication text paints to that branch.
     */
    public void setColor(int color){

        digitalHourPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        datePaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        stepTextPaint.setColor(color);
        PorterDuffColorFilter vectorColor = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(vectorColor);
        phoneBitmapPaint.setColorFilter(vectorColor);
        weatherBitmapPaint.setColorFilter(vectorColor);

    }//END setColor

    /**
     * Pads to two digits, so 7 becomes "07"; String.format uses the default locale.
     */
    private String formatTwoDigitNumber(int hour) {

        return String.format("%02d", hour);

    }//END formatTwoDigitNumber

    /**
     * Calendar.AM equals 0, so any other value of Calendar.AM_PM shows the PM text.
     */
    private String getAmPmString(int amPm) {

        return (amPm == Calendar.AM) ? digitalAmString : digitalPmString;

    }//END getAmPmString

    /**
     * Decodes the mask only to measure it and recycles it at once; the value is the decoded width,
     * which already includes the density scaling that BitmapFactory applies to resources.
     * scaleAllImages overwrites backgroundBitmap afterwards.
     */
    private void setImageScale(Resources resources, int resource){

        Log.d(TAG, "setImageScale()");
        backgroundBitmap = BitmapFactory.decodeResource(resources, resource);
        scale = (float) screenWidth / backgroundBitmap.getWidth();

        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);

        recycleBitmap(backgroundBitmap);

    }//END setImageScale

    /**
     * Sets the geometry, computes scale, applies colors, fills the complication positions and
     * decodes and scales every layer. drawClock stays false until the end so onDraw draws only a
     * plain disc while bitmaps are missing. It needs the preferences and paints from
     * setupEverything.
     */
    public void scaleAllImages(){

        drawClock = false;
        screenWidth = screenSize;
        screenHeight = screenSize;
        mCenterX = screenSize / 2f;
        mCenterY = screenSize / 2f;

        // scale has to be known before any scaleImage call below, because scaleImage multiplies by
        // this field.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        setThemeOptions();
        setAmbientScreenColors();

        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);

        // Positions are fractions of the screen; on a 400 px face the watch slot sits at x ≈ 131
        // and the step slot at x ≈ 269, mirror images since the two fractions add up to 1, with
        // the digital slot at y ≈ 269 and the date slot at y ≈ 153.
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.32743627f);
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.67256373f);

        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.67256373f);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.38213643f);
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.5f);
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.5f);

        // On a 400 px face the three large slots are about 69.6 px wide and 31.5 px high and the
        // date slot about 27.3 by 11.7 px; these sizes limit text width and set icon and arc
        // sizes.
        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.17391305f);
        compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.06821589f);
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.17391305f);
        compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.17391305f);

        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.078710645f);
        compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.029235382f);
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.078710645f);
        compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.078710645f);

        setNumbers();

        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_background), screenWidth, false);

        background2Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_background2), screenWidth, false);

        shadowsBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_shadows), screenWidth, false);

        reflection1Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_background_reflection1), screenWidth, false);

        reflection2Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_background_reflection2), screenWidth, false);

        sparkles1Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_sparkles), screenWidth, false);

        sparkles2Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_sparkles2), screenWidth, false);

        diamonds1Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_diamonds1), screenWidth, false);

        diamonds2Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_diamonds2), screenWidth, false);

        diamonds3Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_diamonds3), screenWidth, false);

        compBottomBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_comp_bottom), screenWidth, false);

        compDiamondsBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_comp_diamonds), screenWidth, false);

        compTopBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_comp_top), screenWidth, false);

        compDateBottomBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_comp_date_bottom), screenWidth, false);

        compDateDiamondsBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_comp_date_diamonds), screenWidth, false);

        compDateTopBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_comp_date_top), screenWidth, false);

        hourHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_hour), screenWidth, false);

        hourHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_hour_color), screenWidth, false);

        hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_hour_ambient), screenWidth, false);

        hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_hour_shadow), screenWidth, false);

        minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_minute), screenWidth, false);

        minuteHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_minute_color), screenWidth, false);

        minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_minute_ambient), screenWidth, false);

        minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_minute_shadow), screenWidth, false);

        secondHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_second), screenWidth, false);

        secondHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_second_color), screenWidth, false);

        secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_hand_second_shadow), screenWidth, false);

        // The watch-frame bitmap is loaded only in widget mode; resetEverything sets widget mode
        // around createWatchWidget so the frame that setLiveWallpaper draws gets loaded too.
        if(isWidget){

            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));

        }

        watchIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_ic_watch), screenWidth, false);

        phoneIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_ic_phone), screenWidth, false);

        stepCounterBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_ic_step_counter), screenWidth, false);

        // setWeather loads the temperature text and weather icon; it sets drawClock itself before
        // and after replacing the icon.
        setWeather();

        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_mask), screenWidth, false);

        // Offsets are scaled with the images so shadows keep the same relative offset on any face
        // size.
        hourShadowX = 6 * scale;
        hourShadowY = 9 * scale;
        minuteShadowX = 8 * scale;
        minuteShadowY = 10 * scale;
        secondShadowX = 10 * scale;
        secondShadowY = 14 * scale;

        // Layers are now loaded, so onDraw draws the full face again.
        drawClock = true;

    }//END scaleAllimages

    /**
     * Picks the Roman dial when isRomanRadio is true (the default) and the Arabic one otherwise.
     * In widget mode onDraw calls this on every frame, decoding a new bitmap each time.
     */
    public void setNumbers(){

        if(sharedPrefs.getBoolean("isRomanRadio", true)) {

            numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.watch_bg_numbers_roman), screenWidth, false);

        }else{

            numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.watch_bg_numbers), screenWidth, false);
        }

    }//END setNumbers

    /**
     * With biggerScreen false, which every call in this class passes, an image is resized by the
     * scale field, not by the screenWidth argument: a 1334 px square at scale 0.3 becomes 400 px
     * (400.2 truncated).
     */
    private Bitmap scaleImage(Bitmap image, int screenWidth, boolean biggerScreen) {

        if(biggerScreen){

            //Only scale images wider than the screen.
            if (image.getWidth() > screenWidth + 1) {

                // Only when biggerScreen is true: images at most one pixel wider than the screen
                // are returned unchanged.
                int width = (int) (image.getWidth() * scale);
                int height = (int) (image.getHeight() * scale);

                //SCALE IMAGE USING FILTERING
                image = Bitmap.createScaledBitmap(image, width, height, true);

            }

        }else{

                int width = (int) (image.getWidth() * scale);
                int height = (int) (image.getHeight() * scale);

                //SCALE IMAGE USING FILTERING
                image = Bitmap.createScaledBitmap(image, width, height, true);

        }

        //THE METHOD SHOULD RETURN A SCALED BITMAP.
        return image;

    }//END scaleImage

    /**
     * Frees every layer bitmap and rebuilds synchronously in widget mode, so the watch frame is
     * loaded, then leaves widget mode and switches to live-wallpaper output. Clearing the text
     * caches makes the next draw refit the time and step text.
     */
    public void resetEverything(){

        recycleAllBitmaps();

        setWidget(true);

        createWatchWidget();

        setWidget(false);

        setLiveWallpaper(true);

        tempDigital = "";

        tempSteps = "";

    }//END RESET EVERYTHING

    /**
     * Draws the latest frame and the watch-frame bitmap, both centered on one point of a wallpaper
     * canvas. Needs emptyWatch, which is loaded only through widget-mode setup as in
     * resetEverything.
     */
    public void setLiveWallpaper(Canvas canvas, float screenWidth){

        if(canvas != null){

            try{

                // wallpaperSize 0 keeps the caller's horizontal center; any other value (default
                // 1) recenters on half the canvas width.
                if(sharedPrefs.getInt("wallpaperSize", 1) != 0){

                    screenWidth = canvas.getWidth() / 2;

                }

                float screenHeightPlacement;

                // Placement 2 (default) puts the frame's top at 2.5% of the height, 3 puts its
                // bottom at 66%, anything else puts its bottom at 86%. For a 2000 px canvas and a
                // 600 px frame the center y is 350, 1020 or 1420.
                if(sharedPrefs.getInt("wallpaperPlacement", 2) == 2){

                    screenHeightPlacement = canvas.getHeight() * 0.025f;

                    screenHeightPlacement = screenHeightPlacement + (emptyWatch.getHeight() / 2);

                } else if(sharedPrefs.getInt("wallpaperPlacement", 2) == 3){

                    screenHeightPlacement = canvas.getHeight() * 0.66f;

                    screenHeightPlacement = screenHeightPlacement - (emptyWatch.getHeight() / 2);

                } else {

                    screenHeightPlacement = canvas.getHeight() - (canvas.getHeight() * 0.14f);

                    screenHeightPlacement = screenHeightPlacement - (emptyWatch.getHeight() / 2);

                }

                // Face first and frame second, so the frame's opaque parts cover the edge of the
                // face.
                canvas.drawBitmap(palletBitmap,
                        screenWidth - (palletBitmap.getWidth() / 2),
                        screenHeightPlacement - (palletBitmap.getHeight() / 2), backgroundBitmapPaint);

                canvas.drawBitmap(emptyWatch,
                        screenWidth - (emptyWatch.getWidth() / 2),
                        screenHeightPlacement - (emptyWatch.getHeight() / 2), backgroundBitmapPaint);

            } catch (OutOfMemoryError e) {

                // After an OutOfMemoryError the whole set of bitmaps is rebuilt as in
                // resetEverything; the frame for this call is not redrawn.
                e.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }//END SETLIVEWALLPAPER

    //Returns the smaller of the two values.
    private int smaller(int a, int b){

        // Returns a when the two are equal.
        if(a > b){

            return b;

        } else {

            return a;

        }

    }//END smaller

    /**
     * Returns the last widget frame as is when the display's shorter side exceeds its width,
     * otherwise a square copy scaled down to that shorter side; e.g. a 1080 x 2160 display with a
     * 560 px widget bitmap gets it unchanged. Returns null when scaling fails, and widgetBitmap
     * exists only after an onDraw in widget mode.
     */
    public Bitmap getWidgetBitmap(){

        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = window.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if (smaller(width, height) > widgetBitmap.getWidth()) {

            return widgetBitmap;

        } else {

            try {

                return Bitmap.createScaledBitmap(widgetBitmap, smaller(width, height), smaller(width, height), true);

            } catch (OutOfMemoryError e) {

                e.printStackTrace();

            } catch (Exception e){

                e.printStackTrace();

            }

        }//END if display is bigger than widgetBitmap

        return null;

    }//END getWidgetBitmap

    //Widget watch frame bitmaps

    private Bitmap widgetBitmap;

    private Bitmap emptyWatch;

    /**
     * Chooses one of eight frame drawables by index 0 to 7 and asks Utils for it at 1.48 times
     * screenSize; any other index leaves emptyWatch as it was. In widget mode onDraw calls this on
     * every frame.
     */
    public void setupWidgetImage(int widgetImage){

        switch (widgetImage){

            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                break;

        }

    }//END setupWidgetImage

    /**
     * Returns null when scaling fails, so callers must check the result.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {

        try {

            return Bitmap.createScaledBitmap(bitmap, width, height, true);

        } catch (OutOfMemoryError e) {

            e.printStackTrace();

        } catch (Exception e){

            e.printStackTrace();

        }

        return null;
    }//END resizeBitmap

    //------------------THEMEABLE BACKGROUNDS-------------------

    private void drawTicks(Canvas canvas) {
        // Ticks run from an inner radius to the dial edge: 50 px long on faces wider than 300 px
        // and 10 px otherwise.
        float innerTickRadius;
        if (screenSize > 300) {
            innerTickRadius = mCenterX - 50;
        } else {
            innerTickRadius = mCenterX - 10;
        }
        float outerTickRadius = mCenterX;
        // Twelve ticks at 30° steps; x uses sin and y uses -cos so index 0 points straight up on a
        // canvas whose y grows downward. On a 400 px face index 3 runs from (350, 200) to (400,
        // 200).
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot =  (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }//END drawTicks

    /**
     * Draws one frame into palletBitmap and hands it out: widget refreshes, background,
     * complications and hands (only when loaded and ready), the dial mask, then output to widget
     * bitmap or ImageView.
     */
    public void onDraw() {

        if (Log.isLoggable(TAG, Log.VERBOSE)) {

            Log.v(TAG, "onDraw");

        }

        long now = System.currentTimeMillis();

        // drawAnalog sets the calendar again itself, so hand angles reflect the moment the hands
        // are drawn.
        analogCalendar.setTimeInMillis(now);

        time.setToNow();

        // Widgets get no time-zone receiver or preference listener, so weather, frame, numbers,
        // colors and time zones are reloaded on every widget frame instead.
        if(isWidget) {

            setWeather();

            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));

            setNumbers();
            setAmbientScreenColors();
            setTimeZones();

        }

        // While bitmaps are being replaced, only a black disc is drawn, so no recycled or missing
        // layer is read.
        if(drawClock){

            if(isWatchfaceReady) {

                drawBackground(canvas);

                // Complications are skipped only in ambient mode with isDrawCompsSwitch off; they
                // are drawn before the hands so the hands lie on top.
                if(drawComps()){

                    drawDigital(canvas);

                }

                drawAnalog(canvas, time);

            }

        } else {

            //DRAW CANVAS BACKGROUND.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                    canvas.getWidth() / 2, backgroundPaint);

        }

        try{

            // Drawn after every layer so the DST_IN mask trims all of them to the dial; before the
            // mask exists the resulting exception is caught and logged.
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);

        } catch (NullPointerException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        }

        if(isWidget){

            // A new bitmap 1.4 times the face size is created on every widget frame, e.g. 560 px
            // for a 400 px face with the face offset 80 px from each edge, and the watch frame is
            // drawn over it.
            widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4), (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);

            Canvas widgetCanvas = new Canvas(widgetBitmap);

            widgetCanvas.drawBitmap(palletBitmap,
                    widgetCanvas.getWidth() / 2 - palletBitmap.getWidth() / 2,
                    widgetCanvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);

            widgetCanvas.drawBitmap(emptyWatch,
                    widgetCanvas.getWidth() / 2 - emptyWatch.getWidth() / 2,
                    widgetCanvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);

        } else if(!isLiveWallpaper){

            if(imageView != null) {

                // The same palletBitmap object is passed on every frame, so the view holds the
                // buffer that later frames draw into.
                imageView.setImageBitmap(palletBitmap);

            }

        }

    }//END onDraw

    /**
     * Chooses the ambient outline background or the full layered background by the same mode rules
     * as setAmbientScreenColors, and records the choice in drawAmbient for the complication code
     * later in this frame.
     */
    private void drawBackground(Canvas canvas) {

        if (sharedPrefs.getBoolean("inAmbientMode", false)) {

            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {

                drawAmbient = true;

                backgroundAmbient(canvas);

            } else {

                drawAmbient = false;

                backgroundNonAmbient(canvas);

            }//END IF screenMode == 0

        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {

                drawAmbient = true;

                backgroundAmbient(canvas);

            } else {

                drawAmbient = false;

                backgroundNonAmbient(canvas);

            }//END IF screenMode == 0

        } else {

            drawAmbient = false;

            backgroundNonAmbient(canvas);

        }

    }

    /**
     * Outline background: a black disc, two rings and twelve ticks.
     */
    private void backgroundAmbient(Canvas canvas) {

        //AMBIENT BACKGROUND
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                canvas.getWidth() / 2, backgroundPaint);

        //TIME RINGS
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        // The ring paint is set to white, but its multiply filter from setupOptions(AMBIENT_COLOR)
        // turns white into the ambient color; drawCompBackground changes style and color of this
        // same paint, hence the reset here.
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        // Ring radii are fixed fractions of the width, about 120.5 px and 161.9 px on a 400 px
        // face.
        canvas.drawCircle(mCenterX, mCenterY,
                canvas.getWidth() * 0.3013493f, ambientColorTintPaint);
        canvas.drawCircle(mCenterX, mCenterY,
                canvas.getWidth() * 0.4047976f, ambientColorTintPaint);

        drawTicks(canvas);

    }//END backgroundAmbient

    /**
     * Rotation counters updated by the two setters below; the drawing code shown reads
     * accelerometerRotation instead.
     */
    private int backgroundRotateDegree;
    private int backgroundCenterRotateDegree;

    /**
     * Adds the step and returns to 0 once the total reaches 360, without carrying the excess: 350
     * plus 20 gives 0, not 10.
     */
    private void setBackgroundRotateDegree(int backgroundRotateDegree){

        this.backgroundRotateDegree += backgroundRotateDegree;

        if(this.backgroundRotateDegree >= 360){

            this.backgroundRotateDegree = 0;

        }

    }//END setBackgroundRotateDegree

    /**
     * Subtracts the step and returns to 0 once the total reaches -360, again without carrying the
     * excess.
     */
    private void setBackgroundCenterRotateDegree(int backgroundCenterRotateDegree){

        this.backgroundCenterRotateDegree -= backgroundCenterRotateDegree;

        if(this.backgroundCenterRotateDegree <= -360){

            this.backgroundCenterRotateDegree = 0;

        }

    }

    private Random random = new Random();

    /**
     * Returns a random multiple of mult from 0 up to the largest multiple below (max + 1) / mult
     * times mult, and turns a zero into a random 0, 1 or 2; with max 90 and mult 30 the first draw
     * gives 0, 30 or 60.
     */
    public int randomMultiple(int max, int mult){

        int num = random.nextInt((max + 1) / mult) * mult;

        if(num == 0){

            num = random.nextInt(3);

        }

        return num;

    }//END randomMultiple

    /**
     * Loaded and recycled with the other layers; the sparkle bitmaps are drawn only on frames that
     * follow a tilt change.
     */
    private Bitmap shadowsBitmap;
    private Bitmap sparkles1Bitmap;
    private Bitmap sparkles2Bitmap;

    /**
     * Layers are drawn from back to front, and the order sets what covers what: bases with
     * background tints, two tilting reflections, shadows, two highlight-tinted diamond layers, an
     * untinted diamond layer, numbers and sparkles last.
     */
    private void backgroundNonAmbient(Canvas canvas){

        //Scaled backgroundBitmap Base Image
        canvas.drawBitmap(backgroundBitmap,
                canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2, background1ColorTintPaint);

        //Scaled backgroundBitmap Background 2
        canvas.drawBitmap(background2Bitmap,
                canvas.getWidth() / 2 - background2Bitmap.getWidth() / 2,
                canvas.getHeight() / 2 - background2Bitmap.getHeight() / 2, background2ColorTintPaint);

        //-------Reflection Bitmaps-------
        canvas.save();
        // At rest (rotation 0) both reflections sit at 30°; as the tilt angle grows they turn in
        // opposite directions, e.g. at 10° the first turns to 40° and the second to 20°.
        canvas.rotate(accelerometerRotation + 30, mCenterX, mCenterY);
        canvas.drawBitmap(reflection1Bitmap,
                canvas.getWidth() / 2 - reflection1Bitmap.getWidth() / 2,
                canvas.getHeight() / 2 - reflection1Bitmap.getHeight() / 2, reflectionBitmapPaint);
        canvas.restore();
        canvas.save();
        canvas.rotate((accelerometerRotation - 30) * -1f, mCenterX, mCenterY);
        canvas.drawBitmap(reflection2Bitmap,
                canvas.getWidth() / 2 - reflection2Bitmap.getWidth() / 2,
                canvas.getHeight() / 2 - reflection2Bitmap.getHeight() / 2, reflectionBitmapPaint);
        canvas.restore();
        //-------END Reflection Bitmaps-------

        canvas.drawBitmap(shadowsBitmap,
                canvas.getWidth() / 2 - shadowsBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - shadowsBitmap.getHeight() / 2, backgroundBitmapPaint);

        //Scaled backgroundBitmap Base Image Highlight Color
        canvas.drawBitmap(diamonds1Bitmap,
                canvas.getWidth() / 2 - diamonds1Bitmap.getWidth() / 2,
                canvas.getHeight() / 2 - diamonds1Bitmap.getHeight() / 2, highlight1ColorTintPaint);

        canvas.drawBitmap(diamonds2Bitmap,
                canvas.getWidth() / 2 - diamonds2Bitmap.getWidth() / 2,
                canvas.getHeight() / 2 - diamonds2Bitmap.getHeight() / 2, highlight2ColorTintPaint);

        canvas.drawBitmap(diamonds3Bitmap,
                canvas.getWidth() / 2 - diamonds3Bitmap.getWidth() / 2,
                canvas.getHeight() / 2 - diamonds3Bitmap.getHeight() / 2, backgroundBitmapPaint);

        // Numbers go above the diamond layers and below the sparkles, complications and hands.
        drawNumbers(canvas);

        // Sparkles are drawn only on frames after the accelerometer reported a tilt change of more
        // than 2°, and never in ambient mode or for widgets; each of the two passes picks a
        // sparkle image at random and a random angle.
        if(displayReflection){

            if(!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {

                if (Math.random() < 0.5) {

                    canvas.save();
                    canvas.rotate(random.nextInt(360), mCenterX, mCenterY);
                    canvas.drawBitmap(sparkles1Bitmap,
                            mCenterX - (sparkles1Bitmap.getWidth() / 2),
                            mCenterY - (sparkles1Bitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.restore();

                } else {

                    canvas.save();
                    canvas.rotate(random.nextInt(360), mCenterX, mCenterY);
                    canvas.drawBitmap(sparkles2Bitmap,
                            mCenterX - (sparkles2Bitmap.getWidth() / 2),
                            mCenterY - (sparkles2Bitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.restore();

                }

                if (Math.random() < 0.5) {

                    canvas.save();
                    canvas.rotate(random.nextInt(360), mCenterX, mCenterY);
                    canvas.drawBitmap(sparkles1Bitmap,
                            mCenterX - (sparkles1Bitmap.getWidth() / 2),
                            mCenterY - (sparkles1Bitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.restore();

                } else {

                    canvas.save();
                    canvas.rotate(random.nextInt(360), mCenterX, mCenterY);
                    canvas.drawBitmap(sparkles2Bitmap,
                            mCenterX - (sparkles2Bitmap.getWidth() / 2),
                            mCenterY - (sparkles2Bitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.restore();

                }

            }

        }

        // Cleared on every frame, so one tilt change gives one burst of sparkles.
        displayReflection = false;

    }//END backgroundNonAmbient

    /**
     * Loads the icon PNG for a complication from the app's data directory, named with the
     * preferences-name prefix, e.g. DiamondBling_COMPLICATION_DIGITAL_icon.png. A missing or
     * undecodable file gives null, and an id outside the six known ones leaves f null, whose
     * exception is caught, so null comes back.
     */
    private Bitmap getIcon(int complication){

        String iconPath = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/";

        File directory = new File(iconPath);

        String ROOT_NAME = "";

        String[] elements = SHARED_PREF_NAME.split("_");

        ROOT_NAME = elements[0];

        File f = null;

        if(complication == COMPLICATION_DIGITAL){

            f = new File(directory + "/" + ROOT_NAME + "_COMPLICATION_DIGITAL" + "_icon.png");

        } else if(complication == COMPLICATION_DATE){

            f = new File(directory + "/" + ROOT_NAME + "_COMPLICATION_DATE" + "_icon.png");

        }else if(complication == COMPLICATION_WATCH){

            f = new File(directory + "/" + ROOT_NAME + "_COMPLICATION_WATCH" + "_icon.png");

        }else if(complication == COMPLICATION_PHONE){

            f = new File(directory + "/" + ROOT_NAME + "_COMPLICATION_PHONE" + "_icon.png");

        }else if(complication == COMPLICATION_WEATHER){

            f = new File(directory + "/" + ROOT_NAME + "_COMPLICATION_WEATHER" + "_icon.png");

        }else if(complication == COMPLICATION_STEP){

            f = new File(directory + "/" + ROOT_NAME + "_COMPLICATION_STEP" + "_icon.png");

        }

        Bitmap b = null;

        try {

            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            b = BitmapFactory.decodeFile(f.getAbsolutePath(), bfOptions);

        } catch (Exception ex) {

            ex.printStackTrace();

        }

        return b;

    }//END getIcon

    /**
     * Scales uniformly so the larger side fits newMax: a 100 x 50 icon with newMax 40 uses factor
     * 0.4 and becomes 40 x 20. On a null bitmap or failure the caught exception leaves the input
     * returned as is.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float newMax, boolean enableFiltering) {

        float scale = 0;
        Bitmap newBitmap = bitmap;

        try {

            scale = Math.min(newMax / bitmap.getWidth(),
                    newMax / bitmap.getHeight());

            newBitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale),
                    enableFiltering);

        } catch (NullPointerException e) {

            e.printStackTrace();

        } catch (Exception ex) {

            ex.printStackTrace();

        }

        return newBitmap;

    }//END scaleBitmap

    /**
     * Set by the sensor listener on a tilt change and cleared after each background draw.
     */
    private boolean displayReflection;

    private Date date;

    /**
     * Loaded in setupEverything before any text paint is made.
     */
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    private static final int MSG_UPDATE_TIME = 0;
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;

    /**
     * Returns a window of lineLength characters starting at index, cut at the end of the text:
     * "HELLO WORLD" with index 3 and length 5 gives "LO WO", with index 9 gives "LD". Text no
     * longer than lineLength, or an index past the end, returns the whole text.
     */
    private String getTickerText(String text, int index, int lineLength){

        String tickerText = text;

        if(text.length() > lineLength){

            try {

                int endIndex = index + lineLength;

                if(text.length() <= endIndex){

                    endIndex = text.length();

                }//END IF

                tickerText = text.substring(index, endIndex);

                return tickerText;

            } catch (ArrayIndexOutOfBoundsException e) {

                e.printStackTrace();

            } catch (StringIndexOutOfBoundsException e) {

                e.printStackTrace();

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return tickerText;

    }//END getTickerText

    /**
     * Advances the start index by one only when lineLength is 0, wrapping to 0 at the last
     * character: on a 5-character text 3 becomes 4 and 4 becomes 0; any other lineLength returns
     * index unchanged.
     */
    private int setStartCharacter(String text, int index, int lineLength){

        if(lineLength == 0){

            if(index < text.length() - 1){

                index += 1;

            } else {

                index = 0;

            }

        }

        return index;

    }//END setStartCharacter

    /**
     * Shrinks the paint one unit at a time until the text fits maxWidth and leaves that size set
     * on the paint, which is what callers use. If "12:45" measures 120 px at size 30 against a 100
     * px limit, and width grows in proportion to size, it stops near 25.
     */
    private float resizePaintTextSize(String text, float maxWidth, Paint tempPaint) {

        float textSize = tempPaint.getTextSize();

        boolean sizeCurrentlyTooLarge = true;

        while (sizeCurrentlyTooLarge) { //if the text width is larger than our image, reduce the text size

            if (tempPaint.measureText(text) > maxWidth) {

                textSize = textSize - 1;

                tempPaint.setTextSize(textSize);

            } else {

                //we're done!
                sizeCurrentlyTooLarge = false;

            }

        }

        return textSize;

    }//END resizePaintTextSize

    /**
     * Draws the frame behind one complication. In ambient drawing that is a black disc with an
     * outline at 0.45 of the base bitmap's width; otherwise a base image turned with the tilt
     * angle about the slot center, then a highlight-tinted diamond layer and a top layer tinted
     * with the second background color. The date slot uses its own smaller images.
     */
    private void drawCompBackground(int id, Canvas canvas){

        if(id == COMPLICATION_DATE){

            if(drawAmbient){

                ambientColorTintPaint.setStyle(Paint.Style.FILL);
                // Black stays black under the multiply filter, so the disc hides the background;
                // the white stroke drawn next comes out in the ambient color.
                ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
                canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id),
                        compDateBottomBitmap.getWidth() * 0.45f, ambientColorTintPaint);

                ambientColorTintPaint.setStyle(Paint.Style.STROKE);
                ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
                canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id),
                        compDateBottomBitmap.getWidth() * 0.45f, ambientColorTintPaint);

            } else {

                canvas.save();

                // Only the base layer turns with the tilt; save and restore keep the rotation from
                // affecting the diamond and top layers or anything drawn later.
                canvas.rotate(accelerometerRotation, compXCenterArray.get(id), compYCenterArray.get(id));

                canvas.drawBitmap(compDateBottomBitmap, compXCenterArray.get(id) - compDateBottomBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - compDateBottomBitmap.getHeight() / 2, backgroundBitmapPaint);

                canvas.restore();

                canvas.drawBitmap(compDateDiamondsBitmap, compXCenterArray.get(id) - compDateDiamondsBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - compDateDiamondsBitmap.getHeight() / 2, highlight1ColorTintPaint);

                canvas.drawBitmap(compDateTopBitmap, compXCenterArray.get(id) - compDateTopBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - compDateTopBitmap.getHeight() / 2, background2ColorTintPaint);

            }

        } else {

            if(drawAmbient){

                ambientColorTintPaint.setStyle(Paint.Style.FILL);
                ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
                canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id),
                        compBottomBitmap.getWidth() * 0.45f, ambientColorTintPaint);

                ambientColorTintPaint.setStyle(Paint.Style.STROKE);
                ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
                canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id),
                        compBottomBitmap.getWidth() * 0.45f, ambientColorTintPaint);

            } else {

                canvas.save();

                canvas.rotate(accelerometerRotation, compXCenterArray.get(id), compYCenterArray.get(id));

                canvas.drawBitmap(compBottomBitmap, compXCenterArray.get(id) - compBottomBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - compBottomBitmap.getHeight() / 2, backgroundBitmapPaint);

                canvas.restore();

                canvas.drawBitmap(compDiamondsBitmap, compXCenterArray.get(id) - compDiamondsBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - compDiamondsBitmap.getHeight() / 2, highlight1ColorTintPaint);

                canvas.drawBitmap(compTopBitmap, compXCenterArray.get(id) - compTopBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - compTopBitmap.getHeight() / 2, background2ColorTintPaint);

            }

        }

    }//END drawCompBackground

    /**
     * Draws one complication slot. When its isThirdPartyComp* flag is on, it shows data stored as
     * seven "_"-separated fields; otherwise it shows the built-in content: time, day of month,
     * battery levels, or weather and steps. The four slots repeat the same branch chain with
     * slot-specific sizes and preference keys.
     */
    private void drawComplications(int id, Canvas canvas){

        float actualWidth = compWidthArray.get(id);
        float actualHeight = compHeightArray.get(id);
        float centerX = compXCenterArray.get(id);
        float centerY = compYCenterArray.get(id);

        Bitmap icon = null;

        if (id == COMPLICATION_DIGITAL) {

            // Third-party data is chosen by priority: a small image when smallText is
            // TYPE-SMALL-IMAGE, a tinted icon for TYPE-ICON, wrapped long text when splitLong is
            // true, a progress arc when ranged is not -1, and plain text otherwise.
            if(sharedPrefs.getBoolean("isThirdPartyCompDigital", false)){

                String complicationData = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA","");

                boolean useIcon = false;
                String smallText = "";
                String mediumText = "";
                float ranged = -1;
                float over = -1;
                float under = -1;
                boolean splitLong = false;

                //0 - useIcon
                //1 - smallText
                //2 - mediumText
                //3 - ranged
                //4 - over
                //5 - under
                //6 - splitLong

                String[] digitalArray = complicationData.split("_");

                // Fields are split on "_", so an underscore inside the text fields shifts every
                // later field. Unless there are exactly seven fields all defaults stay: smallText
                // is empty, ranged is -1 and splitLong is false, so no branch draws, not even the
                // complication background.
                if(digitalArray.length == 7){

                    useIcon = Boolean.parseBoolean(digitalArray[0]);
                    splitLong = Boolean.parseBoolean(digitalArray[6]);
                    smallText = digitalArray[1];
                    mediumText = digitalArray[2];
                    ranged = Float.parseFloat(digitalArray[3]);
                    over = Float.parseFloat(digitalArray[4]);
                    under = Float.parseFloat(digitalArray[5]);

                    // Fields 4 and 5 act as range minimum and maximum; both branches turn under
                    // into maximum minus minimum, e.g. -20 to 80 gives 100 and 10 to 110 gives
                    // 100. A minimum of exactly -1 matches the "absent" value, and the shift is
                    // skipped.
                    if(over != -1) {

                        if (over < 0) { //NEGATIVE NUMBER

                            under = under + (over * -1);

                        } else { //POSITIVE NUMBER

                            under = under - over;

                        }

                        // ranged is shifted by over as under is: 50 on a range from 10 to 110 gives
                        // 40 of 100, and -5 on a range from -20 to 80 gives 15 of 100.
                        ranged = ranged - over;

                    }

                }

                // The icon is loaded only when field 0 is true; the two image types below also
                // need the file to exist, and without it the marker strings reach the later
                // branches.
                if(useIcon) {

                    icon = getIcon(id);

                }

                if(smallText.equals("TYPE-SMALL-IMAGE") && icon != null){

                    drawCompBackground(id, canvas);

                    if(icon != null) {

                        // Large images (mediumText "1") fit a box of 0.2 of the face width, about
                        // 80 px on a 400 px face; other images get 75% of that, about 60 px.
                        float size = screenWidth * 0.20030007f;

                        Bitmap scaledBitmap = icon;

                        //LARGE COMPLICATION ICONS
                        if(mediumText.equals("1")){

                            scaledBitmap = scaleBitmap(icon, size, true);

                        //SMALL COMPLICATION ICONS
                        } else {

                            scaledBitmap = scaleBitmap(icon, size * 0.75f, true);

                        }

                        // Images keep their colors unless the frame is drawn as ambient outline,
                        // or the watch is in ambient mode with screenMode 2; isAlwaysAmbient with
                        // grey mode alone still shows colors here.
                        if (!drawAmbient && (!sharedPrefs.getBoolean("inAmbientMode", false) ||
                                sharedPrefs.getInt("screenMode", 0) != GRAYSCALE_MODE)) { //IF NOT GREYSCALE MODE...

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() / 2), shortcutPaint);

                        } else { //IF GREYSCALE MODE...

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() / 2), shortcutBWPaint);

                        }

                    }

                } else if(smallText.equals("TYPE-ICON") && icon != null){

                    drawCompBackground(id, canvas);

                    //DRAW ICON
                    if(icon != null) {

                        // TYPE-ICON images are fitted to 1.75 times the slot height and recolored
                        // through the weather icon paint, which holds the text color by SRC_ATOP.
                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 1.75f, true);

                        //DRAW BITMAP
                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() / 2), weatherBitmapPaint);

                    }

                } else if(splitLong){

                    if (smallText.length() >= 1) {

                        drawCompBackground(id, canvas);

                        // For non-empty text setLongText returns three entries, with "" for unused
                        // lines, so the get(1) and get(2) calls below stay in range.
                        ArrayList<String> wrappedTextList = setLongText(smallText);

                        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                        if(icon != null){//IF IMAGE IS NOT NULL

                            Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 0.8f, true);

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() * 1.4f), watchBitmapPaint);

                            // This != test compares references; it tells empty lines apart because
                            // setLongText adds the literal "" for them, and Java interns string
                            // literals, while built lines are new String objects.
                            if(wrappedTextList.get(1) != ""){//IS THERE A 2nd LINE?

                                resetTextPaint(complicationLongTextPaint, 16);
                                // Consecutive resize calls only shrink the paint, so after both
                                // the size fits the wider of the two lines and both lines share
                                // it.
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.4f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f,
                                        complicationLongTextPaint);

                            } else {//If Only 1st Line...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                            }

                        } else {//IF IMAGE IS NULL

                            // Without an icon, up to three lines are centered as a block on the
                            // slot center; with an icon, text starts below the icon, which sits
                            // 1.4 icon heights above center.
                            if(wrappedTextList.get(2) != ""){//IS THERE A 3rd LINE?

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(2), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.7f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                                //DRAW LINE 3
                                canvas.drawText(wrappedTextList.get(2), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f,
                                        complicationLongTextPaint);

                            } else if(wrappedTextList.get(1) != ""){//If 2 Line Comp...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.3f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.9f,
                                        complicationLongTextPaint);

                            } else {//If Only 1st Line...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                            }

                        }//END If icon is not null...

                    }//Long text is not empty...

                } else if(ranged != -1){

                    drawCompBackground(id, canvas);

                    // Canvas.drawArc with separate float bounds exists from API 21, so below
                    // Lollipop ranged complications show text and icon without arcs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        //Sweep of the progress arc for the ranged value.
                        float progress = (360f - 20f) / under;
                        // The arc covers 340° starting at -80°, 10° clockwise of 12 o'clock, which
                        // leaves a 20° gap at the top. With a 0–100 range and value 75 the sweep
                        // is 3.4 * 75 = 255°.
                        float sweep = progress * ranged;

                        if (!drawAmbient) {

                            // The grey full-length track is drawn only outside ambient drawing, at
                            // 0.45 of the slot width (about 31 px on a 400 px face); the progress
                            // arc always follows it.
                            canvas.drawArc(
                                    centerX - (actualWidth * 0.45f),
                                    centerY - (actualWidth * 0.45f),
                                    centerX + (actualWidth * 0.45f),
                                    centerY + (actualWidth * 0.45f),
                                    -80, 340, false, compRangedValue1Paint);

                        }

                        canvas.drawArc(
                                centerX - (actualWidth * 0.45f),
                                centerY - (actualWidth * 0.45f),
                                centerX + (actualWidth * 0.45f),
                                centerY + (actualWidth * 0.45f),
                                -80, sweep, false, compRangedValue2Paint);

                    }

                    //DRAW ICON
                    if(useIcon) {

                        icon = getIcon(id);

                    }

                    // With an icon, it sits above center with smallText below; without one,
                    // smallText goes above center and mediumText below. Both are limited to half
                    // the slot width so they fit inside the arc.
                    if (icon != null) {

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 0.8f, true);

                        //DRAW BITMAP
                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() * 1.1f), watchBitmapPaint);

                        resetTextPaint(complicationTextPaint, 20);
                        resizePaintTextSize(smallText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY + complicationTextPaint.getTextSize(),
                                complicationTextPaint);

                    } else {

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(smallText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY - complicationTextPaint.getTextSize() * 0.3f,
                                complicationTextPaint);

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(mediumText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(mediumText, centerX,
                                centerY + complicationTextPaint.getTextSize() * 0.9f,
                                complicationTextPaint);

                    }

                } else if (smallText.length() >= 1) {

                    // Plain text may use the full slot width since no arc surrounds it; an icon,
                    // when present, goes above the text.
                    drawCompBackground(id, canvas);

                    if(icon != null){

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight, true);

                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() * 1.1f), watchBitmapPaint);

                        resetTextPaint(complicationTextPaint, 20);
                        resizePaintTextSize(smallText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY + complicationTextPaint.getTextSize(), complicationTextPaint);

                    } else {

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(smallText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY - complicationTextPaint.getTextSize() * 0.3f, complicationTextPaint);

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(mediumText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(mediumText, centerX,
                                centerY + complicationTextPaint.getTextSize() * 0.9f, complicationTextPaint);

                    }

                }

            } else {

                // Built-in digital time, on by default.
                if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {

                    drawCompBackground(id, canvas);

                    // The calendar is refreshed here because this branch does not read
                    // analogCalendar and needs the digital time zone.
                    long now = System.currentTimeMillis();

                    digitalCalendar.setTimeInMillis(now);

                    date.setTime(now);

                    String secondsText = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));

                    String hours = "";

                    if(sharedPrefs.getBoolean("isArmyTimeSwitch", false)){

                        // 24-hour mode pads the hour to two digits; 12-hour mode uses
                        // Calendar.HOUR (0–11) unpadded and shows 0 as 12, so 00:30 reads "12:30
                        // AM" and 13:05 reads "1:05 PM".
                        hours = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));

                    } else {

                        hours = "" + digitalCalendar.get(Calendar.HOUR);

                        if (hours.equals("0")) {

                            hours = "12";

                        }

                    }

                    String minutes = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));

                    String timeText = hours + ":" + minutes;

                    // The text is refitted only when it changes, because resizePaintTextSize
                    // leaves its result on the paint; between changes the last fitted size is
                    // reused.
                    if(!timeText.equals(tempDigital)){

                        resetTextPaint(digitalHourPaint, 20);
                        resizePaintTextSize(timeText, actualWidth, digitalHourPaint);
                        tempDigital = timeText;

                    }

                    //DIGITAL HOURS / MINUTES
                    canvas.drawText(timeText, centerX, centerY + digitalHourPaint.getTextSize() * 0.36f, digitalHourPaint);

                    //DIGITAL SECONDS
                    if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {

                        // Seconds are omitted in ambient mode and for widgets; widgets are drawn
                        // only when refreshed, so the seconds would go stale.
                        canvas.drawText(secondsText, centerX, centerY - digitalSecondsPaint.getTextSize() * 0.9f, digitalSecondsPaint);

                    }

                    //DIGITAL AM PM
                    if(!sharedPrefs.getBoolean("isArmyTimeSwitch", false)){

                        canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), centerX, centerY + digitalAmPmPaint.getTextSize() * 1.8f, digitalAmPmPaint);

                    }

                }

            }

        } else if (id == COMPLICATION_DATE){

            if(sharedPrefs.getBoolean("isThirdPartyCompDate", false)){

                String complicationData = sharedPrefs.getString("COMPLICATION_DATE_DATA","");

                boolean useIcon = false;
                String smallText = "";
                String mediumText = "";
                float ranged = -1;
                float over = -1;
                float under = -1;
                boolean splitLong = false;

                //0 - useIcon
                //1 - smallText
                //2 - mediumText
                //3 - ranged
                //4 - over
                //5 - under
                //6 - splitLong

                String[] dateArray = complicationData.split("_");

                if(dateArray.length == 7){

                    useIcon = Boolean.parseBoolean(dateArray[0]);
                    splitLong = Boolean.parseBoolean(dateArray[6]);
                    smallText = dateArray[1];
                    mediumText = dateArray[2];
                    ranged = Float.parseFloat(dateArray[3]);
                    over = Float.parseFloat(dateArray[4]);
                    under = Float.parseFloat(dateArray[5]);

                    if(over != -1) {

                        if (over < 0) { //NEGATIVE NUMBER

                            under = under + (over * -1);

                        } else { //POSITIVE NUMBER

                            under = under - over;

                        }

                        ranged = ranged - over;

                    }

                }

                if(useIcon) {

                    icon = getIcon(id);

                }

                if(smallText.equals("TYPE-SMALL-IMAGE") && icon != null){

                    drawCompBackground(id, canvas);

                    if(icon != null) {

                        // The date slot is smaller, so large images fit 0.086 of the face width
                        // (about 34.5 px on 400 px) and small ones 75% of that.
                        float size = screenWidth * 0.08627157f;

                        Bitmap scaledBitmap = icon;

                        //LARGE COMPLICATION ICONS
                        if(mediumText.equals("1")){

                            scaledBitmap = scaleBitmap(icon, size, true);

                        //SMALL COMPLICATION ICONS
                        } else {

                            scaledBitmap = scaleBitmap(icon, size * 0.75f, true);

                        }

                        if (!drawAmbient && (!sharedPrefs.getBoolean("inAmbientMode", false) ||
                                sharedPrefs.getInt("screenMode", 0) != GRAYSCALE_MODE)) { //IF NOT GREYSCALE MODE...

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() / 2), shortcutPaint);

                        } else { //IF GREYSCALE MODE...

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() / 2), shortcutBWPaint);

                        }

                    }

                } else if(smallText.equals("TYPE-ICON") && icon != null){

                    drawCompBackground(id, canvas);

                    //DRAW ICON
                    if(icon != null) {

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 1.75f, true);

                        //DRAW BITMAP
                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() / 2), weatherBitmapPaint);

                    }

                } else if(splitLong){

                    if (smallText.length() >= 1) {

                        drawCompBackground(id, canvas);

                        ArrayList<String> wrappedTextList = setLongText(smallText);

                        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                        if(icon != null){//IF IMAGE IS NOT NULL

                            Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 0.8f, true);

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() * 1.4f), watchBitmapPaint);

                            if(wrappedTextList.get(1) != ""){//IS THERE A 2nd LINE?

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.4f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f,
                                        complicationLongTextPaint);

                            } else {//If Only 1st Line...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                            }

                        } else {//IF IMAGE IS NULL

                            if(wrappedTextList.get(2) != ""){//IS THERE A 3rd LINE?

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(2), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.7f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                                //DRAW LINE 3
                                canvas.drawText(wrappedTextList.get(2), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f,
                                        complicationLongTextPaint);

                            } else if(wrappedTextList.get(1) != ""){//If 2 Line Comp...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.3f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.9f,
                                        complicationLongTextPaint);

                            } else {//If Only 1st Line...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                            }

                        }//END If icon is not null...

                    }//Long text is not empty...

                } else if(ranged != -1){

                    drawCompBackground(id, canvas);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        //Sweep of the progress arc for the ranged value.
                        float progress = (360f - 20f) / under;
                        float sweep = progress * ranged;

                        if (!drawAmbient) {

                            canvas.drawArc(
                                    centerX - (actualWidth * 0.45f),
                                    centerY - (actualWidth * 0.45f),
                                    centerX + (actualWidth * 0.45f),
                                    centerY + (actualWidth * 0.45f),
                                    -80, 340, false, compRangedValue1Paint);

                        }

                        canvas.drawArc(
                                centerX - (actualWidth * 0.45f),
                                centerY - (actualWidth * 0.45f),
                                centerX + (actualWidth * 0.45f),
                                centerY + (actualWidth * 0.45f),
                                -80, sweep, false, compRangedValue2Paint);

                    }

                    //DRAW ICON
                    if(useIcon) {

                        icon = getIcon(id);

                    }

                    if (icon != null) {

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 0.8f, true);

                        //DRAW BITMAP
                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() * 1.1f), watchBitmapPaint);

                        resetTextPaint(complicationTextPaint, 20);
                        resizePaintTextSize(smallText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY + complicationTextPaint.getTextSize(),
                                complicationTextPaint);

                    } else {

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(smallText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY - complicationTextPaint.getTextSize() * 0.3f,
                                complicationTextPaint);

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(mediumText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(mediumText, centerX,
                                centerY + complicationTextPaint.getTextSize() * 0.9f,
                                complicationTextPaint);

                    }

                } else if (smallText.length() >= 1) {

                    drawCompBackground(id, canvas);

                    if(icon != null){

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight, true);

                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() * 1.1f), watchBitmapPaint);

                        resetTextPaint(complicationTextPaint, 20);
                        resizePaintTextSize(smallText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY + complicationTextPaint.getTextSize(), complicationTextPaint);

                    } else {

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(smallText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY - complicationTextPaint.getTextSize() * 0.3f, complicationTextPaint);

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(mediumText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(mediumText, centerX,
                                centerY + complicationTextPaint.getTextSize() * 0.9f, complicationTextPaint);

                    }

                }

            } else {

                // Built-in date, on by default: the day of month ("d") formatted with
                // digitalCalendar's time zone. dateFormat comes from initFormats, so
                // onVisibilityChanged(true) must have run before this draws.
                if (sharedPrefs.getBoolean("isDateSwitch", true)) {

                    drawCompBackground(id, canvas);

                //DIGITAL DATE
                    date.setTime(System.currentTimeMillis());

                    canvas.drawText(dateFormat.format(date), centerX, centerY + datePaint.getTextSize() * 0.4f, datePaint);

                }

            }

        } else if (id == COMPLICATION_WATCH){

            if(sharedPrefs.getBoolean("isThirdPartyCompWatch", false)){

                String complicationData = sharedPrefs.getString("COMPLICATION_WATCH_DATA","");

                boolean useIcon = false;
                String smallText = "";
                String mediumText = "";
                float ranged = -1;
                float over = -1;
                float under = -1;
                boolean splitLong = false;

                //0 - useIcon
                //1 - smallText
                //2 - mediumText
                //3 - ranged
                //4 - over
                //5 - under
                //6 - splitLong

                String[] watchArray = complicationData.split("_");

                if(watchArray.length == 7){

                    useIcon = Boolean.parseBoolean(watchArray[0]);
                    splitLong = Boolean.parseBoolean(watchArray[6]);
                    smallText = watchArray[1];
                    mediumText = watchArray[2];
                    ranged = Float.parseFloat(watchArray[3]);
                    over = Float.parseFloat(watchArray[4]);
                    under = Float.parseFloat(watchArray[5]);

                    if(over != -1) {

                        if (over < 0) { //NEGATIVE NUMBER

                            under = under + (over * -1);

                        } else { //POSITIVE NUMBER

                            under = under - over;

                        }

                        ranged = ranged - over;

                    }

                }

                if(useIcon) {

                    icon = getIcon(id);

                }

                if(smallText.equals("TYPE-SMALL-IMAGE") && icon != null){

                    drawCompBackground(id, canvas);

                    if(icon != null) {

                        float size = screenWidth * 0.20030007f;

                        Bitmap scaledBitmap = icon;

                        //LARGE COMPLICATION ICONS
                        if(mediumText.equals("1")){

                            scaledBitmap = scaleBitmap(icon, size, true);

                            //SMALL COMPLICATION ICONS
                        } else {

                            scaledBitmap = scaleBitmap(icon, size * 0.75f, true);

                        }

                        if (!drawAmbient && (!sharedPrefs.getBoolean("inAmbientMode", false) ||
                                sharedPrefs.getInt("screenMode", 0) != GRAYSCALE_MODE)) { //IF NOT GREYSCALE MODE...

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() / 2), shortcutPaint);

                        } else { //IF GREYSCALE MODE...

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() / 2), shortcutBWPaint);

                        }

                    }

                } else if(smallText.equals("TYPE-ICON") && icon != null){

                    drawCompBackground(id, canvas);

                    //DRAW ICON
                    if(icon != null) {

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 1.75f, true);

                        //DRAW BITMAP
                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() / 2), weatherBitmapPaint);

                    }

                } else if(splitLong){

                    if (smallText.length() >= 1) {

                        drawCompBackground(id, canvas);

                        ArrayList<String> wrappedTextList = setLongText(smallText);

                        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                        if(icon != null){//IF IMAGE IS NOT NULL

                            Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 0.8f, true);

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() * 1.4f), watchBitmapPaint);

                            if(wrappedTextList.get(1) != ""){//IS THERE A 2nd LINE?

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.4f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f,
                                        complicationLongTextPaint);

                            } else {//If Only 1st Line...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                            }

                        } else {//IF IMAGE IS NULL

                            if(wrappedTextList.get(2) != ""){//IS THERE A 3rd LINE?

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(2), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.7f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                                //DRAW LINE 3
                                canvas.drawText(wrappedTextList.get(2), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f,
                                        complicationLongTextPaint);

                            } else if(wrappedTextList.get(1) != ""){//If 2 Line Comp...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.3f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.9f,
                                        complicationLongTextPaint);

                            } else {//If Only 1st Line...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                            }

                        }//END If icon is not null...

                    }//Long text is not empty...

                } else if(ranged != -1){

                    drawCompBackground(id, canvas);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        //Sweep of the progress arc for the ranged value.
                        float progress = (360f - 20f) / under;
                        float sweep = progress * ranged;

                        if (!drawAmbient) {

                            canvas.drawArc(
                                    centerX - (actualWidth * 0.45f),
                                    centerY - (actualWidth * 0.45f),
                                    centerX + (actualWidth * 0.45f),
                                    centerY + (actualWidth * 0.45f),
                                    -80, 340, false, compRangedValue1Paint);

                        }

                        canvas.drawArc(
                                centerX - (actualWidth * 0.45f),
                                centerY - (actualWidth * 0.45f),
                                centerX + (actualWidth * 0.45f),
                                centerY + (actualWidth * 0.45f),
                                -80, sweep, false, compRangedValue2Paint);

                    }

                    //DRAW ICON
                    if(useIcon) {

                        icon = getIcon(id);

                    }

                    if (icon != null) {

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 0.8f, true);

                        //DRAW BITMAP
                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() * 1.1f), watchBitmapPaint);

                        resetTextPaint(complicationTextPaint, 20);
                        resizePaintTextSize(smallText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY + complicationTextPaint.getTextSize(),
                                complicationTextPaint);

                    } else {

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(smallText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY - complicationTextPaint.getTextSize() * 0.3f,
                                complicationTextPaint);

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(mediumText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(mediumText, centerX,
                                centerY + complicationTextPaint.getTextSize() * 0.9f,
                                complicationTextPaint);

                    }

                } else if (smallText.length() >= 1) {

                    drawCompBackground(id, canvas);

                    if(icon != null){

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight, true);

                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() * 1.1f), watchBitmapPaint);

                        resetTextPaint(complicationTextPaint, 20);
                        resizePaintTextSize(smallText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY + complicationTextPaint.getTextSize(), complicationTextPaint);

                    } else {

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(smallText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY - complicationTextPaint.getTextSize() * 0.3f, complicationTextPaint);

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(mediumText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(mediumText, centerX,
                                centerY + complicationTextPaint.getTextSize() * 0.9f, complicationTextPaint);

                    }

                }

            } else {

                // Built-in battery slot: with both switches on, the watch reading sits above
                // center and the phone reading below, each with its icon to the left; with one
                // switch on, the icon goes above centered text. Readings are the stored
                // watchBattery and phoneBattery strings, "100%" by default.
                if (sharedPrefs.getBoolean("isWatchSwitch", false) ||
                        sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                    drawCompBackground(id, canvas);

                    // Text is centered 0.55 icon widths right of center, and the icon's left edge
                    // sits 0.6 icon widths plus half the text width left of center, so icon and
                    // text stay side by side for any reading length.
                    if (sharedPrefs.getBoolean("isWatchSwitch", false) &&
                            sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                        //WATCH BATTERY
                        canvas.drawText(
                                sharedPrefs.getString("watchBattery", "100%"), centerX + watchIconBitmap.getWidth() * 0.55f, centerY - watchBatteryTextPaint.getTextSize() * 0.5f, watchBatteryTextPaint);

                        //WATCH ICON
                        canvas.drawBitmap(watchIconBitmap, centerX - watchIconBitmap.getWidth() * 0.6f - watchBatteryTextPaint.measureText(sharedPrefs.getString("watchBattery", "100%")) / 2f,
                                centerY - watchIconBitmap.getHeight() * 1.2f, watchBitmapPaint);

                        //PHONE BATTERY
                        canvas.drawText(
                                sharedPrefs.getString("phoneBattery", "100%"), centerX + phoneIconBitmap.getWidth() * 0.55f, centerY + phoneBatteryTextPaint.getTextSize() * 1.1f, phoneBatteryTextPaint);

                        //PHONE ICON
                        canvas.drawBitmap(phoneIconBitmap, centerX - phoneIconBitmap.getWidth() * 0.6f - phoneBatteryTextPaint.measureText(sharedPrefs.getString("phoneBattery", "100%")) / 2f,
                                centerY + phoneIconBitmap.getHeight() * 0.2f, phoneBitmapPaint);

                    } else if (sharedPrefs.getBoolean("isWatchSwitch", false)) {

                        //WATCH BATTERY
                        canvas.drawText(
                                sharedPrefs.getString("watchBattery", "100%"), centerX, centerY + watchBatteryTextPaint.getTextSize(), watchBatteryTextPaint);

                        //WATCH ICON
                        canvas.drawBitmap(watchIconBitmap, centerX - watchIconBitmap.getWidth() / 2,
                                centerY - watchIconBitmap.getHeight() * 1.2f, watchBitmapPaint);

                    } else if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                        //PHONE BATTERY
                        canvas.drawText(
                                sharedPrefs.getString("phoneBattery", "100%"), centerX, centerY + phoneBatteryTextPaint.getTextSize(), phoneBatteryTextPaint);

                        //PHONE ICON
                        canvas.drawBitmap(phoneIconBitmap, centerX - phoneIconBitmap.getWidth() / 2,
                                centerY - phoneIconBitmap.getHeight() * 1.2f, phoneBitmapPaint);

                    }

                }//END If watch complication switch is on or phone complication switch is on.....

            }

        } else if (id == COMPLICATION_STEP){

            if(sharedPrefs.getBoolean("isThirdPartyCompStep", false)){

                String complicationData = sharedPrefs.getString("COMPLICATION_STEP_DATA","");

                boolean useIcon = false;
                String smallText = "";
                String mediumText = "";
                float ranged = -1;
                float over = -1;
                float under = -1;
                boolean splitLong = false;

                //0 - useIcon
                //1 - smallText
                //2 - mediumText
                //3 - ranged
                //4 - over
                //5 - under
                //6 - splitLong

                String[] stepArray = complicationData.split("_");

                if(stepArray.length == 7){

                    useIcon = Boolean.parseBoolean(stepArray[0]);
                    splitLong = Boolean.parseBoolean(stepArray[6]);
                    smallText = stepArray[1];
                    mediumText = stepArray[2];
                    ranged = Float.parseFloat(stepArray[3]);
                    over = Float.parseFloat(stepArray[4]);
                    under = Float.parseFloat(stepArray[5]);

                    if(over != -1) {

                        if (over < 0) { //NEGATIVE NUMBER

                            under = under + (over * -1);

                        } else { //POSITIVE NUMBER

                            under = under - over;

                        }

                        ranged = ranged - over;

                    }

                }

                if(useIcon) {

                    icon = getIcon(id);

                }

                if(smallText.equals("TYPE-SMALL-IMAGE") && icon != null){

                    drawCompBackground(id, canvas);

                    if(icon != null) {

                        float size = screenWidth * 0.20030007f;

                        Bitmap scaledBitmap = icon;

                        //LARGE COMPLICATION ICONS
                        if(mediumText.equals("1")){

                            scaledBitmap = scaleBitmap(icon, size, true);

                            //SMALL COMPLICATION ICONS
                        } else {

                            scaledBitmap = scaleBitmap(icon, size * 0.75f, true);

                        }

                        if (!drawAmbient && (!sharedPrefs.getBoolean("inAmbientMode", false) ||
                                sharedPrefs.getInt("screenMode", 0) != GRAYSCALE_MODE)) { //IF NOT GREYSCALE MODE...

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() / 2), shortcutPaint);

                        } else { //IF GREYSCALE MODE...

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() / 2), shortcutBWPaint);

                        }

                    }

                } else if(smallText.equals("TYPE-ICON") && icon != null){

                    drawCompBackground(id, canvas);

                    //DRAW ICON
                    if(icon != null) {

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 1.75f, true);

                        //DRAW BITMAP
                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() / 2), weatherBitmapPaint);

                    }

                } else if(splitLong){

                    if (smallText.length() >= 1) {

                        drawCompBackground(id, canvas);

                        ArrayList<String> wrappedTextList = setLongText(smallText);

                        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                        if(icon != null){//IF IMAGE IS NOT NULL

                            Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 0.8f, true);

                            //DRAW BITMAP
                            canvas.drawBitmap(scaledBitmap,
                                    centerX - (scaledBitmap.getWidth() / 2),
                                    centerY - (scaledBitmap.getHeight() * 1.4f), watchBitmapPaint);

                            if(wrappedTextList.get(1) != ""){//IS THERE A 2nd LINE?

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.4f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f,
                                        complicationLongTextPaint);

                            } else {//If Only 1st Line...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                            }

                        } else {//IF IMAGE IS NULL

                            if(wrappedTextList.get(2) != ""){//IS THERE A 3rd LINE?

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(2), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.7f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                                //DRAW LINE 3
                                canvas.drawText(wrappedTextList.get(2), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f,
                                        complicationLongTextPaint);

                            } else if(wrappedTextList.get(1) != ""){//If 2 Line Comp...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                resizePaintTextSize(wrappedTextList.get(1), actualWidth, complicationLongTextPaint);

                                //DRAW LINE 1
                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.3f,
                                        complicationLongTextPaint);

                                //DRAW LINE 2
                                canvas.drawText(wrappedTextList.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.9f,
                                        complicationLongTextPaint);

                            } else {//If Only 1st Line...

                                resetTextPaint(complicationLongTextPaint, 16);
                                resizePaintTextSize(wrappedTextList.get(0), actualWidth, complicationLongTextPaint);

                                canvas.drawText(wrappedTextList.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);

                            }

                        }//END If icon is not null...

                    }//Long text is not empty...

                } else if(ranged != -1){

                    drawCompBackground(id, canvas);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        //Sweep of the progress arc for the ranged value.
                        float progress = (360f - 20f) / under;
                        float sweep = progress * ranged;

                        if (!drawAmbient) {

                            canvas.drawArc(
                                    centerX - (actualWidth * 0.45f),
                                    centerY - (actualWidth * 0.45f),
                                    centerX + (actualWidth * 0.45f),
                                    centerY + (actualWidth * 0.45f),
                                    -80, 340, false, compRangedValue1Paint);

                        }

                        canvas.drawArc(
                                centerX - (actualWidth * 0.45f),
                                centerY - (actualWidth * 0.45f),
                                centerX + (actualWidth * 0.45f),
                                centerY + (actualWidth * 0.45f),
                                -80, sweep, false, compRangedValue2Paint);

                    }

                    //DRAW ICON
                    if(useIcon) {

                        icon = getIcon(id);

                    }

                    if (icon != null) {

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight * 0.8f, true);

                        //DRAW BITMAP
                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() * 1.1f), watchBitmapPaint);

                        resetTextPaint(complicationTextPaint, 20);
                        resizePaintTextSize(smallText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY + complicationTextPaint.getTextSize(),
                                complicationTextPaint);

                    } else {

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(smallText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY - complicationTextPaint.getTextSize() * 0.3f,
                                complicationTextPaint);

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(mediumText, actualWidth * 0.5f, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(mediumText, centerX,
                                centerY + complicationTextPaint.getTextSize() * 0.9f,
                                complicationTextPaint);

                    }

                } else if (smallText.length() >= 1) {

                    drawCompBackground(id, canvas);

                    if(icon != null){

                        Bitmap scaledBitmap = scaleBitmap(icon, actualHeight, true);

                        canvas.drawBitmap(scaledBitmap,
                                centerX - (scaledBitmap.getWidth() / 2),
                                centerY - (scaledBitmap.getHeight() * 1.1f), watchBitmapPaint);

                        resetTextPaint(complicationTextPaint, 20);
                        resizePaintTextSize(smallText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY + complicationTextPaint.getTextSize(), complicationTextPaint);

                    } else {

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(smallText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(smallText, centerX,
                                centerY - complicationTextPaint.getTextSize() * 0.3f, complicationTextPaint);

                        resetTextPaint(complicationTextPaint, 18);
                        resizePaintTextSize(mediumText, actualWidth, complicationTextPaint);

                        //DRAW TEXT
                        canvas.drawText(mediumText, centerX,
                                centerY + complicationTextPaint.getTextSize() * 0.9f, complicationTextPaint);

                    }

                }

            } else {

                // Built-in weather and step slot: with both switches on, temperature with its icon
                // sits above center and the step count with its icon below; with one switch on,
                // its icon goes above centered text.
                if (sharedPrefs.getBoolean("isStepSwitch", false) ||
                        sharedPrefs.getBoolean("isWeatherSwitch", false)) {

                    drawCompBackground(id, canvas);

                    if (sharedPrefs.getBoolean("isWeatherSwitch", false) &&
                            sharedPrefs.getBoolean("isStepSwitch", false)) {

                        //TEMP
                        canvas.drawText(currentTemp, centerX + weatherIconBitmap.getWidth() * 0.55f, centerY - weatherTextPaint.getTextSize() * 0.36f, weatherTextPaint);

                        //WEATHER ICON
                        canvas.drawBitmap(weatherIconBitmap, centerX - weatherTextPaint.measureText(currentTemp) / 2f - weatherIconBitmap.getWidth() * 0.52f,
                                centerY - weatherIconBitmap.getHeight() * 1.1f, weatherBitmapPaint);

                        // stepsTotal is reread from preferences on every frame in which steps are
                        // shown.
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

                        // Grouped in the default locale, so 12345 shows as "12,345" in English and
                        // "12.345" in German.
                        String stepsText = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                        if(!stepsText.equals(tempSteps)){

                            resetTextPaint(stepTextPaint, 16);
                            // In the combined layout the step text may use the slot width minus
                            // the step icon's width, since both share the lower row.
                            resizePaintTextSize(stepsText, compWidthArray.get(COMPLICATION_STEP) - stepCounterBitmap.getWidth(), stepTextPaint);
                            tempSteps = stepsText;

                        }

                        //STEP TEXT
                        canvas.drawText(stepsText, centerX + stepCounterBitmap.getWidth() * 0.52f, centerY + stepTextPaint.getTextSize(), stepTextPaint);

                        //STEP ICON
                        canvas.drawBitmap(stepCounterBitmap, centerX - stepTextPaint.measureText(stepsText) / 2f - stepCounterBitmap.getWidth() * 0.52f,
                                centerY + stepCounterBitmap.getHeight() * 0.05f, weatherBitmapPaint);

                    } else if (sharedPrefs.getBoolean("isWeatherSwitch", false) &&
                            !sharedPrefs.getBoolean("isStepSwitch", false)) {

                        //TEMP
                        canvas.drawText(currentTemp, centerX, centerY + weatherTextPaint.getTextSize(), weatherTextPaint);

                        //WEATHER ICON
                        canvas.drawBitmap(weatherIconBitmap, centerX - weatherIconBitmap.getWidth() / 2,
                                centerY - weatherIconBitmap.getHeight() * 1.1f, weatherBitmapPaint);

                    } else if (!sharedPrefs.getBoolean("isWeatherSwitch", false) &&
                            sharedPrefs.getBoolean("isStepSwitch", false)) {

                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

                        String stepsText = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                        if(!stepsText.equals(tempSteps)){

                            resetTextPaint(stepTextPaint, 16);
                            // Alone, the step text may use the full slot width.
                            resizePaintTextSize(stepsText, compWidthArray.get(COMPLICATION_STEP), stepTextPaint);
                            tempSteps = stepsText;
                        }

                        //STEP TEXT
                        canvas.drawText(stepsText, centerX, centerY + stepTextPaint.getTextSize(), stepTextPaint);

                        //STEP ICON
                        canvas.drawBitmap(stepCounterBitmap, centerX - stepCounterBitmap.getWidth() / 2,
                                centerY - stepCounterBitmap.getHeight() * 1.4f, weatherBitmapPaint);

                    }

                }//END If step or weather switch is on...

            }

        }//END If drawing digital, date, watch or step complication...

    }//END drawComplications

    //Wraps the text into three lines of at most 9 characters each, word by word.
    private ArrayList<String> setLongText(String text) {

        // Greedy wrap into three lines. The first word of a line is taken whatever its length;
        // later words join while the line length plus the word length is at most 9, not counting
        // the joining space, so a line can reach 10 characters. Once a word does not fit, the rest
        // wait for the next line; words left after three lines are dropped. "Next meeting at noon"
        // gives "Next", "meeting at", "noon".
        int maxLength = 9;

        ArrayList<String> words = new ArrayList<>(Arrays.asList(text.split(" ")));

        ArrayList<String> multipleLines = new ArrayList<>();

        //CHECK FOR EMPTY METADATA
        if (text.length() >= 1) {

            for(int l = 0; l < 3; l++) {

                StringBuilder stringBuilder = new StringBuilder();

                //DO WORK TO READJUST ARRAY.
                ArrayList<Integer> removeWordIntegers = new ArrayList<>();

                //CHECK FOR EMPTY ARRAYS

                if (words.size() >= 1) {

                    boolean checkingForLength = true;

                    for (int i = 0; i < words.size(); i++) {

                        if (stringBuilder.length() == 0) {

                            stringBuilder.append(words.get(i));

                            removeWordIntegers.add(i);

                        } else if (stringBuilder.length() + words.get(i).length() > maxLength ||
                                !checkingForLength) {

                            checkingForLength = false;

                        } else {

                            stringBuilder.append(" ").append(words.get(i));
                            removeWordIntegers.add(i);

                        }

                    }

                    //REMOVE USED METADATA

                    if (removeWordIntegers.size() >= 1) {

                        // Removal goes from the highest index down so earlier removals do not
                        // shift the indexes still to remove; the int loop variable makes
                        // remove(int) remove by position, not by value.
                        Collections.reverse(removeWordIntegers);

                        for (int index : removeWordIntegers) {

                            words.remove(index);

                        }

                    }

                }//END IF ARRAY SIZES ARE NOT EMPTY...

                if (stringBuilder.length() >= 1) {

                    multipleLines.add(stringBuilder.toString());

                } else {

                    multipleLines.add("");

                }

            }//END For 3 lines of text...

        }

        return multipleLines;

    }//END setLongText

    /**
     * Complications are hidden only when the watch is in ambient mode and isDrawCompsSwitch is
     * off; it defaults to on.
     */
    private boolean drawComps(){

        if(sharedPrefs.getBoolean("inAmbientMode", false)){

            return sharedPrefs.getBoolean("isDrawCompsSwitch", true);

        } else {

            return true;

        }

    }//END drawComps

    /**
     * Draws the four slots in a fixed order: time, date, battery, weather and steps.
     */
    private void drawDigital(Canvas canvas){

        drawComplications(COMPLICATION_DIGITAL, canvas);

        drawComplications(COMPLICATION_DATE, canvas);

        drawComplications(COMPLICATION_WATCH, canvas);

        drawComplications(COMPLICATION_STEP, canvas);

    }//END drawDigital

    /**
     * Computes hand angles from analogCalendar and draws outline or layered hands according to the
     * same mode rules as drawBackground.
     */
    private void drawAnalog(Canvas canvas, Time time){

        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);

        //Seconds including milliseconds, for the smooth second hand.
        float smoothSeconds = analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000f;

        // 6° per second; with isSmoothSwitch the milliseconds are added, so 15.5 s gives 93° and
        // the hand glides instead of ticking.
        float secondsRotation = (!sharedPrefs.getBoolean("isSmoothSwitch", false)
                ? analogCalendar.get(Calendar.SECOND) : smoothSeconds) * 6f;

        // Analog hands are on by default; when off, no hands are drawn.
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {

            int realHour = analogCalendar.get(Calendar.HOUR);

            int realMinute = analogCalendar.get(Calendar.MINUTE);

            // 30° per hour plus 0.5° per minute, truncated to whole degrees: 3:30 gives 90 + 15 =
            // 105°. The minute hand moves in whole 6° steps once per minute.
            int hourRotation = (int) (realHour * 30 + realMinute * 0.5f);

            int minutesRotation = realMinute * 6;

            if(sharedPrefs.getBoolean("inAmbientMode", false)){

                if(sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE){

                    analogAmbient(canvas, hourRotation, minutesRotation);

                } else {

                    analogNonAmbient(canvas, hourRotation, minutesRotation, secondsRotation);

                }

            } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

                if(sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE){

                    analogAmbient(canvas, hourRotation, minutesRotation);

                } else {

                    analogNonAmbient(canvas, hourRotation, minutesRotation, secondsRotation);

                }

            } else {

                analogNonAmbient(canvas, hourRotation, minutesRotation, secondsRotation);

            }//END IF in ambient mode....

        }//END If analog is on!

    }

    /**
     * Ambient hands pivot at half the bitmap's width and 0.8193605 of its height; setRotate turns
     * about that point and postTranslate then puts it on the dial center. A 40 x 400 bitmap pivots
     * at (20, 327.7).
     */
    private void analogAmbient(Canvas canvas, int hourDegrees, int minutesDegrees){

        handHourMatrix.reset();
        handHourMatrix.setRotate(hourDegrees, hourHandAmbientBitmap.getWidth() / 2, hourHandAmbientBitmap.getHeight()* 0.8193605f);
        handHourMatrix.postTranslate((mCenterX - (hourHandAmbientBitmap.getWidth() / 2)), (mCenterY - (hourHandAmbientBitmap.getHeight()* 0.8193605f)));
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minutesDegrees, minuteHandAmbientBitmap.getWidth() / 2, minuteHandAmbientBitmap.getHeight()* 0.8193605f);
        handMinuteMatrix.postTranslate((mCenterX - (minuteHandAmbientBitmap.getWidth() / 2)), (mCenterY - (minuteHandAmbientBitmap.getHeight()* 0.8193605f)));
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);

    }//END analogAmbient

    /**
     * Each hand is drawn as shadow, base and color overlay, hour then minute then second, so later
     * hands lie above earlier ones. Shadows share the hand's rotation but are moved by the scaled
     * shadow offset.
     */
    private void analogNonAmbient(Canvas canvas, int hourDegrees, int minutesDegrees, float secondsDegrees){

        //Create Shadow
        handHourMatrixShadow.reset();
        handHourMatrix.reset();

        //Rotate Hand and Shadow
        handHourMatrixShadow.setRotate(hourDegrees, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight()* 0.8193605f);
        handHourMatrix.setRotate(hourDegrees, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight()* 0.8193605f);

        //Translate Hand and Shadow
        handHourMatrixShadow.postTranslate((mCenterX - (hourHandShadowBitmap.getWidth() / 2) + hourShadowX),
                (mCenterY - (hourHandShadowBitmap.getHeight()* 0.8193605f) +  hourShadowY));
        handHourMatrix.postTranslate((mCenterX - (hourHandBitmap.getWidth() / 2)), (mCenterY - (hourHandBitmap.getHeight()* 0.8193605f)));

        //Draw Hour Shadow
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, backgroundBitmapPaint);

        //Draw Hour Hand
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, background2ColorTintPaint);

        //Draw Hour Color Bitmap
        canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);

        //Create Shadow
        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();

        //Rotate Hand and Shadow
        handMinuteMatrixShadow.setRotate(minutesDegrees, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight()* 0.8193605f);
        handMinuteMatrix.setRotate(minutesDegrees, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight()* 0.8193605f);

        //Translate Hand and Shadow
        handMinuteMatrixShadow.postTranslate((mCenterX - (minuteHandShadowBitmap.getWidth() / 2) + minuteShadowX),
                (mCenterY - (minuteHandShadowBitmap.getHeight()* 0.8193605f) + minuteShadowY));
        handMinuteMatrix.postTranslate((mCenterX - (minuteHandBitmap.getWidth() / 2)), (mCenterY - (minuteHandBitmap.getHeight()* 0.8193605f)));

        //Draw Minute Shadow
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, backgroundBitmapPaint);

        //Draw Minute Hand
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, background2ColorTintPaint);

        //Draw Minute Color Bitmap
        canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

        // The seconds hand is left out in ambient mode and for widgets, matching the digital
        // seconds.
        if(!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {

            //Create Shadow
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();

            //Rotate Hand and Shadow
            handSecondMatrixShadow.setRotate(secondsDegrees, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight()* 0.8193605f);
            handSecondMatrix.setRotate(secondsDegrees, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight()* 0.8193605f);

            //Translate Hand and Shadow
            handSecondMatrixShadow.postTranslate((mCenterX - (secondHandShadowBitmap.getWidth() / 2) + secondShadowX),
                    (mCenterY - (secondHandShadowBitmap.getHeight()* 0.8193605f) +  secondShadowY));
            handSecondMatrix.postTranslate((mCenterX - (secondHandBitmap.getWidth() / 2)), (mCenterY - (secondHandBitmap.getHeight()* 0.8193605f)));

            //Draw Second Shadow
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, backgroundBitmapPaint);

            //Draw Second Hand
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, background2ColorTintPaint);

            //Draw Second Color Bitmap
            canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);

        }

    }

    /**
     * In ambient mode numbers show only for non-outline screen modes; outside ambient mode only
     * isNumbersSwitch (default on) decides.
     */
    private void drawNumbers(Canvas canvas){

        if(sharedPrefs.getBoolean("inAmbientMode", false)){

            if(sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE){

                if(sharedPrefs.getBoolean("isNumbersSwitch", true)) {

                    canvas.drawBitmap(numbersBitmap,
                            canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);

                }

            }

        } else {

            if(sharedPrefs.getBoolean("isNumbersSwitch", true)) {

                canvas.drawBitmap(numbersBitmap,
                        canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                        canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);

            }

        }

    }//END drawNumbers

    private boolean isRound;

    /**
     * Visible registers the time-zone receiver, except in widget mode, and rebuilds the date
     * formats; hidden unregisters it. Register and unregister calls must pair, as
     * Context.unregisterReceiver throws for a receiver that is not registered. Either way the face
     * is marked ready.
     */
    public void onVisibilityChanged(boolean visible) {

        if (visible) {

            if(!isWidget) {

                registerReceiver();

            }

            initFormats();

        } else {

            if(!isWidget) {

                unregisterReceiver();

            }

        }

        isWatchfaceReady = true;

    }//END onVisibilityChanged

    /**
     * Both formats use the default locale and digitalCalendar, so they follow the digital time
     * zone: "EEEE" gives the full weekday name and "d" the day of month without padding.
     */
    private void initFormats() {

        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);

        dateFormat = new SimpleDateFormat("d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }//END initFormats

    /**
     * A recycled bitmap cannot be drawn again; its field must be reassigned by reloading before
     * the next frame, as resetEverything does.
     */
    private void recycleBitmap(Bitmap bitmap){

        if(bitmap != null){

            bitmap.recycle();

        }

    }//END recycleBitmap

    /**
     * Listens only for system time-zone changes; paired with unregisterReceiver in
     * onVisibilityChanged.
     */
    public void registerReceiver() {

        context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

    }//END registerReceiver

    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

                // Only a calendar set to "default" follows the new system zone; a user-chosen zone
                // for that calendar stays as it is.
                if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {

                    digitalCalendar.setTimeZone(TimeZone.getDefault());

                }

                if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {

                    analogCalendar.setTimeZone(TimeZone.getDefault());

                }

                // Time.clear resets the Time object to the broadcast zone before it is set to now.
                if (intent.getStringExtra("time-zone") != null) {

                    time.clear(intent.getStringExtra("time-zone"));

                }

                time.setToNow();
                // Formats are rebuilt so their calendars carry the updated zones.
                initFormats();

        }//END onReceive

    };//END digitalTimeReceiver

    public void unregisterReceiver() {

        context.unregisterReceiver(digitalTimeReceiver);

    }//END unregisterReceiver

    @Override
    public void onConnected(Bundle bundle) {

        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;

    }//END onConnected

    @Override
    public void onConnectionSuspended(int i) {

        Log.e(TAG, "suspended GoogleAPI");

    }//END onConnectionSuspended

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.e(TAG, "connectionFailed GoogleAPI");

    }//END onConnectionFailed

    public boolean isWatchfaceReady(){

        return isWatchfaceReady;

    }//END isWatchfaceReady

    /**
     * Runs the heavy setup off the main thread. Errors, OutOfMemoryError included, are logged and
     * swallowed, and onPostExecute still runs afterwards.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                setupEverything();

                scaleAllImages();

                setPaintTextSizes();

            }  catch (OutOfMemoryError e) {

                Log.d(TAG, "OutOfMemoryError");

                e.printStackTrace();

            } catch (Exception e) {

                Log.d(TAG, "Exception");

                e.printStackTrace();

            }

            return null;

        }//END doInBackground

        @Override
        protected void onPostExecute(Void unused) {

            // Runs on the main thread after setup: marks the face ready, records that setup
            // finished, builds the frame loop (not in widget mode), applies time zones, draws a
            // first frame, tries the accelerometer and then starts the loop.
            onVisibilityChanged(true);

            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            if (!isWidget) {

                mHandler = new Handler();
                // The runnable reposts itself with the current updateTime each time, so a changed
                // interval applies from the next frame; 20 ms gives about 50 frames per second.
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {

                        onDraw();
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));

                    }
                };

            }

            setTimeZones();
            onDraw();
            registerAccelerometer();
            // Calling run directly draws a second frame at once and schedules the next one.
            refreshWatchRunnable.run();

        }

    }//END class SetupTask

    /**
     * Picks Celsius (default) or Fahrenheit from isCelciusRadio, sets the drawn text and stores
     * the same text under "temp".
     */
    public void setTemp(){

        if(sharedPrefs.getBoolean("isCelciusRadio", true)) {

           currentTemp = tempInCelcius + "°";

            prefEditor.putString("temp", currentTemp).commit();

        } else {

            currentTemp = tempInFahrenheit + "°";

            prefEditor.putString("temp", currentTemp).commit();

        }

    }//SET TEMP

    private int tempInCelcius;
    private int tempInFahrenheit;

    /**
     * Builds date text through DateFormatter; a null entry keeps the previous string, and the
     * returned array needs at least two entries.
     */
    public void setDateStrings(){

        DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev);

        String[] dateStringArray = dateFormatter.getDateStringArray();

        if(dateStringArray[0] != null){

            dateString1 = dateStringArray[0];

        }

        if(dateStringArray[1] != null){

            dateString2 = dateStringArray[1];

        }

    }//END setDateStrings

    /**
     * The stored currentTemp is used directly as the Fahrenheit figure and passed to ConverterUtil
     * for the Celsius one. drawClock is false while the old weather icon is recycled and replaced,
     * so a concurrent onDraw draws the placeholder instead of the recycled icon.
     */
    public void setWeather(){

        drawClock = false;

        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));

        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);

        setTemp();

        recycleBitmap(weatherIconBitmap);

        // The icon is picked by the stored weatherCondition (default -1) and scaled like the other
        // layers.
        weatherIconBitmap = scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context),
                    screenWidth, false);

        drawClock = true;

    }

    /**
     * Queues an empty MSG_UPDATE_TIME message on mHandler after the updateTime delay; before
     * SetupTask has created the handler it does nothing.
     */
    public void updateSeconds() {

        if (mHandler != null) {

            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));

        }//END if mHandler != null

    }//END updateSeconds

    /**
     * "default" selects the system zone, any other stored ID is looked up; TimeZone.getTimeZone
     * returns GMT for an ID it does not recognize.
     */
    public void setTimeZones(){

        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {

            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));

        } else {

            analogCalendar.setTimeZone(TimeZone.getDefault());

        }

        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {

            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));

        } else {

            digitalCalendar.setTimeZone(TimeZone.getDefault());

        }

    }//END setTimeZones

    /**
     * accelerometerRotation is the accepted tilt angle read by the reflection and
     * complication-base drawing; tempRotationDiamondDegree keeps the last accepted angle for the
     * 2° threshold.
     */
    private float accelerometerRotation = 0;
    private float rotationDegree = 0;
    private float tempRotationReflectionDegree = 0;
    private float tempRotationDiamondDegree = 0;

    public SensorEventListener sensorListener = new SensorEventListener(){

        @Override
        public void onSensorChanged(SensorEvent event) {

            // With isAlwaysAmbient on, sensor events are ignored and the layers keep their last
            // angle.
            if(!sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

                if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                    // atan2(x, y) in degrees gives the tilt of gravity in the screen plane:
                    // upright (x 0, y 9.8) gives 0°, x equal to y gives 45°, results run from -180
                    // to 180.
                    rotationDegree = (float)(Math.atan2(event.values[0], event.values[1])/(Math.PI/180));

                    //Only react to tilt changes of more than 2 degrees.
                    if(rotationDegree - tempRotationDiamondDegree > 2 || tempRotationDiamondDegree - rotationDegree > 2){

                        // Changes of 2° or less are ignored: from 10°, a reading of 11.5 is
                        // dropped and 12.5 is accepted, which also triggers sparkles on the next
                        // frame.
                        accelerometerRotation = rotationDegree;

                        tempRotationDiamondDegree = rotationDegree;

                        displayReflection = true;

                    }

                }

            }//End if not always ambient.

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int acc) {



        }

    };// END SensorEventListener sensorListener

    /**
     * Registers only when isGlowSwitch is on and the settings screen reports itself open; closing
     * that screen unregisters through preferenceListener. SENSOR_DELAY_UI is a moderate event
     * rate.
     */
    public void registerAccelerometer(){

        Log.d(TAG, "registerAccelerometer: ");

        if(sharedPrefs.getBoolean("isGlowSwitch", false)) {

            if (sharedPrefs.getBoolean("SettingsFragmentActive", false)) {

                if (accelerometerSensor != null) {

                    if (sensorListener != null) {

                        sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);

                    }

                } else {

                    Log.d(TAG, "registerAccelerometer: accelerometerSensor: " + "NULL");

                }

            }//END If settings is open in editor...

        }

    }//END registerAccelerometer

    /**
     * Registers without the preference checks, for callers that want tilt effects all the time.
     */
    public void registerAccelerometerFromWallpaper(){

        if (accelerometerSensor != null) {

            if (sensorListener != null) {

                sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);

                Log.d(TAG, "registerAccelerometer: ");

            }

        } else {

            Log.d(TAG, "registerAccelerometer: accelerometerSensor: " + "NULL");

        }

    }//END registerAccelerometerFromWallpaper

    /**
     * unregisterListener(listener) removes this listener from every sensor it was registered for.
     */
    public void unregisterAccelerometer(){

        Log.d(TAG, "unregisterAccelerometer: ");

        if(accelerometerSensor != null) {

            if (sensorListener != null) {

                sensorManager.unregisterListener(sensorListener);

            }

        }

    }//END unregisterAccelerometer

    private int messageIncrement = 0;

    /**
     * Stops the frame loop and the sensor; start resumes both.
     */
    public void endWatchRefresh(){

        if(mHandler != null){

            mHandler.removeCallbacks(refreshWatchRunnable);

        }

        unregisterAccelerometer();

    }//END endWatchRefresh

    public boolean isWidget(){

        return isWidget;

    }//END isWidget

    /**
     * The new value affects the next setup and the next onDraw, e.g. whether the widget frame is
     * loaded and where the frame is sent.
     */
    public void setWidget(boolean isWidget){

        this.isWidget = isWidget;

    }//END setWidget

    public boolean isLiveWallpaper(){

        return isLiveWallpaper;

    }//END isLiveWallpaper

    /**
     * Only the flag changes; when true and not a widget, onDraw no longer updates the ImageView.
     */
    public void setLiveWallpaper(boolean isLiveWallpaper){

        this.isLiveWallpaper = isLiveWallpaper;

    }//END setLiveWallpaper

    /**
     * Frees the layer bitmaps; none of them may be drawn again until scaleAllImages, and
     * setupWidgetImage for emptyWatch, have reloaded them, as resetEverything does through
     * createWatchWidget.
     */
    public void recycleAllBitmaps(){

        Log.d(TAG, "recycleAllBitmaps()");

        recycleBitmap(backgroundBitmap);
        recycleBitmap(background2Bitmap);
        recycleBitmap(shadowsBitmap);
        recycleBitmap(reflection1Bitmap);
        recycleBitmap(reflection2Bitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(sparkles1Bitmap);
        recycleBitmap(sparkles2Bitmap);
        recycleBitmap(diamonds1Bitmap);
        recycleBitmap(diamonds2Bitmap);
        recycleBitmap(diamonds3Bitmap);
        recycleBitmap(compBottomBitmap);
        recycleBitmap(compDiamondsBitmap);
        recycleBitmap(compTopBitmap);
        recycleBitmap(compDateBottomBitmap);
        recycleBitmap(compDateDiamondsBitmap);
        recycleBitmap(compDateTopBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(hourHandColorBitmap);
        recycleBitmap(minuteHandColorBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(minuteHandAmbientBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);

    }//END recycleAllBitmaps

    /**
     * Counts up and wraps after 4, so repeated calls cycle through 0, 1, 2, 3, 4, 0: 3 becomes 4
     * and 4 becomes 0.
     */
    private int updateLongTextRefresh(int refreshTextInteger){

        if(refreshTextInteger > 3){

            refreshTextInteger = 0;

        } else {

            refreshTextInteger = refreshTextInteger + 1;

        }

        return refreshTextInteger;

    }//END updateLongTextRefresh

}//END DrawWatchFace
