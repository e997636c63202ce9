/*
 * A started service that runs one weather fetch per start command. onStartCommand hands a
 * WeatherTask to the thread pool. doInBackground checks the location permission, reads the last
 * network location, calls the weather endpoint and writes the parsed condition and temperature to
 * PelteraData. onPostExecute redraws the widgets after a successful store and stops the service
 * for that start. Any failure before the store returns false and leaves the earlier values in
 * place.
 */
package com.peltera.watchface.diamondbling.weather;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.peltera.watchface.diamondbling.R;
import com.peltera.watchface.diamondbling.utils.PelteraData;
import com.peltera.watchface.diamondbling.utils.Utils;
import com.peltera.watchface.diamondbling.weather.OpenWeather.ConvertCondition;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current weather for the phone's last known location from OpenWeather, stores it
 * for the face in PelteraData, redraws the widgets and stops.
 */
public class WeatherService extends Service {

    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "DiamondBling_Prefs";

    // OpenWeather's current weather; the weatherUrl setting can point elsewhere.
    static final String WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // THREAD_POOL_EXECUTOR lets overlapping starts fetch in parallel instead of queuing behind
        // each other on AsyncTask's serial executor.
        new WeatherTask(startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // If the process is killed, the service isn't restarted; the next alarm starts it again.
        return START_NOT_STICKY;

    }//END onStartCommand

    /**
     * The fetch runs on a pool thread; the widgets are redrawn and the service stopped on the main
     * thread. A failed fetch stores nothing.
     */
    private class WeatherTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Kept so that stopSelf in onPostExecute ends the service only if no later start has
         * arrived.
         */
        private int startId;

        WeatherTask(int startId){

            this.startId = startId;

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            if(checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED){

                Log.d(TAG, "No location permission");
                return false;

            }

            // The last known network fix is taken as is, with no new request, so it may be old or
            // null.
            Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if(location == null){

                Log.d(TAG, "No last known location");
                return false;

            }

            SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

            try {

                // units=imperial makes OpenWeather report the temperature in Fahrenheit. A
                // weatherUrl setting replaces only the base, and the query is appended the same
                // way.
                URL url = new URL(sharedPrefs.getString("weatherUrl", WEATHER_URL)
                        + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                        + "&units=imperial&appid=" + getString(R.string.openweather_api_key));

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                StringBuilder body = new StringBuilder();

                try {

                    // Any status other than 200 returns before reading, and the finally block
                    // still disconnects.
                    if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){

                        Log.e(TAG, "Weather call failed: " + connection.getResponseCode());
                        return false;

                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;

                    while((line = reader.readLine()) != null){

                        body.append(line);

                    }

                    reader.close();

                } finally {

                    connection.disconnect();

                }

                JSONObject weather = new JSONObject(body.toString());

                // The first entry of the weather array supplies the OpenWeather condition id,
                // which ConvertCondition turns into the face's own code.
                int condition = ConvertCondition.ConvertConditionResult(
                        weather.getJSONArray("weather").getJSONObject(0).getInt("id"));
                // Math.round on a double returns a long, hence the cast: 71.6 F is stored as 72.
                int temp = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));

                // Anything reading these values must open PelteraData with the same file name and
                // key, or it gets its defaults.
                PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "DiaMoND!ThrIlLeR");
                pelteraData.putInt("weatherCondition", condition);
                pelteraData.putInt("currentTemp", temp);
                // Stamped last, after both values, so timeToCheck with WEATHER_INTERVAL counts
                // from the latest stored reading.
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());

                return true;

            } catch (Exception e) {

                Log.e(TAG, "Weather call failed", e);

            }

            return false;

        }//END doInBackground

        @Override
        protected void onPostExecute(Boolean stored) {

            // Runs on the main thread. The widgets are redrawn only when new values were stored,
            // but the service is stopped either way.
            if(stored){

                Utils.updateWidgets(WeatherService.this,
                        getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));

            }

            stopSelf(startId);

        }//END onPostExecute

    }//END class WeatherTask

    @Override
    public IBinder onBind(Intent intent) {

        return null;

    }//END onBind

}//END WeatherService
