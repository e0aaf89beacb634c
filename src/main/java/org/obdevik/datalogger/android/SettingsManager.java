/*
 * Stores a handful of integer settings (sample and event counts, a schedule choice and a display
 * choice) in one private SharedPreferences file reached through the app-wide context. Each setter
 * writes one key and commits at once, and each getter reads it back with a fixed default, so a
 * setting that has never been written still yields a defined value.
 */
package org.obdevik.datalogger.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltador.android.core.util.AppManager;

public final class SettingsManager {

    /**
     * Name of the preferences file that every getter and setter shares through
     * getSharedPreferences.
     */
    private static final String CONFIG_FILENAME = "datalogger.config";
    
    private static final String NUM_SAMPLES_KEY = "num-samples";
    private static final String NUM_EVENTS_KEY = "num-events";

    private static final String SCHEDULE_OPTION_KEY = "schedule_option";

    /**
     * Schedule choices 0 to 3 and display choices 4 and 5 use distinct numbers, so a value read
     * under the wrong key cannot match a constant of the other set.
     */
    public static final int SCHEDULE_ONLY_EXPLICIT_START = 0;
    public static final int SCHEDULE_ONLY_WHEN_AC = 1;
    public static final int SCHEDULE_ONLY_WHEN_CHARGING = 2;
    public static final int SCHEDULE_ALWAYS_ON = 3;
    
    
    private static final String DISPLAY_OPTION_KEY = "display_option";

    public static final int DISPLAY_DATA = 4;
    public static final int DISPLAY_NONE = 5;

    /**
     * Stores any int as given; nothing checks it against a range.
     */
    public static void setNumSamples(int numSamples) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(NUM_SAMPLES_KEY, numSamples);
        // commit writes synchronously, so a getter called right after this returns the new value.
        editor.commit();
    }

    public static void setNumEvents(int numEvents) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(NUM_EVENTS_KEY, numEvents);
        editor.commit();
    }

    /**
     * Returns 0 until setNumEvents has been called at least once.
     */
    public static int getNumEvents() {
        return getSharedPreferences()
                .getInt(NUM_EVENTS_KEY, 0);
    }
    
    public static int getNumSamples() {
        return getSharedPreferences()
                .getInt(NUM_SAMPLES_KEY, 0);
    }

    /**
     * Expected to be one of the SCHEDULE_ constants, though any int is stored.
     */
    public static void setScheduleOption(int scheduleOption) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SCHEDULE_OPTION_KEY, scheduleOption);
        editor.commit();
    }
    
    public static int getScheduleOption() {
        // With nothing stored, the default is SCHEDULE_ONLY_EXPLICIT_START, which is 0.
        return getSharedPreferences()
                .getInt(SCHEDULE_OPTION_KEY, SCHEDULE_ONLY_EXPLICIT_START);
    }

    /**
     * Writes under the same key that getDisplayOption reads.
     */
    public static void setDisplayOptions(int displayOption) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(DISPLAY_OPTION_KEY, displayOption);
        editor.commit();
    }
    
    public static int getDisplayOption() {
        // With nothing stored, the default is DISPLAY_DATA, which is 4.
        return getSharedPreferences()
                .getInt(DISPLAY_OPTION_KEY, DISPLAY_DATA);
    }


    /**
     * Opens the file on each call through AppManager's context; MODE_PRIVATE keeps it readable
     * only by this app.
     */
    private static SharedPreferences getSharedPreferences() {
        return AppManager.getContext()
                .getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
    }

}
