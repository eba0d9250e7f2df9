package com.ValteRix.opustomp3converter.utils;

public class Utility {

    /**
     * Turns a time in milliseconds into the "m:ss" label the player shows, e.g. 83000 gives "1:23".
     */
    public static String getTimeDisplay(long millis) {
        long seconds = millis / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
