/*
 * Checks Animation's playback, tweening and frame editing on one line parented to one figure.
 * setUp gives the figure's transforms ids through execute, leaves edit mode and puts the figure in
 * frame 0. The tests then pose the shared line, change frames and read the pose back from that
 * same line, since changing frames rewrites it.
 */
package com.minodor.animatemefree.structure.animation;

import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.structure.figure.Figure;
import com.minodor.animatemefree.structure.segments.Line;
import com.minodor.animatemefree.structure.segments.Transform;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules playback and frame editing rest on, on a figure of one line. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    Animation animation = new Animation();
    Figure figure = new Figure();
    Line line = new Line();

    @Before
    public void setUp() {
        line.setParent(figure);
        figure.execute(new Transform.IExecutor() {
            public boolean execute(Transform t) {
                t.assignID();
                return false;
            }
        });
        figure.setEditMode(false);
        animation.frames.get(0).addFigure(figure);
    }

    /** Checks the line's rotation, whole turns aside. */
    private void assertRotation(float expected) {
        // Java's % keeps the dividend's sign, so adding 540 makes the value positive before the
        // second %, folding any difference into [-180, 180): 370 against 10 gives 360, 540, 180,
        // then 0.
        assertEquals(0, ((line.getRotation() - expected) % 360 + 540) % 360 - 180, 1e-3);
    }

    @Test
    public void playbackTweensRotationTheShortWayAndStopsAtTheEnd() {
        line.setRotation(350);
        animation.addFrame();
        line.setRotation(10);
        // interpolate hands back the very frame objects at 0 and 1, not blended copies.
        assertSame(animation.frames.get(0), animation.frames.get(0).interpolate(animation.frames.get(1), 0));
        assertSame(animation.frames.get(1), animation.frames.get(0).interpolate(animation.frames.get(1), 1));

        // The timer's ticks are run here one by one (its own posts wait on the paused main looper).
        animation.setTweenCount(4);
        animation.gotoStart();
        animation.play();
        // Four tweens split the 20-degree short way from 350 through 360 to 10 into steps of 5.
        // After that, playback holds at 10 for three more ticks, and the eighth tick stops it.
        float[] expected = {355, 0, 5, 10, 10, 10, 10};
        for (float e : expected) {
            animation.animation_timer_callback.onExecute();
            assertRotation(e);
            assertTrue(animation.isPlaying());
        }
        assertEquals(1, animation.getCurrentFrame());
        animation.animation_timer_callback.onExecute();
        assertFalse(animation.isPlaying());
        assertRotation(10);
        try {
            animation.play();
            fail();
        } catch (RuntimeException atTheEnd) {
            assertFalse(animation.isPlaying());
        }
        // The key poses were not overwritten by the tweens.
        animation.gotoStart();
        assertRotation(350);
    }

    @Test
    public void framePoseSurvivesSteppingAwayAndBack() {
        line.setRotation(30);
        animation.addFrame();
        assertRotation(30);
        line.setRotation(60);
        // Leaving a frame stores the line's current pose into it before the other frame's pose is
        // loaded: 60 goes into frame 1 here, and 45 goes into frame 0 below.
        animation.previousFrame();
        assertRotation(30);
        line.setRotation(45);
        animation.nextFrame();
        assertRotation(60);
        animation.previousFrame();
        assertRotation(45);
        // Drawing the onion skin of the frame before keeps a live edit of the current one.
        animation.nextFrame();
        line.setRotation(70);
        // This RenderCalls draws nothing; only the line's pose after the pass matters.
        animation.render(new RenderCalls() {
            public void drawLine(float x, float y, float rotation, float length, float width, int color) {}
            public void drawCircle(float x, float y, float size, float width, int color) {}
            public void drawCircleFilled(float x, float y, float size, int color) {}
            public void drawHandle(float x, float y, int type, boolean selected) {}
            public int getBackgroundColor() {
                return 0;
            }
        }, true);
        assertRotation(70);
        animation.previousFrame();
        // Stepping away and back still gives 70, so the onion-skin pass did not stop the live edit
        // from being saved.
        animation.nextFrame();
        assertRotation(70);
    }

    @Test
    public void idsOfLoadedSegmentsAreNotIssuedAgain_andLookupFindsOnlyThatId() throws Exception {
        Figure loaded = new Figure();
        // The figure is round-tripped through JSON text, with its "id" raised by 1000, before it
        // is deserialized into a new figure.
        loaded.deserialize(new JSONObject(figure.serialize().toString()).put("id", line.getID() + 1000));
        Line added = new Line();
        added.assignID();
        // A later assignID has to pass the raised id that was seen while loading.
        assertTrue(added.getID() > line.getID() + 1000);
        assertSame(line, figure.getChild(line.getID()));
        // added was never parented to figure, so a lookup by its id finds nothing there.
        assertNull(figure.getChild(added.getID()));
    }

    @Test
    public void deletingFramesMovesTheSelection() {
        line.setRotation(10);
        animation.addFrame();
        line.setRotation(20);
        animation.addFrame();
        line.setRotation(30);
        // Deleting the last frame selects frame 1, whose stored 20 replaces the unsaved 30.
        animation.deleteCurrentFrame();
        assertEquals(1, animation.getCurrentFrame());
        assertRotation(20);
        animation.gotoStart();
        // Deleting frame 0 shifts the old frame 1 down to index 0.
        animation.deleteCurrentFrame();
        assertEquals(0, animation.getCurrentFrame());
        assertRotation(20);
        assertEquals(1, animation.getFrameCount());
        try {
            // The only remaining frame cannot be deleted, and the failed call leaves the count at
            // 1.
            animation.deleteCurrentFrame();
            fail();
        } catch (UnsupportedOperationException expected) {
            assertEquals(1, animation.getFrameCount());
        }
    }
}
