/*
 * Tests the share flows against the local test server: sharing the first card on the Animations
 * tab by link, video or GIF, exporting from the editor, and WorkerService's video download. The
 * helpers set up state in order: store saves an animation in the database, signIn gets a token and
 * has the server authenticate it, startMain opens Main once per test, and share then works through
 * the first card's popup menus. Video sharing goes through ShareAnimation, which picks a size and
 * starts WorkerService with a render request. render runs that request on the test's own thread
 * and returns the toast it leaves. AnimationPlayerTest reuses signIn and store.
 */
package com.minodor.animatemefree;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.minodor.animatemefree.activities.Animator;
import com.minodor.animatemefree.activities.Main;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.fragments.Animations;
import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;
import com.minodor.animatemefree.structure.animation.Animation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing from the Animations tab and the editor (jobs 10, 11, 12) and the video download (job 16). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends WithServer {

    /**
     * Set by startMain and reused by share, so every share in one test acts on the same Main.
     */
    Main main;

    /** Signs in as Main does: a token from the sign-in stand-in, checked by the server. */
    static void signIn(Context context) throws Exception {
        // The token is asked for with the profile and email scopes, and the server accepts it for
        // an e-mail shaped account name.
        String token = GoogleAuthUtil.getToken(context, "ann@example.com", "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");
        // authenticateUser blocks until the server answers and returns whether it accepted. The
        // upload tests read the user id it leaves in preferences.
        assertTrue(Server.authenticateUser(context, token));
        // Main's own flow sets this flag after the server accepts. Here it is set directly because
        // that flow is not run.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("authenticated", true).commit();
    }

    /** Stores a two-frame animation with one figure, as the editor stores it. */
    static int store(Context context, String name) throws Exception {
        Animation animation = new Animation();
        // Uses the first figure in the database; addFrame then gives the animation its second
        // frame.
        animation.addFigure(context, DatabaseHelper.getFigures(context).get(0).id);
        animation.addFrame();
        // Saves the serialized JSON as UTF-8 bytes and returns the new row id, which later serves
        // as animation_id.
        return DatabaseHelper.saveAnimation(context, name, animation.serialize().toString().getBytes("UTF-8"));
    }

    /** Main, without the billing service it binds on start. */
    private void startMain() {
        // Main binds the billing service while it is set up. Idling the looper runs its queued
        // tasks, and clearing the started services makes the next getNextStartedService return
        // WorkerService's intent rather than the bind.
        main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    /** Card menu of the first animation, "Share", then the option (when the share dialog shows). */
    private void share(String option) {
        // Starts Main on first use only, after store has put an animation in the database for card
        // 0.
        if (main == null) startMain();
        RecyclerView cards = null;
        // Takes the recycler view of the Animations page; position 0 is the first stored
        // animation.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Animations) cards = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        }
        // The card's button_edit opens the popup that holds Share.
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_edit).performClick();
        TestSupport.clickPopupItem("Share");
        // A null option stops after Share, for when the "Why connect" dialog shows instead of the
        // option menu.
        if (option != null) TestSupport.clickPopupItem(option);
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Shares by link: the progress dialog shows until the dialog at the end (the link's or the error's). */
    private AlertDialog shareLink() throws Exception {
        share("Link");
        // The wait ends once the progress dialog is no longer the latest dialog, meaning the link
        // or error dialog has shown.
        TestSupport.await(() -> !(latest() instanceof ProgressDialog));
        Dialog progress = null;
        // Shown dialogs include those from earlier shares, so the last ProgressDialog is kept and
        // must already be hidden.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) progress = dialog;
        }
        assertFalse(progress.isShowing());
        return (AlertDialog) latest();
    }

    @Test
    public void shareAsLinkUploadsAndOffersTheLink() throws Exception {
        store(app, "Walk");
        share(null);
        // When the user is not signed in, Share shows the "Why connect" dialog instead of the
        // options.
        assertEquals("Why connect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        signIn(app);
        AlertDialog done = shareLink();
        // A successful upload copies the link to the clipboard; it starts with the server's share/
        // path.
        String link = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith(server.url() + "share/"));
        // The dialog's message ends with a line break and then the link.
        assertTrue(text(done, android.R.id.message).endsWith("\n" + link));
        // The positive button sends the link as ACTION_SEND text inside a chooser.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAsLinkFailuresShowTheError() throws Exception {
        store(app, "Walk");
        signIn(app);
        String user = prefs.getString("authentication_user_id", "");
        // Without a user id the upload fails while the user is still signed in. The id is then
        // restored and the server stopped, so the second failure comes from the network.
        prefs.edit().remove("authentication_user_id").commit();
        assertEquals("The animation could not be uploaded.", text(shareLink(), android.R.id.message));
        prefs.edit().putString("authentication_user_id", user).commit();
        server.stop();
        assertEquals("The animation could not be uploaded.", text(shareLink(), android.R.id.message));
        // Neither failure copies anything to the clipboard.
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    /** Picks a size in the ShareAnimation started last, answers the service intent it sends. */
    private Intent chooseSize(String size) {
        // Picking a size finishes ShareAnimation and starts WorkerService with a render request.
        ShareAnimation choose = TestSupport.startNext(main, ShareAnimation.class);
        TestSupport.clickPopupItem(size);
        assertTrue(choose.isFinishing());
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(WorkerService.ACTION_REQUEST_RENDER, work.getAction());
        return work;
    }

    private static String render(Intent work) {
        // onHandleIntent is called directly, so the upload runs to the end here. Idling the main
        // looper lets a toast posted there show before it is read.
        Robolectric.buildService(WorkerService.class, work).create().get().onHandleIntent(work);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void shareAsVideoSendsTheRenderRequest() throws Exception {
        int id = store(app, "Walk");
        signIn(app);
        // With aspect ratio 0.5, 720p gives height 720 and width 720 × 0.5 = 360.
        prefs.edit().putFloat("aspect_ratio", 0.5f).commit();
        share("Video");
        Intent work = chooseSize("720p");
        assertEquals(id, work.getIntExtra("animation_id", -1));
        assertEquals("Walk", work.getStringExtra("animation_name"));
        assertEquals(720, work.getIntExtra("height", 0));
        assertEquals(360, work.getIntExtra("width", 0));
        assertEquals("Animation uploaded for rendering :)", render(work));
        // The server records each render request's JSON; the user id must match the one the
        // sign-in stored.
        JSONObject request = server.renderRequests().get(0);
        assertEquals("Walk", request.getString("name"));
        assertEquals(360, request.getInt("width"));
        assertEquals(prefs.getString("authentication_user_id", null), request.getString("user_id"));

        server.stop();
        // The same request, sent again with the server stopped, ends in the error toast.
        assertEquals("Something went wrong uploading your animation :(", render(work));

        // Cancel: nothing is sent
        share("Video");
        ShareAnimation cancelled = TestSupport.startNext(main, ShareAnimation.class);
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void exportFromTheEditorNeedsSignIn() throws Exception {
        startMain();
        // The floating action button opens the editor, Animator, on a new animation.
        main.findViewById(R.id.floating_action_button).performClick();
        Animator animator = TestSupport.startNext(main, Animator.class);
        // The 600 by 800 canvas sets the ratio used for export: 480 × 600 / 800 = 360 wide.
        TestSupport.drawCanvas((MyGLSurfaceView) animator.findViewById(R.id.canvas), 600, 800);
        // Without sign-in, export only shows a toast and starts nothing.
        shadowOf(animator).clickMenuItem(R.id.action_export);
        assertEquals("Sign in with Google first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(animator).getNextStartedActivity());

        signIn(app);
        shadowOf(animator).clickMenuItem(R.id.action_export);
        // peek leaves the intent queued for startNext below. Export has saved the new animation
        // first, as the only row, at version 1.
        Intent open = shadowOf(animator).peekNextStartedActivity();
        assertEquals("Untitled animation", open.getStringExtra("animation_name"));
        int id = open.getIntExtra("animation_id", -1);
        assertEquals(DatabaseHelper.getAnimations(app).get(0).id, id);
        assertEquals(1, DatabaseHelper.getAnimationVersion(app, id));
        ShareAnimation choose = TestSupport.startNext(animator, ShareAnimation.class);
        TestSupport.clickPopupItem("480p");
        assertTrue(choose.isFinishing());
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(id, work.getIntExtra("animation_id", -1));
        // The width keeps the canvas' aspect ratio, 600:800
        assertEquals(360, work.getIntExtra("width", 0));
        assertEquals(480, work.getIntExtra("height", 0));
    }

    @Test
    public void shareAsGifIsComingSoon() throws Exception {
        store(app, "Walk");
        signIn(app);
        share("GIF");
        // GIF sharing only shows a dialog titled "Coming soon!".
        assertEquals("Coming soon!", text(latest(), R.id.alertTitle));
    }

    @Test
    public void downloadQueuesTheVideoInDownloads() {
        // The download intent carries the URL, title and description that the queued request must
        // repeat.
        Intent work = new Intent(app, WorkerService.class).setAction(WorkerService.ACTION_BEGIN_ANIMATION_DOWNLOAD)
                .putExtra("download_url", server.url() + "video/1").putExtra("title", "Walk").putExtra("description", "Rendered");
        Robolectric.buildService(WorkerService.class, work).create().get().onHandleIntent(work);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(server.url() + "video/1"), request.getUri());
        assertEquals("Walk", request.getTitle());
        assertEquals("Rendered", request.getDescription());
        assertEquals("video/mp4", request.getMimeType());
        // The file goes to a Download folder and is named after the title, with .mp4 added.
        assertTrue(request.getDestination().toString(), request.getDestination().getPath().endsWith("/Download/Walk.mp4"));
    }
}
