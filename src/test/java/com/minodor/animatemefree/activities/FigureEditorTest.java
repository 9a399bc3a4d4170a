/*
 * Drives the figure editor through Main with Robolectric, touching its canvas as a finger would
 * and checking both what it draws and the figure JSON it stores. Each test opens the editor with
 * openEditor, which starts it from the Figures tab, and finishes with leave, which destroys it and
 * reads the stored figure back through DatabaseHelper. Gestures go through drag, which maps world
 * coordinates onto the SIZE-pixel square canvas. shown records the editor's render calls as
 * strings. value reads lengths and angles, which are stored as float bits inside ints.
 */
package com.minodor.animatemefree.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.TestSupport;
import com.minodor.animatemefree.Utilities;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FigureEditorTest {

    /** The canvas is SIZE px square, so world x and y run from -1 to 1 across it. */
    static final int SIZE = 1000;
    /**
     * Built once per test in startMain and kept, so openEditor can pause Main and leave can resume
     * it, as when another activity comes in front and goes away.
     */
    ActivityController<Main> main;

    @Before
    public void startMain() {
        // The cards' previews are made in AsyncTasks: run them in place, so nothing runs alongside
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered for push already, so Main starts no registration thread that would run alongside
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so both values are stored before Main is built below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gcm_registration_id", "registered")
                .putInt("gcm_registration_id_app_version", Utilities.getAppVersion(context)).commit();
        // setup() takes Main through create, start, resume and becoming visible; idle then runs
        // what those steps posted to the main looper.
        main = Robolectric.buildActivity(Main.class).setup();
        idle();
    }

    @Test
    public void newFigure_isStoredAtOnce_editedByItsHandle_andListed() throws Exception {
        // Counted before creating, so the later check can expect exactly one more card.
        int listed = figureList().getAdapter().getItemCount();
        ActivityController<FigureEditor> editor = openEditor(true);
        // The name is already stored while the editor is still open, so the figure is written on
        // creation, not only on leaving.
        assertEquals("Untitled figure", DatabaseHelper.getFigureName(editor.get(), editor.get().figure_id));
        // One black line with its handle, and the figure's handle
        assertEquals(Arrays.asList("line ff000000", "handle 3154", "handle 5741"), shown(editor.get()));

        // Dragging the line's end from (0, 0.5) to (0.6, -0.8) sets its length and angle
        drag(editor.get(), 0, 0.5f, 0.6f, -0.8f);
        // In pixels the drag runs from (500, 250) to (800, 900). The line starts at the figure's
        // handle (0, 0), so its length is hypot(0.6, -0.8) = 1, and 143.13 is atan2(0.6, -0.8) in
        // degrees: the angle clockwise from straight up.
        JSONObject line = leave(editor).getJSONArray("children").getJSONObject(0);
        assertEquals(1f, value(line, "length"), 1e-3);
        assertEquals(143.13f, value(line, "rotation"), 1e-2);

        RecyclerView list = figureList();
        // The new figure is the card at position 0, so the list shows the newest figure first.
        assertEquals(listed + 1, list.getAdapter().getItemCount());
        assertEquals("Untitled figure", TestSupport.text(list.findViewHolderForAdapterPosition(0).itemView, R.id.text_title));
    }

    @Test
    public void lineAddedUnderTheFigure_liesOffTheFirst_andIsTurnedByItsOwnEnd() throws Exception {
        ActivityController<FigureEditor> editor = openEditor(true);
        // Nothing is tapped before adding, and the test expects the new line to be the figure's
        // second child.
        menu(editor, R.id.action_add_line);
        // The new line points 45 degrees right of the first, its end at (0.354, 0.354)
        drag(editor.get(), 0.354f, 0.354f, -0.5f, 0);
        // Dragging its end to (-0.5, 0) points it straight left, 270 degrees clockwise from up;
        // the first line keeps rotation 0, so only the dragged segment turns.
        JSONObject figure = leave(editor);
        assertEquals(0f, value(figure.getJSONArray("children").getJSONObject(0), "rotation"), 1e-3);
        assertEquals(270f, value(figure.getJSONArray("children").getJSONObject(1), "rotation"), 0.1);
    }

    @Test
    public void changingType_keepsIdAndChildren_blankDrawnOnlyWhenSelected() throws Exception {
        // This figure is created and left at once, only to learn the id its first line was stored
        // with.
        int id = leave(openEditor(true)).getJSONArray("children").getJSONObject(0).getInt("id");
        ActivityController<FigureEditor> editor = openEditor(false);
        // A tap at (0, 0.5), the first line's end, selects it, so the line added next becomes its
        // child.
        tap(editor.get(), 0, 0.5f);
        menu(editor, R.id.action_add_line);
        // The first line is selected again and turned into a circle; the checks below show the id
        // and the child line survive the change.
        tap(editor.get(), 0, 0.5f);
        menu(editor, R.id.action_type_circle);
        JSONObject first = leave(editor).getJSONArray("children").getJSONObject(0);
        assertEquals("segment_circle", first.getString("type"));
        assertEquals(id, first.getInt("id"));
        assertEquals("segment_line", first.getJSONArray("children").getJSONObject(0).getString("type"));

        editor = openEditor(false);
        // Only the first two calls are compared: the circle for the first segment, then the black
        // line for its child. Handles follow.
        assertEquals(Arrays.asList("circle", "line ff000000"), shown(editor.get()).subList(0, 2));
        tap(editor.get(), 0, 0.5f);
        menu(editor, R.id.action_type_blank);
        // While selected, the blank segment is drawn as a line whose colour is no longer the
        // opaque black ff000000.
        assertEquals("line 28000000", shown(editor.get()).get(0));
        tap(editor.get(), 0, 0);    // the figure's handle: the blank segment is no longer selected
        assertEquals("line ff000000", shown(editor.get()).get(0));
        tap(editor.get(), 0, 0.5f);
        menu(editor, R.id.action_type_line);
        first = leave(editor).getJSONArray("children").getJSONObject(0);
        assertEquals("segment_line", first.getString("type"));
        assertEquals(id, first.getInt("id"));
        // 0.5 is the line's original length, kept through its time as a circle and as a blank.
        assertEquals(0.5f, value(first, "length"), 1e-4);
        assertEquals(1, first.getJSONArray("children").length());
    }

    @Test
    public void colourAnimatableAndDelete_areStoredAndShownOnReopening() throws Exception {
        // A fresh figure is made and left, so the card at position 0 opened below is that figure.
        leave(openEditor(true));
        ActivityController<FigureEditor> editor = openEditor(false);
        tap(editor.get(), 0, 0.5f);
        menu(editor, R.id.action_add_line);
        menu(editor, R.id.action_add_line);   // a chain of three lines, straight up
        tap(editor.get(), 0, 0.5f);
        menu(editor, R.id.action_segment_color);
        pickColour();
        // One toggle stores animatable as false, so a new line starts animatable; the second
        // toggle, further down, brings it back to true.
        menu(editor, R.id.action_animatable);
        JSONObject first = leave(editor).getJSONArray("children").getJSONObject(0);
        assertEquals(Color.parseColor("#ef5350"), first.getInt("color"));
        assertFalse(first.getBoolean("animatable"));

        editor = openEditor(false);
        // The picked colour shows on the first line only; the four handles are compared by the
        // type number passed to drawHandle.
        assertEquals(Arrays.asList("line ffef5350", "line ff000000", "line ff000000",
                "handle 3154", "handle 3154", "handle 4348", "handle 5741"), shown(editor.get()));
        tap(editor.get(), 0, 0.5f);
        menu(editor, R.id.action_animatable);
        tap(editor.get(), 0, 1f);             // the second line, which holds the third
        // Deleting the second line also removes the third line it holds, which leaves the first
        // line with no children.
        menu(editor, R.id.action_delete_segment);
        JSONObject figure = leave(editor);
        assertEquals(1, figure.getJSONArray("children").length());
        first = figure.getJSONArray("children").getJSONObject(0);
        assertTrue(first.getBoolean("animatable"));
        assertEquals(0, first.getJSONArray("children").length());

        editor = openEditor(false);
        assertEquals(Arrays.asList("line ffef5350", "handle 3154", "handle 5741"), shown(editor.get()));
    }

    @Test
    public void figureMadeHere_isAddedToAnAnimationAndPosedThere() throws Exception {
        ActivityController<FigureEditor> editor = openEditor(true);
        // In pixels, (500, 250) to (750, 500): the end moves to (0.5, 0), so the line points right
        // with length 0.5.
        drag(editor.get(), 0, 0.5f, 0.5f, 0);  // the line now points right
        leave(editor);

        ViewPager pager = (ViewPager) main.get().findViewById(R.id.pager);
        pager.setCurrentItem(0);
        idle();
        main.get().findViewById(R.id.floating_action_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Animator.class.getName(), intent.getComponent().getClassName());
        ActivityController<Animator> animator = Robolectric.buildActivity(Animator.class, intent).setup();
        // The Animator canvas is drawn at the same SIZE, so drag's coordinate mapping holds there
        // as well.
        TestSupport.drawCanvas((MyGLSurfaceView) animator.get().findViewById(R.id.canvas), SIZE, SIZE);
        menu(animator, R.id.action_add_figure);
        idle();
        RecyclerView grid = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        // Posing turns the line to point down and keeps its length
        drag(animator.get(), 0.5f, 0, 0, -0.9f);
        // The drag from (0.5, 0) to (0, -0.9) turns the line to 180 degrees, while its stored
        // length stays 0.5 rather than the 0.9 dragged. The animation is read only after pause,
        // which is when the test expects Animator to have stored it.
        animator.pause();
        JSONObject line = new JSONObject(new String(DatabaseHelper.loadAnimation(animator.get(), animator.get().animation_id), "UTF-8"))
                .getJSONArray("figures").getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals(0.5f, value(line, "length"), 1e-3);
        assertEquals(180f, value(line, "rotation"), 1e-2);
    }

    private static void idle() {
        // Runs every task queued on the main looper; tests call it after each step that posts
        // work, such as clicks and page changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView figureList() {
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.pager);
        // Page 1 is the Figures tab; selecting it and idling gives its fragment a view before the
        // RecyclerView is looked up.
        pager.setCurrentItem(1);
        idle();
        return (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.recycler_view);
    }

    /** Opens the editor from the Figures tab: its floating button, or a tap on the newest card. */
    @Test
    public void unreadableFigure_closesTheEditor_andStaysAsStored() {
        // A single '{' byte is not valid JSON, so the editor cannot read the figure.
        int id = DatabaseHelper.saveFigure(main.get(), "Broken", new byte[]{'{'});
        ActivityController<FigureEditor> editor = Robolectric.buildActivity(FigureEditor.class, new Intent(FigureEditor.ACTION_EDIT)
                .setClass(main.get(), FigureEditor.class).putExtra(FigureEditor.EXTRA_FIGURE_ID, id)).setup();
        assertTrue(editor.get().isFinishing());
        assertEquals("The figure could not be opened", ShadowToast.getTextOfLatestToast());
        editor.pause().stop().destroy();
        // The bytes are still "{" after the editor is destroyed, so a failed open writes nothing
        // back.
        assertEquals("{", new String(DatabaseHelper.loadFigure(main.get(), id)));
    }

    /**
     * With create true, the editor is opened through the Figures tab's floating button; otherwise,
     * by tapping the card at position 0. In both cases it is built from the intent Main started,
     * and that intent's action must match.
     */
    private ActivityController<FigureEditor> openEditor(boolean create) {
        RecyclerView list = figureList();
        if (create) {
            main.get().findViewById(R.id.floating_action_button).performClick();
        } else {
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
        }
        idle();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FigureEditor.class.getName(), intent.getComponent().getClassName());
        assertEquals(create ? "action.create" : "action.edit", intent.getAction());
        // Main is paused before the editor is built, as it would be when the editor comes in
        // front.
        main.pause();
        ActivityController<FigureEditor> editor = Robolectric.buildActivity(FigureEditor.class, intent).setup();
        TestSupport.drawCanvas((MyGLSurfaceView) editor.get().findViewById(R.id.canvas), SIZE, SIZE);
        return editor;
    }

    /** Leaves the editor back to Main; answers the figure as stored. */
    private JSONObject leave(ActivityController<FigureEditor> editor) throws Exception {
        // The id is read first because it is still needed after the editor is destroyed.
        int id = editor.get().figure_id;
        editor.pause().stop().destroy();
        main.resume();
        idle();
        return new JSONObject(new String(DatabaseHelper.loadFigure(main.get(), id), "UTF-8"));
    }

    private static void menu(ActivityController<? extends Activity> activity, int id) {
        shadowOf(activity.get()).clickMenuItem(id);
    }

    /** Picks the third shade of red in the shown colour picker, as a person taps it. */
    private static void pickColour() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View picker = dialog.findViewById(R.id.color_picker);
        // r is half the picker's width. The first tap lands 0.8 r above the centre; the second
        // lands 0.8 r right of the centre, at 1.8 r from the left edge.
        float r = picker.getWidth() / 2f;
        TestSupport.tap(picker, r, picker.getHeight() / 2f - r * 0.8f);   // red, at the top
        // 300 ms pass between the two taps, so the picker finishes changing what it shows before
        // the shade is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.tap(picker, r * 1.8f, picker.getHeight() / 2f);      // its third shade
        assertFalse(dialog.isShowing());
    }

    private static void tap(Activity activity, float x, float y) {
        // A tap is a drag that starts and ends at one point: down, move and up all at (x, y).
        drag(activity, x, y, x, y);
    }

    /** Drags a finger on the canvas from one world point to another. */
    private static void drag(Activity activity, float x0, float y0, float x1, float y1) {
        View canvas = activity.findViewById(R.id.canvas);
        // World (x, y) becomes pixel ((x + 1) * SIZE / 2, (1 - y) * SIZE / 2); y is flipped
        // because screen y grows downward. For example, (0, 0.5) becomes (500, 250).
        touch(canvas, MotionEvent.ACTION_DOWN, (x0 + 1) * SIZE / 2, (1 - y0) * SIZE / 2);
        touch(canvas, MotionEvent.ACTION_MOVE, (x1 + 1) * SIZE / 2, (1 - y1) * SIZE / 2);
        touch(canvas, MotionEvent.ACTION_UP, (x1 + 1) * SIZE / 2, (1 - y1) * SIZE / 2);
    }

    private static void touch(View view, int action, float x, float y) {
        // The event is recycled after dispatch, since obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float value(JSONObject segment, String key) throws Exception {
        // The int holds the float's raw bits, so it is reinterpreted rather than converted.
        return Float.intBitsToFloat(segment.getInt(key));
    }

    /** What the editor draws on its canvas, one entry per call. */
    private static List<String> shown(FigureEditor editor) {
        final List<String> calls = new ArrayList<>();
        // Each method appends one string, so the list keeps the editor's drawing order; colours
        // appear as ARGB hex.
        editor.render(new RenderCalls() {
            public void drawLine(float x, float y, float rotation, float length, float width, int color) {
                calls.add("line " + Integer.toHexString(color));
            }

            public void drawCircle(float x, float y, float size, float width, int color) {
                calls.add("circle");
            }

            public void drawCircleFilled(float x, float y, float size, int color) {
                calls.add("filled circle");
            }

            public void drawHandle(float x, float y, int type, boolean selected) {
                calls.add("handle " + type);
            }

            public int getBackgroundColor() {
                return Color.WHITE;
            }
        }, true);
        return calls;
    }
}
