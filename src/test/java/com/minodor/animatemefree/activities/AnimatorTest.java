/*
 * Exercises the animation editor through the taps, drags, menu items and dialogs a person would
 * use. Results are checked through the editor's animation model, its rendered handle positions and
 * its widgets. openNew clicks Main's floating button, and open builds Animator from the started
 * intent and gives its GL canvas a 480 by 800 surface and one frame by hand. touch converts
 * positions given in canvas units into pixels. handles reads positions back in the same units by
 * rendering into a recording RenderCalls. The tests cover posing and moving figures, frames,
 * playback, dialogs, the tutorial, a stored animation that cannot be read, and saving on leave.
 */
package com.minodor.animatemefree.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.TestSupport;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;
import com.minodor.animatemefree.structure.animation.Animation;
import com.minodor.animatemefree.structure.segments.Segment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.minodor.animatemefree.TestSupport.progress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The animation editor as a person uses it: started from Main's floating button. */
@RunWith(RobolectricTestRunner.class)
public class AnimatorTest {
    /**
     * Canvas surface size in pixels, passed to drawCanvas and used by touch to turn canvas units
     * into pixels.
     */
    static final int W = 480, H = 800;
    /**
     * In touch's mapping, x from -RATIO to RATIO (here -0.6 to 0.6) spans the width and y from 1
     * down to -1 spans the height.
     */
    static final float RATIO = (float) W / H;

    /**
     * Built at most once per test, so several editors opened in one test come from the same Main
     * and see the same stored animations.
     */
    Main main;
    ActivityController<Animator> controller;
    Animator animator;

    private void openNew() {
        if (main == null) {
            main = Robolectric.buildActivity(Main.class).setup().get();
        }
        main.findViewById(R.id.floating_action_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The floating button must start the editor in create mode, not in edit mode.
        assertEquals(Animator.ACTION_CREATE, intent.getAction());
        open(intent);
    }

    private void open(Intent intent) {
        assertEquals(Animator.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Animator.class, intent).setup();
        animator = controller.get();
        // The canvas gets its size before any touch is sent, since touch computes pixels from W
        // and H.
        TestSupport.drawCanvas(canvas(), W, H);
    }

    private MyGLSurfaceView canvas() {
        return (MyGLSurfaceView) animator.findViewById(R.id.canvas);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MenuItem item(int id) {
        return ((Toolbar) animator.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        // The item must currently be shown, so each call also checks the menu's visibility state
        // at that point.
        assertTrue(item(id).isVisible());
        ((Toolbar) animator.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Runs what the action posted and then draws one frame, so later reads see the action's
        // result.
        idle();
        canvas().onDrawFrame(null);
    }

    private String frameText() {
        return TestSupport.text(animator.getWindow().getDecorView(), R.id.text_frame);
    }


    /** Handles the overlay draws of the given type, as {x, y} in canvas units. */
    private List<float[]> handles(final int type) {
        final List<float[]> found = new ArrayList<>();
        // Only drawHandle calls of the wanted type are recorded; lines, circles and the background
        // colour are ignored. The list keeps draw order, and later comparisons index by it.
        animator.render(new RenderCalls() {
            public void drawLine(float x, float y, float rotation, float length, float width, int color) {}
            public void drawCircle(float x, float y, float size, float width, int color) {}
            public void drawCircleFilled(float x, float y, float size, int color) {}
            public void drawHandle(float x, float y, int t, boolean selected) {
                if (t == type) found.add(new float[]{x, y});
            }
            public int getBackgroundColor() {
                return 0;
            }
        }, true);
        return found;
    }

    /** A touch event with one pointer per {x, y} pair (canvas units), dispatched to the canvas. */
    private void touch(int action, float... points) {
        // Two floats per pointer; an odd trailing value is dropped by the integer division.
        int n = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal array positions, so the first pair is pointer 0 in every event of
            // a gesture.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Worked: with RATIO 0.6, x 0 gives 0.6 / 1.2 * 480 = 240 px and y 0 gives 0.5 * 800 =
            // 400 px, the centre; y 1 gives 0 px, the top edge.
            coords[i].x = (points[2 * i] + RATIO) / (2 * RATIO) * W;
            coords[i].y = (1 - points[2 * i + 1]) / 2 * H;
        }
        long now = SystemClock.uptimeMillis();
        // Down time equals event time; the remaining arguments are meta state 0, button state 0, x
        // and y precision 1, device 0, edge flags 0, the touchscreen source and flags 0.
        canvas().dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * A single move goes straight to the target, so the drag is one jump between down and up.
     */
    private void drag(float[] from, float[] to) {
        touch(MotionEvent.ACTION_DOWN, from);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    /**
     * Each axis may differ by at most 0.001 canvas units.
     */
    private static void assertNear(float[] expected, float[] actual) {
        assertEquals(expected[0], actual[0], 1e-3);
        assertEquals(expected[1], actual[1], 1e-3);
    }

    /** Picks the first figure of the "Select figure" grid. */
    private void addFigure() {
        menu(R.id.action_add_figure);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Select figure", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        RecyclerView grid = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // The grid must hold one cell for every figure stored in the database.
        assertEquals(DatabaseHelper.getFigures(animator).size(), grid.getAdapter().getItemCount());
        // Clicking the first cell must pick that figure and dismiss the dialog.
        grid.getChildAt(0).performClick();
        idle();
        assertFalse(dialog.isShowing());
        canvas().onDrawFrame(null);
    }

    /** The segment whose handle lies farthest from the figure handle, selected by touching it. */
    private Segment touchFarthestSegment() {
        // Only the first figure handle is used, so a single figure on the canvas is expected.
        float[] origin = handles(RenderCalls.HANDLE_FIGURE).get(0);
        float[] end = null;
        for (float[] h : handles(RenderCalls.HANDLE_SEGMENT)) {
            // The strict comparison keeps the earliest handle when distances tie.
            if (end == null || Math.hypot(h[0] - origin[0], h[1] - origin[1]) > Math.hypot(end[0] - origin[0], end[1] - origin[1])) {
                end = h;
            }
        }
        // A down and an up at the same point with no move select the segment there, and the
        // model's selection is read back.
        touch(MotionEvent.ACTION_DOWN, end);
        touch(MotionEvent.ACTION_UP, end);
        return (Segment) animator.animation.getSelectedSegment();
    }

    private static float[] end(Segment s) {
        return new float[]{s.getEndPositionX(), s.getEndPositionY()};
    }

    /** Drags the segment's handle a quarter turn around its start, anticlockwise. */
    private static float[] quarterTurn(Segment s) {
        float[] e = end(s);
        // Turning the offset (dx, dy) a quarter anticlockwise gives (-dy, dx); worked: start (0,
        // 0) and end (0.3, 0.1) give (-0.1, 0.3).
        return new float[]{s.getStartPositionX() - (e[1] - s.getStartPositionY()), s.getStartPositionY() + (e[0] - s.getStartPositionX())};
    }

    private void turn(Segment s) {
        float[] target = quarterTurn(s);
        drag(end(s), target);
        // The end lands exactly on the target only if the segment kept its length while turning.
        assertNear(target, end(s));
    }

    @Test
    public void addPoseMoveScaleAndRemoveFigure() throws Exception {
        openNew();
        // Before any figure exists, remove figure is hidden and no figure handle is drawn.
        assertFalse(item(R.id.action_remove_figure).isVisible());
        assertTrue(handles(RenderCalls.HANDLE_FIGURE).isEmpty());
        addFigure();
        assertEquals(1, handles(RenderCalls.HANDLE_FIGURE).size());

        // Dragging a segment's handle turns the segment about its start; its length stays.
        Segment segment = touchFarthestSegment();
        // Selecting a segment alone does not show remove figure; the item appears only after the
        // figure handle is dragged.
        assertFalse(item(R.id.action_remove_figure).isVisible());
        turn(segment);
        float[] target = end(segment);
        boolean shown = false;
        // The turned end must coincide with one of the drawn segment handles.
        for (float[] h : handles(RenderCalls.HANDLE_SEGMENT)) shown |= Math.hypot(h[0] - target[0], h[1] - target[1]) < 1e-3;
        assertTrue(shown);
        // A segment that is not animatable shows no handle and does not turn.
        segment.setAnimatable(false);
        List<float[]> before = handles(RenderCalls.HANDLE_SEGMENT);
        drag(target, new float[]{0, 0.9f});
        assertNear(target, end(segment));
        segment.setAnimatable(true);
        // Making the segment animatable again brings back exactly one handle.
        assertEquals(before.size() + 1, handles(RenderCalls.HANDLE_SEGMENT).size());

        // Dragging the figure handle moves the whole figure.
        before = handles(RenderCalls.HANDLE_SEGMENT);
        float[] origin = handles(RenderCalls.HANDLE_FIGURE).get(0);
        float[] moved = {origin[0] + 0.2f, origin[1] - 0.1f};
        drag(origin, moved);
        assertTrue(item(R.id.action_remove_figure).isVisible());
        assertNear(moved, handles(RenderCalls.HANDLE_FIGURE).get(0));
        List<float[]> after = handles(RenderCalls.HANDLE_SEGMENT);
        // Every segment handle must shift by the same (+0.2, -0.1) as the figure handle, compared
        // in draw order.
        for (int i = 0; i < before.size(); i++) {
            assertNear(new float[]{before.get(i)[0] + 0.2f, before.get(i)[1] - 0.1f}, after.get(i));
        }

        // A second finger, set down over 100 ms after the first (sooner, the canvas pans and zooms
        // the view), scales (0.3 -> 0.6 apart) and turns (a quarter, anticlockwise) the figure
        // about its handle.
        touch(MotionEvent.ACTION_DOWN, moved);
        // Waiting 20 ms longer than the threshold makes sure the second finger counts as set down
        // late.
        Thread.sleep(MyGLSurfaceView.TWO_FINGER_ACCEPT_THRESHOLD + 20);
        // Pointer index 1 in the action's index bits marks the second pointer as the one going
        // down; it starts 0.3 to the right of the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), moved[0], moved[1], moved[0] + 0.3f, moved[1]);
        // The second finger moves from 0.3 to the right to 0.6 above the held first finger: twice
        // the distance and a quarter turn anticlockwise.
        touch(MotionEvent.ACTION_MOVE, moved[0], moved[1], moved[0], moved[1] + 0.6f);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), moved[0], moved[1], moved[0], moved[1] + 0.6f);
        touch(MotionEvent.ACTION_UP, moved);
        List<float[]> turned = handles(RenderCalls.HANDLE_SEGMENT);
        for (int i = 0; i < after.size(); i++) {
            float dx = after.get(i)[0] - moved[0], dy = after.get(i)[1] - moved[1];
            // Each handle's offset (dx, dy) from the figure handle is expected at (-1.3 dy, 1.3
            // dx): turned a quarter and multiplied by 1.3.
            assertNear(new float[]{moved[0] - 1.3f * dy, moved[1] + 1.3f * dx}, turned.get(i));
        }

        menu(R.id.action_remove_figure);
        assertTrue(handles(RenderCalls.HANDLE_FIGURE).isEmpty());
        assertFalse(item(R.id.action_remove_figure).isVisible());
    }

    @Test
    public void framesAreAddedRemovedAndStepped() {
        openNew();
        addFigure();
        View back = animator.findViewById(R.id.button_beginning), next = animator.findViewById(R.id.button_next);
        assertEquals("1", frameText());
        // With one frame, back, next and remove frame are all off.
        assertFalse(back.isEnabled() || next.isEnabled() || item(R.id.action_remove_frame).isVisible());
        Segment segment = touchFarthestSegment();
        float[] first = end(segment);

        menu(R.id.action_add_frame);
        assertEquals("2", frameText());
        // The bar reads (frame - 1) / (frames - 1): frame 2 of 2 gives 1, frame 2 of 3 gives 0.5
        // and frame 1 of 3 gives 0.
        assertEquals(1f, progress(animator), 1e-3);
        assertTrue(back.isEnabled() && !next.isEnabled() && item(R.id.action_remove_frame).isVisible());
        // A new frame starts from the pose of the frame that was selected.
        assertNear(first, end(segment));
        turn(segment);
        float[] second = end(segment);

        // A double tap on the background adds a frame too.
        float[] background = {-RATIO + 0.05f, 0.95f};
        // Two down and up pairs are sent with no delay between them.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, background);
            touch(MotionEvent.ACTION_UP, background);
        }
        assertEquals("3", frameText());
        turn(segment);
        float[] third = end(segment);

        // A click steps back one frame and a long click jumps to the first; on next, a long click
        // jumps to the last.
        back.performClick();
        assertEquals("2", frameText());
        assertEquals(0.5f, progress(animator), 1e-3);
        assertNear(second, end(segment));
        back.performLongClick();
        assertEquals("1", frameText());
        assertEquals(0f, progress(animator), 1e-3);
        assertNear(first, end(segment));
        next.performClick();
        assertNear(second, end(segment));
        next.performLongClick();
        assertEquals("3", frameText());
        assertNear(third, end(segment));

        // Removing the last frame goes back to the one before; the last one left cannot go.
        menu(R.id.action_remove_frame);
        assertEquals("2", frameText());
        assertNear(second, end(segment));
        // From frame 2 of 2, back selects frame 1, and removing it leaves the second pose as the
        // only frame, numbered 1.
        back.performClick();
        menu(R.id.action_remove_frame);
        assertEquals("1", frameText());
        assertNear(second, end(segment));
        assertFalse(item(R.id.action_remove_frame).isVisible());
        assertEquals(1, animator.animation.getFrameCount());
    }

    @Test
    public void handlesBackgroundSpeedAndHelp() {
        openNew();
        addFigure();
        // The toggle's title flips between Show handles and Hide handles, and while handles are
        // hidden none are drawn.
        menu(R.id.action_toggle_overlay);
        assertEquals("Show handles", item(R.id.action_toggle_overlay).getTitle());
        assertTrue(handles(RenderCalls.HANDLE_SEGMENT).isEmpty() && handles(RenderCalls.HANDLE_FIGURE).isEmpty());
        menu(R.id.action_toggle_overlay);
        assertEquals("Hide handles", item(R.id.action_toggle_overlay).getTitle());
        assertFalse(handles(RenderCalls.HANDLE_SEGMENT).isEmpty());

        // Colour picker: the top (red) slice opens its shades; the shade right of the centre is picked.
        menu(R.id.action_set_background);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View picker = dialog.findViewById(R.id.color_picker);
        // The dialog must be laid out, or the tap positions computed from its size would mean
        // nothing.
        assertTrue(picker.getWidth() > 0);
        float cx = picker.getWidth() / 2f, cy = picker.getHeight() / 2f, r = Math.min(cx, cy);
        // A tap 0.8 radius above the centre hits the top slice; the 300 ms idle lets its shades
        // open before the second tap.
        TestSupport.tap(picker, cx, cy - r * 0.8f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.tap(picker, cx + r * 0.8f, cy);
        idle();
        assertFalse(dialog.isShowing());
        // Both the model and the canvas must take the picked colour.
        assertEquals(0xFFEF5350, animator.animation.getBackgroundColor());
        assertEquals(0xFFEF5350, canvas().getBackgroundColor());

        menu(R.id.action_animation_speed);
        AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar interval = (SeekBar) speed.findViewById(R.id.seek_frame_interval);
        SeekBar tweens = (SeekBar) speed.findViewById(R.id.seek_tween_count);
        Switch loop = (Switch) speed.findViewById(R.id.switch_loop);
        // The interval bar shows 500 minus the frame time and the tween bar the count minus one;
        // worked: progress 300 gives 500 - 300 = 200 ms, and progress 1 gives 2 tweens.
        assertEquals(500 - Animation.PLAYBACK_DEFAULT_FRAME_TIME, interval.getProgress());
        assertEquals(Animation.PLAYBACK_DEFAULT_TWEEN_COUNT - 1, tweens.getProgress());
        assertFalse(loop.isChecked());
        interval.setProgress(300);
        tweens.setProgress(1);
        loop.setChecked(true);
        // The new values apply through the positive button.
        speed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(200, animator.animation.getFrameInterval());
        assertEquals(2, animator.animation.getTweenCount());
        assertTrue(animator.animation.isLoopingEnabled());

        menu(R.id.action_help);
        assertEquals("Help", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Set from the playback-started callback, so it holds the play item's icon as it was while
     * playback ran.
     */
    int iconWhilePlaying;

    /** World rotation seen at each frame change while playing; the play icon once started. */
    private List<Float> watch(final Segment segment) {
        final List<Float> seen = new ArrayList<>();
        // The list is filled as playback changes frames on the main looper, so it is read only
        // after the looper has run.
        animator.animation.addEventsCallback(new Animation.Events() {
            public void onFrameAdded() {}
            public void onPlaybackStarted() {
                iconWhilePlaying = playIcon();
            }
            public void onPlaybackFinished() {}
            public void onSelectedFrameChanged(int frame) {
                seen.add(segment.getWorldRotation());
            }
        });
        return seen;
    }

    /** Signed turn from a to b in degrees, -180..180. */
    private static float turnBetween(float a, float b) {
        // Adding 540 keeps the value positive even when b - a is negative, since Java's % keeps
        // the sign; worked: a 0 and b 270 give 270, 810, 90, then -90.
        float d = ((b - a) % 360 + 540) % 360 - 180;
        return d;
    }

    private int playIcon() {
        // Reads which drawable resource the play item's icon was created from, through
        // Robolectric's shadow.
        return shadowOf(item(R.id.action_play).getIcon()).getCreatedFromResId();
    }

    @Test
    public void playStepsThroughTweensAndStops() throws Exception {
        openNew();
        addFigure();
        Segment segment = touchFarthestSegment();
        // With a single frame, play starts nothing: playback is not running afterwards.
        menu(R.id.action_play);
        assertFalse(animator.animation.isPlaying());
        float first = segment.getWorldRotation();
        menu(R.id.action_add_frame);
        turn(segment);
        float second = segment.getWorldRotation();
        // The quarter turn shows as 90 degrees between the two key poses.
        assertEquals(90f, turnBetween(second, first), 1e-2);

        // Played from the end it starts over, shows in-between poses and stops on the last frame.
        List<Float> seen = watch(segment);
        menu(R.id.action_play);
        // Polls real time in 10 ms steps, running the main looper each time, for at most 5
        // seconds.
        for (long end = System.currentTimeMillis() + 5000; animator.animation.isPlaying() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(animator.animation.isPlaying());
        // While playing, the item showed pause; once stopped it shows play again.
        assertEquals(R.drawable.ic_action_pause, iconWhilePlaying);
        assertEquals(R.drawable.ic_action_play, playIcon());
        assertEquals("2", frameText());
        assertEquals(0f, turnBetween(second, segment.getWorldRotation()), 1e-2);
        boolean tweened = false;
        // Some recorded rotation must lie strictly between 1 and 89 degrees from the last pose,
        // which is a tween and not a key pose; the list is printed on failure.
        for (float r : seen) tweened |= turnBetween(second, r) > 1 && turnBetween(second, r) < 89;
        assertTrue(seen.toString(), tweened);

        // Looping, it comes back to the first frame and goes on until stopped, which shows a key pose.
        animator.animation.setLoopingEnabled(true);
        menu(R.id.action_play);
        // Waiting first for frame 2 and then for frame 1 proves that playback wrapped around.
        for (String frame : new String[]{"2", "1"}) {
            for (long end = System.currentTimeMillis() + 5000; !frame.equals(frameText()) && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(frame, frameText());
        }
        assertTrue(animator.animation.isPlaying());
        // Lets playback run a little way into the loop before it is stopped.
        Thread.sleep(100);
        menu(R.id.action_play);
        idle();
        assertFalse(animator.animation.isPlaying());
        assertEquals(R.drawable.ic_action_play, playIcon());
        float shown = segment.getWorldRotation();
        String pose = frameText();
        // Whichever frame is shown when playback stops, the segment must sit at that frame's key
        // pose, not in between.
        assertEquals(0f, turnBetween("1".equals(pose) ? first : second, shown), 1e-2);
    }

    private View hint() {
        ViewGroup container = (ViewGroup) animator.findViewById(R.id.tutorial_container);
        // While visible, the tutorial container holds exactly one hint view.
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }

    private void assertHint(String start, String action) {
        // Messages are matched by prefix, and the button label names what the button does.
        assertTrue(TestSupport.text(hint(), R.id.text_message).startsWith(start));
        assertEquals(action, TestSupport.text(hint(), R.id.button_skip));
    }

    @Test
    public void tutorialFollowsTheStepsOnce() {
        openNew();
        assertHint("Add a figure", "Skip tutorial");
        addFigure();
        // Adding a figure advances to the posing hint, whose button reads Next.
        assertHint("Pose the figure", "Next");
        hint().findViewById(R.id.button_skip).performClick();
        assertHint("Double-tap on the background", "Skip tutorial");
        // Adding a frame through the menu also completes the double-tap step.
        menu(R.id.action_add_frame);
        assertHint("Tip: Long hold", "Next");
        hint().findViewById(R.id.button_skip).performClick();
        assertHint("This concludes", "Finish");
        hint().findViewById(R.id.button_skip).performClick();
        ViewGroup container = (ViewGroup) animator.findViewById(R.id.tutorial_container);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        // Once finished, the tutorial stays hidden in a later editor opened from the same Main.
        controller.pause().stop().destroy();
        openNew();
        assertEquals(View.GONE, animator.findViewById(R.id.tutorial_container).getVisibility());
    }

    @Test
    public void unreadableAnimationClosesTheEditorAndStaysAsStored() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The stored data is a single opening brace, so reading it fails.
        int id = DatabaseHelper.saveAnimation(main, "Broken", new byte[]{'{'});
        controller = Robolectric.buildActivity(Animator.class, new Intent(Animator.ACTION_EDIT)
                .setClass(main, Animator.class).putExtra(Animator.EXTRA_ANIMATION_ID, id)).setup();
        // The editor closes itself during setup and shows a toast.
        assertTrue(controller.get().isFinishing());
        assertEquals("The animation could not be opened", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // Destroying the editor must leave the stored bytes unchanged.
        assertEquals("{", new String(DatabaseHelper.loadAnimation(main, id)));
    }

    @Test
    public void leavingStoresTheAnimationAndReopeningRestoresIt() {
        openNew();
        // Skipping the tutorial at its first hint ends it for good too.
        hint().findViewById(R.id.button_skip).performClick();
        assertEquals(View.GONE, animator.findViewById(R.id.tutorial_container).getVisibility());
        addFigure();
        Segment segment = touchFarthestSegment();
        turn(segment);
        List<float[]> first = handles(RenderCalls.HANDLE_SEGMENT);
        menu(R.id.action_add_frame);
        turn(segment);
        List<float[]> second = handles(RenderCalls.HANDLE_SEGMENT);
        animator.animation.setBackgroundColor(0xFF3498DB);
        animator.animation.setFrameInterval(300);
        animator.animation.setTweenCount(6);
        animator.animation.setLoopingEnabled(true);
        // The id under which the new animation was stored, needed to reopen it in edit mode.
        int id = animator.animation_id;
        // Leaving the editor stores the animation, so exactly one is in the database.
        controller.pause().stop().destroy();
        assertEquals(1, DatabaseHelper.getAnimations(main).size());

        // Reopened in edit mode, the editor shows the last frame and its pose.
        open(new Intent(Animator.ACTION_EDIT).setClass(main, Animator.class).putExtra(Animator.EXTRA_ANIMATION_ID, id));
        assertEquals(View.GONE, animator.findViewById(R.id.tutorial_container).getVisibility());
        assertEquals(2, animator.animation.getFrameCount());
        assertEquals("2", frameText());
        assertEquals(1f, progress(animator), 1e-3);
        List<float[]> shown = handles(RenderCalls.HANDLE_SEGMENT);
        // Handles come back in the same draw order, so positions are compared index by index.
        for (int i = 0; i < second.size(); i++) assertNear(second.get(i), shown.get(i));
        animator.findViewById(R.id.button_beginning).performClick();
        shown = handles(RenderCalls.HANDLE_SEGMENT);
        for (int i = 0; i < first.size(); i++) assertNear(first.get(i), shown.get(i));
        assertEquals(0xFF3498DB, canvas().getBackgroundColor());
        assertEquals(300, animator.animation.getFrameInterval());
        assertEquals(6, animator.animation.getTweenCount());
        assertTrue(animator.animation.isLoopingEnabled());
        controller.pause().stop().destroy();

        // A new animation left at once is deleted again.
        openNew();
        // A new animation is stored as soon as the editor opens, making two.
        assertEquals(2, DatabaseHelper.getAnimations(main).size());
        animator.onBackPressed();
        assertTrue(animator.isFinishing());
        controller.pause().stop().destroy();
        // Backing out at once removes that entry again, and the earlier animation stays loadable.
        assertEquals(1, DatabaseHelper.getAnimations(main).size());
        assertNotEquals(null, DatabaseHelper.loadAnimation(main, id));
    }
}
