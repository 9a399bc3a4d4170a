package com.minodor.animatemefree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as a person would, beyond Robolectric's own calls: tapping an entry of a
 * shown popup list, following an activity start, and doing the GL thread's part on the canvas.
 */
public class TestSupport {

    /** Starts the activity that {@code from} started last, with the intent it used. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Taking the intent removes it from the recorded starts, so the next call sees the start
        // after it. A null here means nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is checked before building, so a wrong target fails here instead of launching
        // the wrong activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the entry titled {@code title} in the newest shown popup list (a popup menu). */
    public static void clickPopupItem(String title) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        // The newest window root comes last. Walking backwards finds the topmost popup before any
        // list in the windows beneath it.
        for (int i = names.length - 1; i >= 0; i--) {
            AbsListView list = findList(WindowManagerGlobal.getInstance().getRootView(names[i]));
            if (list == null) {
                continue;
            }
            Adapter adapter = list.getAdapter();
            for (int position = 0; position < adapter.getCount(); position++) {
                // Matches on the item's string form, which for a menu popup is its title.
                if (title.contentEquals(String.valueOf(adapter.getItem(position)))) {
                    list.performItemClick(list, position, adapter.getItemId(position));
                    // The click is handled through posted work, and idling runs it before
                    // returning.
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        fail("No shown popup entry titled " + title);
    }

    /**
     * Searches depth-first in child order and returns the first list found, or null if there is
     * none.
     */
    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Taps the view at (x, y), finger down and up, then runs what the tap posted. */
    public static void tap(View view, float x, float y) {
        // Down and up share one time, so the tap has no length and cannot count as a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the GL thread's part, which no GL thread does here: create, size and draw once. */
    public static void drawCanvas(MyGLSurfaceView canvas, int width, int height) {
        // The GL and config arguments are null, so these callbacks must not use them. The order
        // follows a real GL thread: create, size, then draw.
        canvas.onSurfaceCreated(null, null);
        canvas.onSurfaceChanged(null, width, height);
        canvas.onDrawFrame(null);
    }

    /** Runs the main looper until done holds (background threads post to it), 10 s at most. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The limit is wall-clock time, polled every 20 ms. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before each check so results posted by background threads are applied first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The share of the activity's progress bar drawn filled, once pending frames have run. */
    public static float progress(Activity activity) {
        // The 400 ms lets any progress animation settle before the bar is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        final float[] right = new float[1];
        // On a bitmap 100 px wide, the right edge of the last rectangle drawn is the filled share
        // times 100: r = 50 gives 0.5. If nothing is drawn, the result is 0.
        activity.findViewById(R.id.animation_progress).draw(new Canvas(Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                right[0] = r;
            }
        });
        return right[0] / 100f;
    }

    /** The text of the first TextView under {@code view}. */
    public static String text(View view, int id) {
        // Searches depth-first and throws if the id is missing or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
