/*
 * Maps face condition codes, several per icon, to one of ten weather drawables and decodes it at
 * the resource's own size.
 */
package com.peltera.watchface.diamondbling.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.diamondbling.R;

/**
 * Icon for a face condition code from ConvertCondition.
 */
public class WeatherIcons {

    public static Bitmap getWeatherIcon(int condition, Context context){

        int icon;

        // Codes are matched exactly, so neighbouring values such as 3 or 33 fall to the default.
        switch (condition){

            case 2: case 4: case 37:
                icon = R.drawable.watch_ic_weather_storm;
                break;
            case 9: case 11: case 12:
                icon = R.drawable.watch_ic_weather_rain;
                break;
            case 5: case 8: case 10: case 17:
                icon = R.drawable.watch_ic_weather_sleet;
                break;
            case 14: case 16: case 41:
                icon = R.drawable.watch_ic_weather_snow;
                break;
            case 15:
                icon = R.drawable.watch_ic_weather_fog;
                break;
            case 20: case 24:
                icon = R.drawable.watch_ic_weather_wind;
                break;
            case 32:
                icon = R.drawable.watch_ic_weather_clear;
                break;
            case 44:
                icon = R.drawable.watch_ic_weather_clouds;
                break;
            case 25:
                icon = R.drawable.watch_ic_weather_cold;
                break;
            case 36:
                icon = R.drawable.watch_ic_weather_hot;
                break;
            // Every code without a case, negative ones included, gets the unknown icon rather than
            // no bitmap.
            default:
                icon = R.drawable.watch_ic_weather_unknown;
                break;

        }

        // Each call decodes a new Bitmap, so a caller asking every frame allocates every frame and
        // owns what it gets.
        return BitmapFactory.decodeResource(context.getResources(), icon);

    }//END getWeatherIcon

}//END WeatherIcons
