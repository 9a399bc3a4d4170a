/*
 * Loads a shared animation off the main thread and plays it on a GL canvas. onCreate wires the
 * views, takes the link from the intent data or else the first clipboard item, and starts a
 * background task. That task fetches the link with Server.get, reads the JSON reply, decodes the
 * Base64 data and deserializes it. Back on the main thread, the result either closes the screen
 * with a message or goes to onAnimationLoaded, which hands it to the playback controller and
 * progress view. From then on, every frame change redraws the canvas through render.
 */
package com.minodor.animatemefree;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.widget.Toast;

import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;
import com.minodor.animatemefree.structure.animation.Animation;
import com.minodor.animatemefree.views.AnimationProgress;
import com.minodor.animatemefree.views.PlaybackController;

import org.json.JSONObject;


/**
 * Plays a shared animation. The share link comes from the intent's data, else from the clipboard,
 * where the "Link" share puts it; the animation is downloaded from that link.
 */
public class AnimationPlayer extends AppCompatActivity implements MyGLSurfaceView.RenderCallback {

    MyGLSurfaceView glView;
    PlaybackController playbackController;
    AnimationProgress animationProgress;
    /**
     * Null until the download succeeds, which is why render and onPause check it first.
     */
    Animation animation;
    /**
     * Written by the background task before it returns, then read in onAnimationLoaded for the
     * toolbar title.
     */
    String animation_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_animation_player);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        playbackController = (PlaybackController) findViewById(R.id.playback_controller);
        animationProgress = (AnimationProgress) findViewById(R.id.animation_progress);
        glView = (MyGLSurfaceView) findViewById(R.id.canvas);
        // The canvas calls back into render on this activity whenever it draws a frame.
        glView.setRenderCallback(this);

        // Null when the activity was started without data, for example from the launcher.
        String link = getIntent().getDataString();
        if (link == null) {
            ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // coerceToText also turns a URI or intent item into text; any items after the
                // first are ignored.
                link = clip.getItemAt(0).coerceToText(this).toString();
            }
        }
        // Empty clipboard text counts as no link, so the screen closes before any download starts.
        if (link == null || link.isEmpty()) {
            close("Copy a share link first");
            return;
        }

        // Server.get blocks, so the fetch and decoding run in doInBackground, and onPostExecute
        // runs back on the main thread.
        new AsyncTask<String, Void, Animation>() {
            @Override
            protected Animation doInBackground(String... params) {
                try {
                    // The server answers {"name":..., "data":<Base64 of the stored animation>};
                    // an unknown link answers nothing, which fails here like a bad reply.
                    String reply = Server.get(params[0]);
                    // An error status from the server arrives as null and ends in the failure
                    // message.
                    if (reply == null) {
                        return null;
                    }
                    JSONObject json = new JSONObject(reply);
                    animation_name = json.getString("name");
                    byte[] data = Base64.decode(json.getString("data"), Base64.DEFAULT);
                    Animation shared = new Animation();
                    // The decoded bytes are the serialized animation as UTF-8 text.
                    shared.deserialize(new String(data, "UTF-8"));
                    return shared;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Animation shared) {
                if (shared == null) {
                    close("Could not load the shared animation :(");
                } else {
                    onAnimationLoaded(shared);
                }
            }
        }.execute(link);
    }

    /**
     * Used both when there is no link and when loading fails; it shows the message and ends the
     * activity.
     */
    private void close(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onAnimationLoaded(Animation shared) {
        // The field is set first so that render, called from the canvas, can draw the animation.
        animation = shared;
        getSupportActionBar().setTitle(animation_name);
        playbackController.setAnimation(animation);
        animationProgress.setAnimation(animation);
        // Only frame changes matter here; each one asks the canvas to redraw.
        animation.addEventsCallback(new Animation.Events() {
            @Override
            public void onSelectedFrameChanged(int newFrame) {
                glView.requestRender();
            }

            @Override
            public void onPlaybackStarted() {
            }

            @Override
            public void onPlaybackFinished() {
            }

            @Override
            public void onFrameAdded() {
            }
        });
        glView.setBackgroundColor(animation.getBackgroundColor());
        // Draws the first frame once the animation is ready.
        glView.requestRender();
    }

    @Override
    public void render(RenderCalls renderer, boolean drawOverlay) {
        // Nothing to draw until the download is done; the handles are never drawn here.
        if (animation != null) {
            animation.render(renderer, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        glView.onPause();
        // Playback stops while the screen is hidden; if the download is still running there is
        // nothing to stop.
        if (animation != null && animation.isPlaying()) {
            animation.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GL surface restarts, but playback is not resumed.
        glView.onResume();
    }
}
