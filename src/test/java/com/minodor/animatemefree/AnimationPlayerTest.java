/*
 * Checks that Main's "Open share" menu item starts AnimationPlayer, and that the player loads and
 * plays the animation behind a share link from the local test server. The success test uploads a
 * stored two-frame animation to get a real link, puts it on the clipboard, and then checks the
 * title, a drawn frame and the play and rewind buttons. The failure test covers a link passed as
 * intent data, an empty clipboard and a link the server does not know. The player sets its
 * animation field some time after opening, so every check that needs it first polls with
 * TestSupport.await.
 */
package com.minodor.animatemefree;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.minodor.animatemefree.activities.Main;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;
import com.minodor.animatemefree.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;



import static com.minodor.animatemefree.TestSupport.progress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a share (job 13): Main's "Open share" plays the animation behind the link on the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class AnimationPlayerTest extends WithServer {


    /** Main's menu "Open share", with the text on the clipboard. */
    private AnimationPlayer open(String clip) {
        // A null clip leaves the clipboard untouched, which lets a test open the player with no
        // link on it.
        if (clip != null) {
            ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Animation share link", clip));
        }
        // Main is taken through create, start and resume before its menu item is clicked. The
        // click only starts AnimationPlayer, and startNext returns that started activity.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_open_share);
        return TestSupport.startNext(main, AnimationPlayer.class);
    }

    /** Lines drawn for one frame of the player's canvas. */
    private static int lines(AnimationPlayer player) {
        // A one-element array lets the anonymous RenderCalls raise a count that this method reads
        // after render returns, because captured locals must be effectively final.
        final int[] lines = new int[1];
        // Only drawLine is counted and circles are ignored. drawHandle throws, so any handle drawn
        // by the player fails the test.
        player.render(new RenderCalls() {
            public void drawLine(float x, float y, float rotation, float length, float width, int color) {
                lines[0]++;
            }
            public void drawCircle(float x, float y, float size, float width, int color) {}
            public void drawCircleFilled(float x, float y, float size, int color) {}
            public void drawHandle(float x, float y, int type, boolean selected) {
                throw new AssertionError("The player draws no handles");
            }
            public int getBackgroundColor() {
                return 0;
            }
        }, true);
        return lines[0];
    }

    @Test
    public void playsTheSharedAnimation() throws Exception {
        ShareTest.signIn(app);
        int id = ShareTest.store(app, "Walk");
        // The upload carries the user id that signIn left in preferences, the name, and the stored
        // animation bytes encoded in Base64.
        JSONObject upload = new JSONObject().put("user_id", PreferenceManager.getDefaultSharedPreferences(app).getString("authentication_user_id", ""))
                .put("name", "Walk").put("data", Base64.encode(DatabaseHelper.loadAnimation(app, id)));
        // uploadAnimationBlocking returns the server's JSON reply as text, and share_link is read
        // from it; this is the link the clipboard will carry.
        String link = new JSONObject(Server.uploadAnimationBlocking(app, upload.toString())).getString("share_link");

        final AnimationPlayer player = open(link);
        TestSupport.await(() -> player.animation != null);
        assertEquals("Walk", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle());
        // Gives the canvas a 480 by 800 surface before any lines are counted.
        TestSupport.drawCanvas((MyGLSurfaceView) player.findViewById(R.id.canvas), 480, 800);
        assertTrue(lines(player) > 0);
        // store builds a two-frame animation, so the frames are numbered 0 and 1.
        assertEquals(2, player.animation.getFrameCount());

        // Play runs to the last frame and stops; back to start rewinds
        player.findViewById(R.id.button_play).performClick();
        // Playing starts at once on the click; the await below gives it time to reach the end.
        assertTrue(player.animation.isPlaying());
        TestSupport.await(() -> !player.animation.isPlaying());
        // With two frames, the end is frame 1 and progress 1.0. button_beginning brings both back
        // to 0 and must not close the player.
        assertEquals(1, player.animation.getCurrentFrame());
        assertEquals(1f, progress(player), 1e-3);
        player.findViewById(R.id.button_beginning).performClick();
        assertEquals(0, player.animation.getCurrentFrame());
        assertEquals(0f, progress(player), 1e-3);
        assertFalse(player.isFinishing());
    }

    @Test
    public void noLinkOrAnUnknownOneCloses() throws Exception {
        // A link given as the intent's data is used first
        Intent view = new Intent(app, AnimationPlayer.class).setData(Uri.parse(server.url() + "share/other"));
        // The intent's data points at share/other, which the server does not know, so the player
        // finishes on its own and shows the load error toast.
        final AnimationPlayer given = Robolectric.buildActivity(AnimationPlayer.class, view).setup().get();
        TestSupport.await(given::isFinishing);
        assertEquals("Could not load the shared animation :(", ShadowToast.getTextOfLatestToast());

        // With nothing on the clipboard, the player asks for a link and is already finishing, with
        // no wait needed.
        AnimationPlayer player = open(null);
        assertEquals("Copy a share link first", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        final AnimationPlayer unknown = open(server.url() + "share/unknown");
        TestSupport.await(unknown::isFinishing);
        assertEquals("Could not load the shared animation :(", ShadowToast.getTextOfLatestToast());
        // A failed load leaves animation null.
        assertNull(unknown.animation);
    }
}
