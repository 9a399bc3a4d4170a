/*
 * Drives the app from its launcher entry to the first real screen inside Robolectric and reports
 * what a person would see. Splash is built with a launcher intent and its posted work is run. The
 * activity it started is then rebuilt as Main from that same intent. Main's tab titles, each tab's
 * list size and laid-out titles, and whether the sign-in bar is visible go to standard output.
 * Last, the whole window is drawn into a PNG file.
 */
package com.minodor.animatemefree;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.minodor.animatemefree.activities.Main;
import com.minodor.animatemefree.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (mvn -B -Pstart test): launches Splash as the launcher does, follows it into
 * Main, prints what the screen shows and writes target/start-screen.png, with the server
 * stand-in started first. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends WithServer {

    @Test
    public void start() throws Exception {
        // The action and category match what the home screen sends, so Splash receives the same
        // kind of intent as on a device.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Splash.class);
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        // Splash starts its next activity from posted work, so the main looper must run before the
        // started intent can be read.
        shadowOf(splash.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash started " + next.getComponent().getShortClassName()
                + (splash.isFinishing() ? " and closed" : ""));

        // Main is built from the exact intent Splash started, so any extras Splash set reach it.
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Runs work Main posted during setup, so the pager and its lists are filled before they
        // are read.
        shadowOf(main.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Tab: " + pager.getAdapter().getPageTitle(i));
        }
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
            RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);
            System.out.println("List of " + pager.getAdapter().getPageTitle(i) + ": " + list.getAdapter().getItemCount() + " entries");
            // getChildCount counts only rows currently laid out, so fewer titles than the entry
            // count can be printed.
            for (int j = 0; j < list.getChildCount(); j++) {
                System.out.println("  " + ((TextView) list.getChildAt(j).findViewById(R.id.text_title)).getText());
            }
        }
        System.out.println("Sign-in bar shown: " + (main.findViewById(R.id.layout_sign_in).getVisibility() == View.VISIBLE));

        // The decor view's laid-out size sets the image size, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.output system property picks the folder; without it the file goes to target.
        File png = new File(System.getProperty("start.output", "target"), "start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png);
    }
}
