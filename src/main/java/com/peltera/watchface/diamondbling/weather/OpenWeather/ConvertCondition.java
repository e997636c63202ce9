/*
 * Translates a numeric OpenWeather condition id into the integer code the face uses, through one
 * ordered chain of inclusive range and exact-value tests that falls back to 3200.
 */
package com.peltera.watchface.diamondbling.weather.OpenWeather;

public class ConvertCondition {

    // Maps an OpenWeather condition id to the face's condition code; 3200 when unknown
    public static int ConvertConditionResult(int conditionId) {

        // Every branch assigns exactly once, so the variable is always set before the return, and
        // since no two ranges overlap, the order of the tests never changes the result.
        int conditionName;

        // Both bounds are inclusive, so 200 and 232 both give 4, while 233 matches no test and
        // gets 3200.
        if ((conditionId >= 200) && (conditionId <= 232)) {
            conditionName = 4;
        } else if ((conditionId >= 300) && (conditionId <= 321)) {
            conditionName = 9;
        } else if ((conditionId >= 500) && (conditionId <= 501)) {
            conditionName = 11;
        } else if ((conditionId >= 502) && (conditionId <= 504)) {
            conditionName = 12;
        } else if (conditionId == 511) {
            conditionName = 10;
        } else if ((conditionId >= 520) && (conditionId <= 521)) {
            // These ids reuse earlier codes: 520 and 521 match 500 and 501, and 531 returns 12
            // just as 503 does.
            conditionName = 11;
        } else if ((conditionId >= 522) && (conditionId <= 531)) {
            conditionName = 12;
        } else if (conditionId == 600) {
            conditionName = 14;
        } else if (conditionId == 601) {
            conditionName = 16;
        } else if (conditionId == 602) {
            conditionName = 41;
        } else if ((conditionId >= 611) && (conditionId <= 612)) {
            conditionName = 8;
        } else if ((conditionId >= 615) && (conditionId <= 620)) {
            // Ids that fall between the listed ranges, such as 613, 614 or 623, match nothing and
            // get 3200.
            conditionName = 5;
        } else if ((conditionId >= 621) && (conditionId <= 622)) {
            conditionName = 10;
        } else if ((conditionId >= 701) && (conditionId <= 771)) {
            conditionName = 15;
        } else if (conditionId == 781) {
            conditionName = 2;
        } else if (conditionId == 800) {
            conditionName = 32;
        } else if ((conditionId >= 801) && (conditionId <= 804)) {
            // All four ids from 801 to 804 collapse to 44, the same code that 951 returns.
            conditionName = 44;
        } else if ((conditionId >= 900) && (conditionId <= 902)) {
            conditionName = 2;
        } else if (conditionId == 903) {
            conditionName = 25;
        } else if (conditionId == 904) {
            conditionName = 36;
        } else if (conditionId == 905) {
            conditionName = 24;
        } else if (conditionId == 906) {
            conditionName = 17;
        } else if (conditionId == 951) {
            conditionName = 44;
        } else if ((conditionId >= 952) && (conditionId <= 955)) {
            conditionName = 20;
        } else if (conditionId == 956) {
            conditionName = 24;
        } else if ((conditionId >= 957) && (conditionId <= 959)) {
            conditionName = 24;
        } else if (conditionId == 960) {
            conditionName = 37;
        } else if (conditionId == 961) {
            conditionName = 2;
        } else if (conditionId == 962) {
            conditionName = 2;
        } else {
            // Zero, negative ids and gaps such as 805 to 899 end up here.
            conditionName = 3200;
        }

        return conditionName;
    }
}
