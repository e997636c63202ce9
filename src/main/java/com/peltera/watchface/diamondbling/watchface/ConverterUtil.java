/*
 * A single integer temperature conversion for the face.
 */
package com.peltera.watchface.diamondbling.watchface;

public class ConverterUtil {

    // Rounded to the nearest degree: 212 gives 100, 0 gives -18.
    public static int convertFahrenheitToCelsius(int fahrenheit){

        // The float divisor makes the division floating point: 100 gives 340 / 9 = 37.8, rounded
        // to 38.
        return Math.round((fahrenheit - 32) * 5 / 9f);

    }//END convertFahrenheitToCelsius

}//END ConverterUtil
