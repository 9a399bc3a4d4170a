package com.minodor.animatemefree;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utilities {

    /**
     * The app's versionCode from its package info.
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Converts density-independent pixels to whole screen pixels.
     */
    public static int getPixels(Context context, int dp) {
        // For example, 8 dp at density 2.0 gives 16 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Mixes two colours channel by channel: ratio 1 gives color1, ratio 0 gives color2.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        // With ratio 0.25, a red of 200 in color1 and 0 in color2 gives 50.
        float inverse = 1f - ratio;
        return Color.argb(
                Math.round(Color.alpha(color1) * ratio + Color.alpha(color2) * inverse),
                Math.round(Color.red(color1) * ratio + Color.red(color2) * inverse),
                Math.round(Color.green(color1) * ratio + Color.green(color2) * inverse),
                Math.round(Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }

    /**
     * Red, green, blue and alpha of an ARGB colour, each in 0..1, the order GL's vColor takes.
     */
    public static float[] getColorArray(int color) {
        // For example, alpha 255 gives 1.0 and alpha 128 gives about 0.502.
        return new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f};
    }

    /**
     * Reads the stream to its end and returns the bytes read; the stream is closed.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks; the output grows as needed, so only memory limits the size.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
