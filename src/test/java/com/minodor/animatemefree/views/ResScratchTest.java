package com.minodor.animatemefree.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.activities.Animator;
import com.minodor.animatemefree.activities.Main;
import com.minodor.animatemefree.activities.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResScratchTest {
    static void shot(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/res_" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void look() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        System.out.println("TABS " + tabs.getChildCount() + " " + ((TextView) tabs.getChildAt(0)).getText() + " " + ((TextView) tabs.getChildAt(1)).getText());
        shot(main.getWindow().getDecorView(), "main");
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("PAGE " + pager.getCurrentItem() + " fabX " + main.findViewById(R.id.floating_action_button).getTranslationX());
        System.out.println("FIGS " + com.minodor.animatemefree.database.DatabaseHelper.getFigures(main).size());
        android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) pager.getChildAt(1).findViewById(R.id.recycler_view);
        System.out.println("RV " + pager.getChildCount() + " " + rv.getChildCount() + " " + rv.getWidth() + "x" + rv.getHeight());
        for (int k = 0; k < 20; k++) { Thread.sleep(100); org.robolectric.shadows.ShadowLooper.idleMainLooper(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        shot(main.getWindow().getDecorView(), "main_figures");
        Activity s = Robolectric.buildActivity(Settings.class).setup().get();
        shot(s.getWindow().getDecorView(), "settings");
        Intent i = new Intent(main, Animator.class).setAction(Animator.ACTION_CREATE);
        Animator a = Robolectric.buildActivity(Animator.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shot(a.getWindow().getDecorView(), "animator");
        com.minodor.animatemefree.dialogs.Dialogs.selectHandleSize(s, null, 0xff00ff00);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        shot(d.getWindow().getDecorView(), "sizes");
        com.minodor.animatemefree.dialogs.Dialogs.selectColor(s, null);
        shadowOf(Looper.getMainLooper()).idle();
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "color");
        com.minodor.animatemefree.dialogs.Dialogs.animationSpeed(a, 150, 4, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "speed");
    }
}
