/*
 * Runs three kinds of background jobs, chosen by the intent action: it queues an MP4 download with
 * the system DownloadManager, sends feedback text to the server, and uploads a stored animation
 * for server-side rendering. Only a successful feedback send clears the draft preferences that
 * WriteFeedback saves, so a failed send leaves the draft in place. The outcome of a render upload
 * is reported to the user with a toast posted back to the main thread.
 */
package com.minodor.animatemefree;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerService extends IntentService {

	// Defined actions
	public static final String ACTION_BEGIN_ANIMATION_DOWNLOAD = "action.download.animation";
	public static final String ACTION_SEND_FEEDBACK = "action.send_feedback";
	public static final String ACTION_REQUEST_RENDER = "action.export.uploadForRender";


    public WorkerService() {
		super("WorkerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents one at a time on a worker thread, so the blocking server
		// calls below do not stall the UI. A null intent is skipped, and an action matching none
		// of the three constants is ignored.
		if (intent != null) {
			String action = intent.getAction();
            // A missing action throws, whereas an unknown action is ignored.
            if (action == null) {
                throw new IllegalArgumentException("You must send a valid action in all intents sent to this IntentService");
            }
			// Performs the selected action
			if (action.contentEquals(ACTION_SEND_FEEDBACK)) {
                handle_send_feedback(intent);
            } else if (action.contentEquals(ACTION_BEGIN_ANIMATION_DOWNLOAD)) {
                handle_download_animation(intent);
            } else if (action.contentEquals(ACTION_REQUEST_RENDER)) {
                handle_render_request(intent);
            }
		}
	}

    private void handle_download_animation(Intent intent) {
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The extras download_url, description and title come from the sender. The title names
        // both the notification and the saved file: for example, title "Walk" is saved as
        // Downloads/Walk.mp4.
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(intent.getStringExtra("download_url")));
        req.allowScanningByMediaScanner();
        req.setAllowedOverRoaming(false);
        req.setDescription(intent.getStringExtra("description"));
        req.setVisibleInDownloadsUi(true);
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, intent.getStringExtra("title") + ".mp4");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setTitle(intent.getStringExtra("title"));
        req.setMimeType("video/mp4");
        dm.enqueue(req);
    }

    private void handle_send_feedback(Intent intent) {
		boolean reply_requested = intent.getBooleanExtra("reply_requested", false);
		String feedback = intent.getStringExtra("feedback");
        // This call blocks until the server answers. Only a true result removes the saved draft,
        // so after a failure WriteFeedback restores the text and the switch state on its next
        // start.
        boolean sent_ok = Server.sendFeedbackBlocking(this, feedback, reply_requested);
        // Remove preferences
        if (sent_ok) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .remove("writefeedback_current_feedback")
                    .remove("writefeedback_request_reply")
                    .apply();
        }
	}

    private void handle_render_request(Intent intent) {
        // The id is -1 when the extra is missing, and width and height default to 0.
        int animation_id = intent.getIntExtra("animation_id", -1);
        String animation_name = intent.getStringExtra("animation_name");
        int width = intent.getIntExtra("width", 0);
        int height = intent.getIntExtra("height", 0);
        // An empty user id is sent when no sign-in id is stored.
        String user_id = PreferenceManager.getDefaultSharedPreferences(this).getString("authentication_user_id", "");
        byte[] animation_data = DatabaseHelper.loadAnimation(this, animation_id);
        // The stored animation bytes are encoded as text so they can be sent in the render
        // request.
        String animation_base64 = Base64.encode(animation_data);
        String text_reply = Server.renderAnimation(this, user_id, animation_base64, animation_name, width, height);
        JSONObject reply;
        boolean success;
        // Success needs both valid JSON and a true success field. A parse error, or a missing or
        // non-boolean field (getBoolean throws JSONException), counts as failure.
        try {
            reply = new JSONObject(text_reply);
            success = reply.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        }
        // The result is copied into a final local so the anonymous Runnable can read it. The
        // Runnable is posted to the main looper so the toast is shown from the UI thread.
        final boolean success_toast = success;
        // Send a toast
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success_toast) {
                    Toast.makeText(WorkerService.this, "Animation uploaded for rendering :)", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(WorkerService.this, "Something went wrong uploading your animation :(", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
