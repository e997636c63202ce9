/*
 * Keeps the widgets current while any is placed. A Start intent registers tickReceiver for the
 * system's once-a-minute TIME_TICK broadcast, and each tick writes the phone battery percentage
 * into the preferences and redraws the widgets. Other intents stop the service once no widget flag
 * is set, and onDestroy removes the receiver.
 */
package com.peltera.watchface.diamondbling.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.diamondbling.utils.Utils;

/**
 * Redraws the placed widgets on each minute tick and stores the phone battery for the face.
 */
public class RefreshService extends Service {

    private final String TAG = "RefreshService";
    private final String SHARED_PREF_NAME = "DiamondBling_Prefs";

    /**
     * Guards both registration and removal, since unregisterReceiver throws for a receiver that
     * isn't registered.
     */
    private boolean isTickRegistered = false;

    private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

            // ACTION_BATTERY_CHANGED is sticky: registering with no receiver returns its last value.
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Integer arithmetic truncates: level 87 of scale 100 gives 87, and level 2 of scale 3
            // gives 66.
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                    battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // commit writes synchronously, so the new text is in place before updateWidgets draws.
            sharedPrefs.edit().putString("phoneBattery", level + "%").commit();

            Utils.updateWidgets(context, sharedPrefs);

        }//END onReceive

    };//END tickReceiver

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart brings no intent: it resumes as a start.
        String action = intent == null ? "Start" : intent.getAction();
        Log.d(TAG, "onStartCommand: " + action);

        if("Start".equals(action)){

            // No redraw here: createWatchWidget itself asks for a start.
            if(!isTickRegistered){

                // TIME_TICK can only be received by a receiver registered at runtime, which is why
                // the service has to stay alive.
                registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                isTickRegistered = true;

            }

        } else if(!Utils.isFaceActive(getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE))){

            stopSelf();

        }

        // START_STICKY is what brings the restarts with a null intent that the default above
        // handles.
        return START_STICKY;

    }//END onStartCommand

    @Override
    public void onDestroy() {

        if(isTickRegistered){

            unregisterReceiver(tickReceiver);
            isTickRegistered = false;

        }

        super.onDestroy();

    }//END onDestroy

    @Override
    public IBinder onBind(Intent intent) {

        return null;

    }//END onBind

}//END RefreshService
