/*
 * Screen where the user writes feedback and chooses whether to ask for a reply. It then hands the
 * text to WorkerService with ACTION_SEND_FEEDBACK and closes itself. The draft text and the switch
 * state live in default SharedPreferences: onStop writes them, onStart reads them back, and
 * WorkerService removes them only after a successful send. The reply option is shown only to
 * authenticated users, and the send button is enabled only while the text has non-whitespace
 * content.
 */
package com.minodor.animatemefree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

public class WriteFeedback extends AppCompatActivity {

    Switch switch_reply;
    EditText text_feedback;
    Button button_send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_feedback);
        // Set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get references to views
        switch_reply = (Switch) findViewById(R.id.switch_reply);
        text_feedback = (EditText) findViewById(R.id.edit_feedback);
        button_send = (Button) findViewById(R.id.button_send);

        // Reply destination email
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The reply row is hidden when the user is not authenticated. The fallback text in
        // getString appears only when authenticated is true but no username is stored.
        if (prefs.getBoolean("authenticated", false)) {
            TextView text_reply_destination = (TextView) findViewById(R.id.text_reply_destination);
            text_reply_destination.setText("Replies sent to " + prefs.getString("authentication_username", " [You are not logged in]"));
        } else {
            findViewById(R.id.layout_receive_reply).setVisibility(View.GONE);
        }

        // Disable send button if the edittext is empty
        text_feedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only text counts as empty, so "   " trims to "" and disables the
                // button. This also runs on the setText call in onStart, so a restored draft
                // re-enables the button.
                button_send.setEnabled(!editable.toString().trim().contentEquals(""));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        switch_reply.setChecked(prefs.getBoolean("writefeedback_request_reply", false));
        // Restores the draft saved by onStop. With nothing stored, the switch starts off and the
        // text starts empty.
        text_feedback.setText(prefs.getString("writefeedback_current_feedback", ""));    // Get feedback contents
    }

    @Override
    public void onStop() {
        // Saves the draft every time the screen stops, including after finish() in button_send.
        // WorkerService removes these same two keys once a send succeeds.
        super.onStop();
        // Save preferences
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("writefeedback_current_feedback", text_feedback.getText().toString())
                .putBoolean("writefeedback_request_reply", switch_reply.isChecked())
                .apply();
    }

    /**
     * Click handler (public, with one View parameter). The send runs in WorkerService, so this
     * screen closes at once without waiting for the result.
     */
    public void button_send(View view) {
        Intent action = new Intent(this, WorkerService.class);
        action.setAction(WorkerService.ACTION_SEND_FEEDBACK);
        action.putExtra("reply_requested", switch_reply.isChecked());
        action.putExtra("feedback", text_feedback.getText().toString());
        startService(action);
        finish();
    }

    /**
     * Opens the privacy policy page in whichever app handles ACTION_VIEW for that web address.
     */
    public void button_privacy_policy(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/app/policy")));
    }
}
