/*
 * Gives other code the handle colours and handle size from the default preferences. Each getter is
 * a single lookup with a built-in default, so callers get a usable value even if the settings
 * screen was never opened.
 */
package com.minodor.animatemefree.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.structure.figure.Figure;

/**
 * Shows the preference screen from res/xml/settings.xml. The static getters read what its
 * preferences store in the default SharedPreferences, under the same keys, with defaults for
 * values never chosen.
 */
public class Settings extends PreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity; the annotation only silences
     * that warning.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    public static int getHandleColor(Context context) {
        // Colours are stored as ARGB ints; the selected handle defaults to pure red.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("handle_color", Color.RED);
    }

    public static int getDeselectedHandleColor(Context context) {
        // The deselected handle defaults to a dark red, half the channel value of the selected
        // red.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("handle_color_deselected", Color.rgb(128, 0, 0));
    }

    public static int getDisabledHandleColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("handle_color_disabled", Color.GRAY);
    }

    public static int getFigureHandleColor(Context context) {
        // Both figure-handle defaults come from Figure's own colour constants.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("handle_color_figure", Figure.HANDLE_COLOR_ACTIVE);
    }

    public static int getDeselectedFigureColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("handle_color_figure_deselected", Figure.HANDLE_COLOR);
    }

    /**
     * The default matches HandleSize's own default.
     */
    public static float getHandleSize(Context context) {
        // The value must be stored as a float, since getFloat throws on a value stored under this
        // key with another type.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("handle_size", 0.21f);
    }
}
