/*
 * Builds the face's date text from the current instant in the default locale. getDateStringArray
 * formats the weekday, month and day separately and joins day and month in the configured order.
 * It then either packs everything on the first line or splits it over two. The three constructor
 * settings fix the layout, and each call reads the clock afresh.
 */
package com.peltera.watchface.diamondbling.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as two strings for the face: with 2 lines the day of week, then day and month;
 * with 1 line both on the first line and null for the second. Format 0 puts the day before the
 * month ("15 Dec"), 1 the month first ("Dec 15"); any other format gives two nulls.
 */
public class DateFormatter {

    private int lines;
    private int format;
    private boolean abbreviated;

    public DateFormatter(int lines, int format, boolean abbreviated){

        this.lines = lines;
        this.format = format;
        this.abbreviated = abbreviated;

    }//END CONSTRUCTOR

    public String[] getDateStringArray(){

        String[] dateStrings = new String[2];

        // One Date feeds all three formatters, so weekday, month and day come from the same
        // instant even across midnight.
        Date now = new Date();

        String dayOfWeek = new SimpleDateFormat(abbreviated ? "EEE" : "EEEE", Locale.getDefault()).format(now);
        String month = new SimpleDateFormat(abbreviated ? "MMM" : "MMMM", Locale.getDefault()).format(now);
        String day = new SimpleDateFormat("d", Locale.getDefault()).format(now);

        String dayMonth;

        if(format == 0){

            dayMonth = day + " " + month;

        } else if(format == 1){

            dayMonth = month + " " + day;

        } else {

            return dateStrings;

        }

        // Only 1 selects a single line; 0, 2 or any other count gives the split, as Mon / 15 Dec.
        if(lines == 1){

            dateStrings[0] = dayOfWeek + " " + dayMonth;

        } else {

            dateStrings[0] = dayOfWeek;
            dateStrings[1] = dayMonth;

        }

        return dateStrings;

    }//END getDateStringArray

}//END DateFormatter
