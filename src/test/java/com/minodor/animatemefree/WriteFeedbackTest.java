/*
 * Checks the feedback screen end to end. It is reached from Main through Settings, and send is
 * enabled only for non-blank text. The draft and reply switch must survive a destroyed and rebuilt
 * activity. After sending, the test checks the JSON the server records and that the draft is
 * cleared. leaveAndSend joins the two halves: it clicks send, tears the activity down and runs
 * WorkerService on the intent that was started. A second case covers the signed-out layout, the
 * policy link and a send that fails.
 */
package com.minodor.animatemefree;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.minodor.animatemefree.activities.Main;
import com.minodor.animatemefree.activities.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback (job 15): WriteFeedback keeps the draft, WorkerService sends it to the server. */
@RunWith(RobolectricTestRunner.class)
public class WriteFeedbackTest extends WithServer {


    /** Leaves the visit, then does the service's work for the intent the send button started. */
    private void leaveAndSend(ActivityController<WriteFeedback> visit) {
        // Clearing first makes getNextStartedService return the intent started by this click, not
        // one queued earlier in the test.
        shadowOf(app).clearStartedServices();
        visit.get().findViewById(R.id.button_send).performClick();
        assertTrue(visit.get().isFinishing());
        // The activity is fully destroyed before the service runs, so the service works only from
        // what was stored on the way out.
        visit.pause().stop().destroy();
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(WorkerService.ACTION_SEND_FEEDBACK, work.getAction());
        // Production runs this on the service's worker thread
        Robolectric.buildService(WorkerService.class, work).create().get().onHandleIntent(work);
    }

    @Test
    public void draftIsKeptThenSentWithTheAccountAndCleared() throws Exception {
        // These three preferences make the screen treat the user as signed in; the username and id
        // set here are the values later expected in the sent JSON.
        prefs.edit().putBoolean("authenticated", true).putString("authentication_username", "ann@example.com")
                .putString("authentication_user_id", "user-1").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Settings settings = TestSupport.startNext(main, Settings.class);
        // Settings shows Send feedback as an entry of a popup list, so it is tapped through the
        // window's list rather than through a view id.
        TestSupport.clickPopupItem("Send feedback");
        Intent open = shadowOf(settings).getNextStartedActivity();
        ActivityController<WriteFeedback> visit = Robolectric.buildActivity(WriteFeedback.class, open).setup();
        // Its up arrow leads back to Settings
        assertEquals(Settings.class.getName(), visit.get().getSupportParentActivityIntent().getComponent().getClassName());

        View send = visit.get().findViewById(R.id.button_send);
        EditText text = (EditText) visit.get().findViewById(R.id.edit_feedback);
        // Send stays disabled with no text and with only spaces and a newline; any visible
        // character enables it.
        assertFalse(send.isEnabled());
        text.setText(" \n ");
        assertFalse(send.isEnabled());
        text.setText("Love the tweens");
        assertTrue(send.isEnabled());
        assertEquals("Replies sent to ann@example.com", TestSupport.text(visit.get().getWindow().getDecorView(), R.id.text_reply_destination));
        ((Switch) visit.get().findViewById(R.id.switch_reply)).setChecked(true);
        // Tearing the activity down and rebuilding it from the same intent checks that the text
        // and the switch outlive the activity.
        visit.pause().stop().destroy();

        visit = Robolectric.buildActivity(WriteFeedback.class, open).setup();
        assertEquals("Love the tweens", ((EditText) visit.get().findViewById(R.id.edit_feedback)).getText().toString());
        assertTrue(((Switch) visit.get().findViewById(R.id.switch_reply)).isChecked());
        leaveAndSend(visit);

        // Exactly one request reached the server, carrying the text, the reply flag and the
        // signed-in account.
        assertEquals(1, server.feedback().size());
        JSONObject sent = server.feedback().get(0);
        assertEquals("Love the tweens", sent.getString("feedback"));
        assertTrue(sent.getBoolean("reply_requested"));
        assertEquals("ann@example.com", sent.getString("username"));
        assertEquals("user-1", sent.getString("user_id"));

        // After a successful send the stored draft is gone: the text is empty, the switch is off
        // and send is disabled again.
        visit = Robolectric.buildActivity(WriteFeedback.class, open).setup();
        assertEquals("", ((EditText) visit.get().findViewById(R.id.edit_feedback)).getText().toString());
        assertFalse(((Switch) visit.get().findViewById(R.id.switch_reply)).isChecked());
        assertFalse(visit.get().findViewById(R.id.button_send).isEnabled());
    }

    @Test
    public void signedOutHasNoReplyRowAndAFailedSendKeepsTheDraft() throws Exception {
        // No authentication preferences are set here, so the reply row must be hidden.
        ActivityController<WriteFeedback> visit = Robolectric.buildActivity(WriteFeedback.class).setup();
        assertEquals(View.GONE, visit.get().findViewById(R.id.layout_receive_reply).getVisibility());

        ArrayList<View> policy = new ArrayList<>();
        // The link is found by its shown text, and clicking it must start a VIEW intent for the
        // policy page.
        visit.get().getWindow().getDecorView().findViewsWithText(policy, "Privacy policy", View.FIND_VIEWS_WITH_TEXT);
        policy.get(0).performClick();
        Intent link = shadowOf(visit.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://app-site.example/app/policy"), link.getData());

        ((EditText) visit.get().findViewById(R.id.edit_feedback)).setText("Crashes on start");
        // With the server stopped the send fails, and that must leave the draft stored, so the
        // next visit shows it with send enabled.
        server.stop();
        leaveAndSend(visit);

        visit = Robolectric.buildActivity(WriteFeedback.class).setup();
        assertEquals("Crashes on start", ((EditText) visit.get().findViewById(R.id.edit_feedback)).getText().toString());
        assertTrue(visit.get().findViewById(R.id.button_send).isEnabled());
    }
}
