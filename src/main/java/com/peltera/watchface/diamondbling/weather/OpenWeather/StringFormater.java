package com.peltera.watchface.diamondbling.weather.OpenWeather;

public class StringFormater {

    /**
     * Uppercases the first letter of each space-separated word and lowercases the rest, so "heavy
     * RAIN" becomes "Heavy Rain".
     */
    public static String capitalize(String str) {
        String[] words = str.split(" ");

        StringBuilder ret = new StringBuilder();

        // An empty string, or one starting with a space, returns "" and drops every later word.
        if (words[0].length() > 0) {
            ret.append(Character.toUpperCase(words[0].charAt(0)));
            ret.append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());

            for (int i = 1; i < words.length; i++) {
                ret.append(" ");
                // Words must be separated by single spaces. A doubled space produces an empty
                // word, and charAt(0) then throws StringIndexOutOfBoundsException.
                ret.append(Character.toUpperCase(words[i].charAt(0)));
                ret.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return ret.toString();
    }
}
