/*
 * Tests Main's sign-in against the local test server: the sign-in bar, its "Why?" dialog, the
 * account chooser, and what happens when the server accepts a token, refuses it or cannot be
 * reached. signIn answers the chooser by delivering a result with the chosen account name to
 * Main's pending request, as the system would. On success, the user id and the authenticated flag
 * are stored in preferences and a new Main keeps the bar hidden. On refusal or a network error the
 * flag stays unset and the bar stays visible.
 */
package com.minodor.animatemefree;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.minodor.animatemefree.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;


import static com.minodor.animatemefree.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in (job 8): the account chooser, the token, the server's check. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithServer {

    /**
     * An e-mail shaped account name that the server accepts; not-an-address is used where a
     * refusal is wanted.
     */
    private static final String ACCOUNT = "ann@example.com";


    /** Taps the sign-in button and answers the account chooser with the account. */
    private static void signIn(Main main, String account) {
        main.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // receiveResult answers the request that started this intent, so it must be the chooser,
        // which Main starts with ACCOUNT_LOGIN_REQUEST_CODE.
        assertEquals(Main.ACCOUNT_LOGIN_REQUEST_CODE, chooser.requestCode);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    @Test
    public void signInThroughChooserAndServer() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View signInBar = main.findViewById(R.id.layout_sign_in);
        assertEquals(View.VISIBLE, signInBar.getVisibility());

        // "Why?" explains, and its "Connect" opens the account chooser as the sign-in button does
        ArrayList<View> why = new ArrayList<>();
        // Finds the "Why?" link by its text inside the bar.
        signInBar.findViewsWithText(why, "Why?", View.FIND_VIEWS_WITH_TEXT);
        why.get(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Why connect", shadowOf(dialog).getTitle());
        // Connect in the dialog starts the same chooser request that the sign-in button starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Main.ACCOUNT_LOGIN_REQUEST_CODE, chooser.requestCode);
        assertEquals("com.google", chooser.intent.getStringArrayExtra("allowableAccountTypes")[0]);

        signIn(main, ACCOUNT);
        // The first pass signs in and runs the flow once more, so the server sees the token twice
        await(() -> server.tokens().size() == 2 && prefs.getBoolean("authenticated", false));
        assertEquals("You are now logged in :)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, signInBar.getVisibility());
        // An accepted token stays cached, unlike a refused one, which is cleared.
        assertTrue(GoogleAuthUtil.isCached(server.tokens().get(0)));
        assertNotNull(server.userId(ACCOUNT));
        // The id the server gave the account is the one stored in preferences.
        assertEquals(server.userId(ACCOUNT), prefs.getString("authentication_user_id", null));

        // A new Main reads the saved sign-in and starts with the bar hidden.
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(View.GONE, next.findViewById(R.id.layout_sign_in).getVisibility());
    }

    @Test
    public void refusedTokenOrNoServerLeavesUserSignedOut() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Not an e-mail address: the server refuses the token, and the app clears it
        signIn(main, "not-an-address");
        // The wait ends once the refused token has been removed from the cache; no toast is shown
        // and no user id is kept.
        await(() -> server.tokens().size() == 1 && !GoogleAuthUtil.isCached(server.tokens().get(0)));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_sign_in).getVisibility());
        assertFalse(prefs.getBoolean("authenticated", false));
        assertFalse(prefs.contains("authentication_user_id"));

        // The server unreachable: a network error is shown
        server.stop();
        // With the server stopped, sign-in shows a "Network error" dialog and the bar stays
        // visible.
        signIn(main, ACCOUNT);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_sign_in).getVisibility());
        assertFalse(prefs.getBoolean("authenticated", false));
    }
}
