/*
 * Opens Settings from Main's menu, picks a handle colour and a handle size in their dialogs, and
 * checks that a MyGLSurfaceView built afterwards holds both. Preferences are found by key among
 * the settings list rows. The canvas's private fields are read by reflection.
 */
package com.minodor.animatemefree.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.TestSupport;
import com.minodor.animatemefree.WriteFeedback;
import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;
import com.minodor.animatemefree.structure.figure.Figure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Settings (job 14): handle colour and size chosen in their dialogs, read back by the canvas. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void chosenHandleColourAndSizeReachTheCanvas() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Settings settings = TestSupport.startNext(main, Settings.class);
        assertEquals("Settings", settings.getActionBar().getTitle());

        // Handle colour: the top slice (reds), then the top shade of the shown reds.
        clickPreference(settings, "handle_color");
        View picker = ShadowDialog.getLatestDialog().findViewById(R.id.color_picker);
        float x = picker.getWidth() / 2f;
        // Both taps hit this point: the centre's x, and 0.35 of the picker's smaller side above
        // the centre.
        float y = picker.getHeight() / 2f - Math.min(picker.getWidth(), picker.getHeight()) * 0.35f;
        TestSupport.tap(picker, x, y);
        // 500 ms let the picker move from slices to shades, so the second tap on the same point
        // picks a shade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.tap(picker, x, y);
        int red = Color.parseColor("#ef9a9a");
        assertEquals(red, Settings.getHandleColor(settings));

        // Handle size: the circles are drawn in the chosen colour; the middle one is 0.17.
        clickPreference(settings, "handle_size");
        Dialog sizes = ShadowDialog.getLatestDialog();
        View middle = sizes.findViewById(R.id.view_size3);
        // The circle's colour is the first layer of its ripple background; it must match the
        // chosen red.
        GradientDrawable circle = (GradientDrawable) ((RippleDrawable) middle.getBackground()).getDrawable(0);
        assertEquals(red, circle.getColor().getDefaultColor());
        middle.performClick();
        // A tolerance of 0 means the stored size must be exactly 0.17f.
        assertEquals(0.17f, Settings.getHandleSize(settings), 0f);

        // The canvas is built after both choices, and its fields are expected to hold them at
        // once.
        MyGLSurfaceView canvas = new MyGLSurfaceView(settings);
        assertEquals(red, field(canvas, "handle_color_segment"));
        assertEquals(0.17f, field(canvas, "handle_size"));
        // The figure's handle colours stay the Figure constants, whatever segment colour was
        // chosen.
        assertEquals(Figure.HANDLE_COLOR_ACTIVE, field(canvas, "handle_color_figure"));
        assertEquals(Figure.HANDLE_COLOR, field(canvas, "handle_color_figure_deselected"));

        // The feedback entry opens WriteFeedback.
        clickPreference(settings, null);
        TestSupport.startNext(settings, WriteFeedback.class);
    }

    /** Taps the row of the preference with this key (null: the entry without a key). */
    private static void clickPreference(Settings settings, String key) {
        ListView list = settings.getListView();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            // Categories are skipped because they are Preferences too; a null key matches only a
            // preference whose own key is null.
            if (item instanceof Preference && !(item instanceof android.preference.PreferenceCategory)
                    && (key == null ? ((Preference) item).getKey() == null : key.equals(((Preference) item).getKey()))) {
                // The view argument is null, and the position doubles as the row id.
                list.performItemClick(null, position, position);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No preference " + key);
    }

    private static Object field(Object object, String name) throws Exception {
        // Fields are looked up on MyGLSurfaceView and made accessible. The values come back boxed,
        // so the asserts compare them with equals, exactly.
        Field field = MyGLSurfaceView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
