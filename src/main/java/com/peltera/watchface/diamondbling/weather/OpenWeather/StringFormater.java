package com.peltera.watchface.diamondbling.weather.OpenWeather;

public class StringFormater {

    /**
     * Uppercases the first letter of each space-separated word and lowercases the rest, so "heavy
     * RAIN" becomes "Heavy Rain".
     */
    public static String capitalize(String str) {
        // The limit of -1 keeps trailing empty words too.
        String[] words = str.split(" ", -1);

        StringBuilder ret = new StringBuilder();

        // Empty words, from a leading or doubled space, are kept as they are: " heavy  RAIN"
        // becomes " Heavy  Rain".
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                ret.append(" ");
            }
            if (words[i].length() > 0) {
                ret.append(Character.toUpperCase(words[i].charAt(0)));
                ret.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return ret.toString();
    }
}
