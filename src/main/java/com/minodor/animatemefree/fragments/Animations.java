/*
 * Shows the stored animations as a vertical list of cards, each with a title and a rendered
 * preview, and lets the user create, open, share, rename or delete them. onCreateView builds the
 * RecyclerView and adapter, and loadAnimations refills the shared animations list from
 * DatabaseHelper on creation and on every resume. The adapter, the popup menu actions and the
 * background tasks all index into that same list by adapter position. Opening goes through the
 * host Callback, which decides when the editor is launched. Previews are rendered off the main
 * thread, saved to private files and reused until the animation's version changes.
 */
package com.minodor.animatemefree.fragments;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minodor.animatemefree.EventCallback;
import com.minodor.animatemefree.R;
import com.minodor.animatemefree.Server;
import com.minodor.animatemefree.ShareAnimation;
import com.minodor.animatemefree.Utilities;
import com.minodor.animatemefree.activities.Animator;
import com.minodor.animatemefree.database.Animation;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.dialogs.Dialogs;
import com.minodor.animatemefree.rendering.software.SoftwareRenderer;
import com.minodor.animatemefree.util.Base64;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Animations extends Fragment {

    /**
     * The host should set this before the list is used: opening needs it, and sharing while signed
     * out calls it directly.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * In the shown code this is only referenced as the argument type of
     * Callback.purchaseVideoExport.
     */
    public interface SimpleCallback {
        void onEvent();
    }

    /**
     * Implemented by the host. onAnimationOpened receives an EventCallback whose go() launches the
     * editor, so the host controls whether and when that happens.
     */
    public interface Callback {
        void onAnimationOpened(EventCallback callback);

        void promptGoogleLogin();

        void purchaseVideoExport(SimpleCallback callback);
    }

    /**
     * Set by the host; openAnimation does nothing while it is null, but shareAnimation calls
     * promptGoogleLogin without a null check.
     */
    Callback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_figures, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Side and top padding are both enabled, so every card gets the gap on the left, right and
        // below, and the first card also gets it above.
        recyclerView.addItemDecoration(new DividerItemDecoration(Utilities.getPixels(getActivity(), 16), true, true));

        // The adapter must exist before loadAnimations runs, because that method notifies it.
        animationsAdapter = new AnimationsAdapter();
        recyclerView.setAdapter(animationsAdapter);

        loadAnimations();

        return rootView;
    }

    List<Animation> animations;

    AnimationsAdapter animationsAdapter;

    /**
     * Replaces the whole list instead of diffing it, so notifyDataSetChanged rebinds every visible
     * card and each one rechecks its preview.
     */
    private void loadAnimations() {
        animations = DatabaseHelper.getAnimations(getActivity());
        animationsAdapter.notifyDataSetChanged();
    }

    /**
     * Starts Animator in create mode; the transition override must come after startActivity to
     * apply to that launch.
     */
    public  void fabCreate() {
        Intent action = new Intent(getActivity(), Animator.class);
        action.setAction("action.create");
        startActivity(action);
        getActivity().overridePendingTransition(R.anim.activity_figure_enter, R.anim.animation_null_150ms);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up animations created or edited in Animator, including new names
        // and versions that force preview regeneration.
        loadAnimations();
    }

    /**
     * The position is captured when the popup opens, so each menu action indexes the list as it
     * was at that moment.
     */
    private void editAnimation(final int position, final View anchor) {

        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        popup.getMenuInflater().inflate(R.menu.figure_edit_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_share:
                        shareAnimation(position);
                        break;
                    case R.id.action_rename:
                        renameAnimation(position);
                        break;
                    case R.id.action_delete:
                        deleteAnimation(position, anchor);
                        break;
                    default:
                        // Every item id in figure_edit_menu needs a case here, otherwise tapping
                        // it throws.
                        throw new RuntimeException("Action not found");
                }
                return true;
            }
        });
        popup.show();
    }

    private void shareAnimation(final int position) {
        // Sign-in state is a boolean under "authenticated" in the default shared preferences; when
        // it is false only the host's login prompt runs.
        boolean authenticated = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("authenticated", false);
        if (!authenticated) {
            callback.promptGoogleLogin();
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            final String[] shareOptions = {getString(R.string.string_share_option_link), getString(R.string.string_share_option_video), getString(R.string.action_share_option_gif)};
            ad.setItems(shareOptions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The indices follow the order of shareOptions (link, video, GIF), so
                    // reordering the array requires reordering these cases.
                    switch (i) {
                        case 0:
                            share_createLink(position);
                            break;
                        case 1:
                            share_createVideo(position);
                            break;
                        case 2:
                            share_createGif(position);
                            break;
                    }
                }
            });
            ad.setTitle(getString(R.string.dialog_title_share));
            ad.setNegativeButton(android.R.string.cancel, null);
            ad.show();
        }
    }

    /**
     * Uploads the animation on a background thread and receives a share link; an empty string is
     * the single failure marker for a missing user id, an empty or non-ok server response, or a
     * JSON error.
     */
    private void share_createLink(int animation_index) {
        AsyncTask<Integer, Void, String> uploadAndShare = new AsyncTask<Integer, Void, String>() {

            // Created in onPreExecute and dismissed in onPostExecute, both on the main thread, so
            // it stays visible for the whole upload.
            ProgressDialog progressDialog;

            @Override
            protected void onPostExecute(final String shareLink) {
                super.onPostExecute(shareLink);
                progressDialog.dismiss();

                // An empty string means doInBackground failed at some step.
                if (shareLink.contentEquals("")) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                    ad.setTitle(getString(R.string.string_error));
                    ad.setMessage(getString(R.string.dialog_error_uploading_animation));
                    ad.setPositiveButton(android.R.string.ok, null);
                    ad.show();
                } else {

                    // The link is placed on the clipboard before the dialog appears, so it is
                    // available even if the user cancels.
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Animation share link", shareLink);
                    clipboard.setPrimaryClip(clip);

                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                    ad.setTitle(getString(R.string.dialog_title_share_link));
                    ad.setMessage("A share link has been pasted on your clipboard\n" + shareLink);
                    ad.setNegativeButton(android.R.string.cancel, null);
                    ad.setPositiveButton(getString(R.string.action_share), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Intent action = new Intent(Intent.ACTION_SEND);
                                action.setType("text/plain");
                                action.putExtra(Intent.EXTRA_SUBJECT, "Animate me animation");
                                action.putExtra(Intent.EXTRA_TEXT, shareLink);
                                startActivity(Intent.createChooser(action, getString(R.string.action_share_animation)));
                            } catch (Exception e) {
                                // Failures to open the share chooser are ignored.
                            }
                        }
                    });
                    ad.show();

                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.progress_dialog_uploading_animation_title), getString(R.string.uploading_animation_link_progress_message));
                progressDialog.show();

            }

            @Override
            protected String doInBackground(Integer... params) {

                // Get animation id and name
                int animation_id = animations.get(params[0]).id;
                String animation_name = animations.get(params[0]).name;

                try {
                    // get user id
                    String userID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("authentication_user_id", "");
                    // Without a stored user id the server is never contacted and the failure
                    // marker is returned.
                    if (userID.contentEquals("")) {
                        return "";
                    }

                    // load base64 encoded animation data
                    String base64AnimationData = Base64.encode(DatabaseHelper.loadAnimation(getActivity(), animation_id));

                    // compile json data
                    JSONObject requestJson = new JSONObject();
                    // The request carries the user id, the display name and, under "data", the
                    // Base64 text of the raw bytes from DatabaseHelper.loadAnimation.
                    requestJson.put("user_id", userID);
                    requestJson.put("name", animation_name);
                    requestJson.put("data", base64AnimationData);

                    // This call blocks, which is why it runs inside doInBackground.
                    String response = Server.uploadAnimationBlocking(getActivity(), requestJson.toString());

                    if (!response.contentEquals("")) {
                        JSONObject responseJson = new JSONObject(response);
                        // Only a result of "ok" yields a link; any other value falls through to
                        // the empty return, and a missing key throws JSONException, which is
                        // caught below.
                        if (responseJson.getString("result").contentEquals("ok")) {
                            return responseJson.getString("share_link");
                        }
                    }

                } catch (JSONException e) {
                    // After logging, execution reaches the empty-string return, so the user sees
                    // the upload error dialog.
                    e.printStackTrace();
                }

                return "";
            }
        };

        // The list position is the single Integer parameter, read back as params[0].
        uploadAndShare.execute(animation_index);
    }

    /**
     * Repeats the sign-in check and throws if the preference is no longer set, then opens
     * ShareAnimation with the animation's id and name.
     */
    private void share_createVideo(int animation_index) {

        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("authenticated", false)) {
            throw new UnsupportedOperationException("Must be signed in with google to share");
        }

        // open create video activity
        startActivity(ShareAnimation.buildIntent(getActivity(), animations.get(animation_index).id, animations.get(animation_index).name));

    }

    /**
     * Only shows a fixed informational dialog; no GIF is produced.
     */
    private void share_createGif(int animation_index) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle("Coming soon!");
        ad.setMessage("I am working hard to bring out new sharing methods!");
        ad.setPositiveButton(android.R.string.ok, null);
        ad.show();
    }

    /**
     * Dialogs.rename is seeded with the current name; on confirm the new name is saved to the
     * database and to the in-memory entry, and only that one card is rebound.
     */
    private void renameAnimation(final int position) {

        Dialogs.rename(getActivity(), animations.get(position).name, new Dialogs.OnRename() {
            @Override
            public void onRename(String name) {
                DatabaseHelper.renameAnimation(getActivity(), animations.get(position).id, name);
                animations.get(position).name = name;
                animationsAdapter.notifyItemChanged(position);
            }
        });

    }

    /**
     * After confirmation the row is deleted by id, the entry is removed from the list, and
     * notifyItemRemoved shifts the following cards up with an animation.
     */
    private void deleteAnimation(final int position, View anchor) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setMessage("Are you sure?");
        ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatabaseHelper.deleteAnimation(getActivity(), animations.get(position).id);
                animations.remove(position);
                animationsAdapter.notifyItemRemoved(position);
            }
        });
        ad.setNegativeButton(android.R.string.cancel, null);
        ad.show();
    }

    /**
     * Creates an animation preview for a given animation in the database. The preview is written to a private file
     * whose filename is returned, or null on failure.
     */
    private String createAnimationPreview(int width, int height, Animation databaseAnimation) {

        // Stays null, and is reset to null, whenever any step below throws.
        String filename = null;
        try {
            byte[] animationData = DatabaseHelper.loadAnimation(getActivity(), databaseAnimation.id);

            // The stored bytes are read as UTF-8 text and deserialized into the structure
            // Animation, a different class from the database Animation row passed in.
            String animationDataString = new String(animationData, "UTF-8");
            com.minodor.animatemefree.structure.animation.Animation animation = new com.minodor.animatemefree.structure.animation.Animation();
            animation.deserialize(animationDataString);

            // Derived from the id, e.g. id 7 gives "animation_7.png", so regenerating a preview
            // overwrites the same private file.
            filename = "animation_" + databaseAnimation.id + ".png";

            SoftwareRenderer renderer = new SoftwareRenderer();
            // beginRender, renderAnimationStartFrame and endRender are called in that order; the
            // start frame is drawn at the requested size.
            renderer.beginRender(width, height);
            renderer.renderAnimationStartFrame(animation);
            Bitmap bitmap = renderer.endRender();

            // try-with-resources closes the stream even if compress throws.
            try (FileOutputStream fOut = getActivity().openFileOutput(filename, Context.MODE_PRIVATE)) {
                // PNG is lossless, so Bitmap.compress ignores the quality value of 85.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                fOut.flush();
            }

            // Save the preview filename to persistant memory
            DatabaseHelper.saveAnimationPreview(getActivity(), databaseAnimation.id, filename);
            // Marks the in-memory row's preview as current, so loadPreview reuses the file until
            // the version changes again.
            databaseAnimation.preview_version = databaseAnimation.version;

        } catch (Exception e) {
            e.printStackTrace();
            filename = null;
        }

        return filename;
    }

    /**
     * The host receives an EventCallback; when it calls go(), Animator opens in edit mode with the
     * id of the entry at the position captured when the card was tapped.
     */
    private void openAnimation(final int position) {
        if (callback != null) {
            callback.onAnimationOpened(new EventCallback() {
                @Override
                public void go() {
                    Intent action = new Intent(getActivity(), Animator.class);
                    action.setAction("action.edit");
                    action.putExtra("extras.animation_id", animations.get(position).id);
                    startActivity(action);

                }
            });
        }
    }

    /**
     * Reads the fragment's animations list directly; each card is a RelativeLayout inflated from
     * R.layout.card.
     */
    private class AnimationsAdapter extends RecyclerView.Adapter<AnimationsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout rootView;
            ImageView image_preview;
            TextView text_title;

            /**
             * The preview task currently running for this holder; bindData cancels it before
             * starting a new one and onPostExecute clears it.
             */
            AsyncTask<Void, Void, Bitmap> loadBitmap;

            public ViewHolder(RelativeLayout view) {
                super(view);
                rootView = view;

                text_title = (TextView) rootView.findViewById(R.id.text_title);
                image_preview = (ImageView) rootView.findViewById(R.id.image);

                // A tap opens the animation; the edit button and a long press both show the edit
                // popup, anchored to the button or to the whole card respectively.
                rootView.setOnClickListener(open_click);
                rootView.findViewById(R.id.button_edit).setOnClickListener(edit_click);
                rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        edit_click.onClick(v);

                        // Returning true consumes the long press so the tap listener does not also
                        // fire.
                        return true;
                    }
                });
            }

            public void bindData() {


                // Holders without an adapter position are left untouched.
                if (getPosition() != RecyclerView.NO_POSITION) {
                    text_title.setText(animations.get(getPosition()).name);

                    // These are zero before the first layout pass, which the branch below handles.
                    final int width = image_preview.getWidth();
                    final int height = image_preview.getHeight();

                    // A cancelled AsyncTask skips onPostExecute, so a recycled card never receives
                    // a stale preview from its previous binding.
                    if (loadBitmap != null) {
                        loadBitmap.cancel(true);
                    }

                    // Wait for layout when the preview has no size yet
                    if (width == 0 || height == 0) {
                        image_preview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first callback, so the
                                // preview loads once per bind rather than on every layout.
                                image_preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                loadPreview();
                            }
                        });
                    } else {
                        loadPreview();
                    }
                }
            }

            /**
             * In the background, regenerates the preview file when needed and decodes it; the
             * resulting bitmap is then shown on the main thread.
             */
            private void loadPreview() {
                try {
                    AsyncTask<Void, Void, Bitmap> loadBitmap = new AsyncTask<Void, Void, Bitmap>() {


                        @Override
                        protected Bitmap doInBackground(Void... params) {

                            try {
                                final int position = getPosition();

                                Animation animation = animations.get(position);

                                // Example: version 3 with preview_version 2 triggers a new render,
                                // while preview "animation_7.png" with both versions at 3 reuses
                                // the file.
                                if (animation.preview == null || animation.preview.contentEquals("") || animation.version != animation.preview_version) {
                                    // Rendered at the image view's current size; a null result
                                    // from createAnimationPreview makes the next check skip
                                    // decoding.
                                    animations.get(position).preview = createAnimationPreview(image_preview.getWidth(), image_preview.getHeight(), animations.get(position));
                                }

                                if (animations.get(position).preview != null && !animations.get(position).preview.contentEquals("")) {
                                    try (InputStream in = getActivity().openFileInput(animations.get(position).preview)) {
                                        // decodeStream returns null for undecodable data, in which
                                        // case onPostExecute leaves the image unchanged.
                                        return BitmapFactory.decodeStream(in);
                                    }
                                }

                            } catch (Exception e) {
                                // Any failure is logged and the task returns null.
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            // A null bitmap keeps whatever the image view already showed.
                            if (bitmap != null) {
                                image_preview.setImageBitmap(bitmap);
                            }
                            // Cleared so a later bindData does not try to cancel a finished task.
                            ViewHolder.this.loadBitmap = null;
                        }
                    };

                    loadBitmap.execute();
                    // Stored on the holder so the next bindData can cancel it.
                    ViewHolder.this.loadBitmap = loadBitmap;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            View.OnClickListener open_click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition is read at click time, so it reflects inserts and removals made
                    // since binding.
                    openAnimation(getPosition());
                }
            };

            View.OnClickListener edit_click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editAnimation(getPosition(), v);
                }
            };
        }

        public AnimationsAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // bindData uses the holder's own adapter position rather than this parameter.
            holder.bindData();
        }

        @Override
        public int getItemCount() {
            // Reports zero before the first load.
            return animations == null ? 0 : animations.size();
        }


    }


}
