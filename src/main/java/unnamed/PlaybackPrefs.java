/*
 * Reads and writes the player's settings in one private SharedPreferences file named playback.
 * Booleans go through put, which uses apply: the value is visible to reads at once and reaches
 * disk later. Getters fall back to off, zero or an empty string when a key was never written, so a
 * fresh install starts with shuffle, repeat and the equalizer off.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's saved settings.
 */
public class PlaybackPrefs {
    public static final String NAME = "playback";
    public static final String KEY_EQUALIZER = "equalizer";
    public static final String KEY_BASS = "bass";
    public static final String KEY_VIRTUALIZER = "virtualizer";
    public static final String KEY_BANDS = "bands";
    public static final String KEY_PRESET = "preset";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setMainScreenOpen(Context context, boolean open) {
        put(context, "main_screen_open", open);
    }

    public static void setAppRunning(Context context, boolean running) {
        put(context, "app_running", running);
    }

    public static void setShuffle(Context context, boolean shuffle) {
        put(context, "shuffle", shuffle);
    }

    public static boolean isShuffle(Context context) {
        return prefs(context).getBoolean("shuffle", false);
    }

    public static void setRepeat(Context context, boolean repeat) {
        put(context, "repeat", repeat);
    }

    public static boolean isRepeat(Context context) {
        return prefs(context).getBoolean("repeat", false);
    }

    public static boolean isEqualizerEnabled(Context context) {
        return prefs(context).getBoolean(KEY_EQUALIZER, false);
    }

    public static short getBassStrength(Context context) {
        // Strengths are stored as ints and narrowed to short, the type the audio effect strengths
        // use.
        return (short) prefs(context).getInt(KEY_BASS, 0);
    }

    public static short getVirtualizerStrength(Context context) {
        return (short) prefs(context).getInt(KEY_VIRTUALIZER, 0);
    }

    /**
     * Band levels joined by colons, entry i for band i, e.g. "300:-200:0".
     */
    public static String getBandLevels(Context context) {
        // Returns an empty string when no levels are saved, and splitting that on colons gives a
        // single empty entry.
        return prefs(context).getString(KEY_BANDS, "");
    }

    public static String getPreset(Context context) {
        return prefs(context).getString(KEY_PRESET, "");
    }

    public static void setPresetCount(Context context, String count) {
        // The count is stored as a string, not an int.
        prefs(context).edit().putString("preset_count", count).apply();
    }
}
