package com.minodor.animatemefree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks the video size for an animation and sends the render request to WorkerService; it shows
 * only the dialog and finishes once the dialog is gone, whether a size was chosen or not.
 */
public class ShareAnimation extends AppCompatActivity {

    /**
     * Offered in this order in the dialog; the tapped index picks the height.
     */
    static final int[] VIDEO_HEIGHTS = {360, 480, 720, 1080};

    public static Intent buildIntent(Context context, int animation_id, String animation_name) {
        Intent intent = new Intent(context, ShareAnimation.class);
        intent.putExtra("animation_id", animation_id);
        intent.putExtra("animation_name", animation_name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] sizes = new String[VIDEO_HEIGHTS.length];
        for (int i = 0; i < sizes.length; i++) {
            // Labels such as "720p".
            sizes[i] = VIDEO_HEIGHTS[i] + "p";
        }
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Video size");
        ad.setItems(sizes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The width keeps the canvas' aspect ratio, stored by the canvas when its surface
                // changes; 16:9 until the editor has been shown once.
                float aspect_ratio = PreferenceManager.getDefaultSharedPreferences(ShareAnimation.this).getFloat("aspect_ratio", 16f / 9f);
                Intent action = new Intent(ShareAnimation.this, WorkerService.class);
                action.setAction(WorkerService.ACTION_REQUEST_RENDER);
                // -1 when the starting intent carried no id.
                action.putExtra("animation_id", getIntent().getIntExtra("animation_id", -1));
                action.putExtra("animation_name", getIntent().getStringExtra("animation_name"));
                // For example, a height of 720 at 16:9 gives a width of 1280.
                action.putExtra("width", Math.round(VIDEO_HEIGHTS[i] * aspect_ratio));
                action.putExtra("height", VIDEO_HEIGHTS[i]);
                startService(action);
            }
        });
        // Cancel needs no listener of its own; the dismiss listener below finishes the activity.
        ad.setNegativeButton(android.R.string.cancel, null);
        // Tapping an item also dismisses the dialog, so this runs after a choice as well as after
        // a cancel.
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        ad.show();
    }
}
