/*
 * Static helpers that build and show modal AlertDialogs for picking a figure, a handle size or a
 * color, for renaming, and for setting playback speed. Each method inflates its layout, fills the
 * views from its arguments, and reports the choice through the one-method callback interface
 * declared just above it. Every method checks its callback for null before calling it. The figure
 * picker loads each card's preview bitmap off the UI thread with an AsyncTask, regenerating a
 * missing or outdated preview file before decoding it.
 */
package com.minodor.animatemefree.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.Utilities;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.database.Figure;
import com.minodor.animatemefree.fragments.DividerItemDecoration;
import com.minodor.animatemefree.fragments.Figures;
import com.minodor.animatemefree.views.ColorPicker;

import java.io.InputStream;
import java.util.List;

/**
 * Holds only static dialog builders and their callback interfaces.
 */
@SuppressWarnings("ConstantConditions")
public final class Dialogs {
  /**
   * Receives the database id of the tapped figure, not its adapter position.
   */
  public interface FigureSelectedCallback {
    void onFigureSelected(int figureId);
  }

  public static void selectFigure(Context context, final FigureSelectedCallback callback) {
    AlertDialog.Builder ad = new AlertDialog.Builder(context);
    ad.setTitle("Select figure");
    ad.setNegativeButton(android.R.string.cancel, null);
    View v = View.inflate(context, R.layout.dialog_figure_selection, null);
    ad.setView(v);
    // The dialog is created before the adapter exists because each view holder's click listener
    // captures this final reference to dismiss it.
    final android.support.v7.app.AlertDialog alertDialog = ad.create();
    RecyclerView recycler_view = (RecyclerView) v.findViewById(R.id.recycler_view);
    recycler_view.setHasFixedSize(false);
    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 2);
    recycler_view.setLayoutManager(layoutManager);
    recycler_view.setItemAnimator(new DefaultItemAnimator());
    recycler_view.addItemDecoration(new DividerItemDecoration(Utilities.getPixels(context, 16), true, true));
    // Local adapter class; the figure list is read from the database once, when the adapter is
    // constructed in setAdapter below, and is shared by every holder.
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
      List<Figure> figures = DatabaseHelper.getFigures(context);

      @Override
      public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_figure_icon, viewGroup, false);
        ViewHolder vh = new ViewHolder(rootView);
        return vh;
      }

      @Override
      public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
        holder.bindData();
      }

      @Override
      public int getItemCount() {
        // A null list from the database is shown as an empty grid.
        return figures == null ? 0 : figures.size();
      }

      class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        ImageView image_preview;
        AsyncTask<Void, Void, Bitmap> loadBitmap;

        View.OnClickListener click_open = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (callback != null) {
              // getPosition is read at click time, so the id matches the row the holder currently
              // shows even after recycling.
              callback.onFigureSelected(figures.get(getPosition()).id);
            }
            alertDialog.dismiss();
          }
        };

        public ViewHolder(RelativeLayout view) {
          super(view);
          rootView = view;
          image_preview = (ImageView) rootView.findViewById(R.id.image);

          // Attach a click listener to the entire row view
          rootView.setOnClickListener(click_open);
        }


        /**
         * Cancels this holder's previous load first, because a recycled holder could otherwise
         * receive a late bitmap for the row it showed before; a cancelled AsyncTask skips
         * onPostExecute. Preview rendering needs the view's pixel size, so a view not yet laid out
         * (width or height 0) defers loading to the next global layout pass.
         */
        public void bindData() {
          int width = image_preview.getWidth();
          int height = image_preview.getHeight();

          if (loadBitmap != null) {
            loadBitmap.cancel(true);
          }

          // Wait for ImageView to be laid out
          if (width == 0 || height == 0) {
            ViewTreeObserver vto = image_preview.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @SuppressWarnings("deprecation")
              @Override
              public void onGlobalLayout() {
                // We no longer need the listener to notify us when views are next created
                image_preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Removing the listener first keeps this deferred load from running again on later
                // layout passes.
                loadPreview();
              }
            });
          } else {
            loadPreview();
          }
        }

        /**
         * Runs the preview work in the background; position is re-read there, and a holder no
         * longer bound to a row returns null, leaving the image unchanged. Any exception is
         * printed and also yields null.
         */
        private void loadPreview() {
          try {
            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
              @Override
              protected Bitmap doInBackground(Void... params) {
                try {
                  int position = getPosition();
                  if (position != RecyclerView.NO_POSITION) {
                    Figure f = figures.get(position);

                    // A preview is rebuilt when it has no file name or when preview_version
                    // differs from the figure's version, e.g. version 3 with preview_version 2
                    // means the stored file is outdated.
                    if (f.preview == null || f.preview.contentEquals("") || f.version != f.preview_version) {
                      // The generated preview file name is written back into the shared list, so
                      // later binds of this row can reuse it if it is current.
                      figures.get(position).preview =
                          Figures.createFigurePreview(context, image_preview.getWidth(), image_preview.getHeight(), figures.get(position));
                    }

                    Bitmap bitmap = null;
                    if (figures.get(position).preview != null && !figures.get(position).preview.contentEquals(""))
                      try (InputStream in = context.openFileInput(figures.get(position).preview)) {
                        bitmap = BitmapFactory.decodeStream(in);
                      }
                    return bitmap;
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
                return null;
              }

              @Override
              protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null)
                  image_preview.setImageBitmap(bitmap);
                // Clearing the field means a later bindData has nothing finished to cancel.
                loadBitmap = null;
              }
            };
            task.execute();
            // Assigning after execute is fine because onPostExecute is posted to the UI thread,
            // which is busy running this method, so it cannot clear the field first.
            loadBitmap = task;
          } catch (Exception ex) {
            ex.printStackTrace();
          }

        }
      }
    }

    recycler_view.setAdapter(new MyAdapter());

    alertDialog.show();
  }

  /**
   * Receives the chosen fraction (0.09 to 0.25), not a pixel size.
   */
  public interface HandleSizeSelected {
    public void onSizeSelected(float size);
  }

  /**
   * Shows five circles of growing size, all tinted with color; tapping one reports its fraction
   * and closes the dialog.
   */
  public static void selectHandleSize(Context context, final HandleSizeSelected callback, int color) {

    // Build the dialog
    AlertDialog.Builder ad = new AlertDialog.Builder(context);
    ad.setTitle(context.getString(R.string.select_handle_size));

    View v = View.inflate(context, R.layout.dialog_pick_handle_size, null);
    ad.setView(v);

    Point size = new Point();
    WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    w.getDefaultDisplay().getSize(size);
    
    
    // Each circle's diameter is a fraction of half the screen width; on a 1080 px wide display,
    // half is 540, so size1 is 48.6 and becomes 48 px after the int cast, and size5 becomes 135
    // px.
    float size1 = (size.x / 2f) * .09f;
    float size2 = (size.x / 2f) * .13f;
    float size3 = (size.x / 2f) * .17f;
    float size4 = (size.x / 2f) * .21f;
    float size5 = (size.x / 2f) * .25f;

    // One params variable is reused for all five views; the casts require each circle to sit
    // directly inside a LinearLayout.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.findViewById(R.id.view_size1).getLayoutParams();
    params.width = params.height = (int) size1;
    v.findViewById(R.id.view_size1).setLayoutParams(params);
    params = (LinearLayout.LayoutParams) v.findViewById(R.id.view_size2).getLayoutParams();
    params.width = params.height = (int) size2;
    v.findViewById(R.id.view_size2).setLayoutParams(params);
    params = (LinearLayout.LayoutParams) v.findViewById(R.id.view_size3).getLayoutParams();
    params.width = params.height = (int) size3;
    v.findViewById(R.id.view_size3).setLayoutParams(params);
    params = (LinearLayout.LayoutParams) v.findViewById(R.id.view_size4).getLayoutParams();
    params.width = params.height = (int) size4;
    v.findViewById(R.id.view_size4).setLayoutParams(params);
    params = (LinearLayout.LayoutParams) v.findViewById(R.id.view_size5).getLayoutParams();
    params.width = params.height = (int) size5;
    v.findViewById(R.id.view_size5).setLayoutParams(params);

    // From API 21 each circle's background is a RippleDrawable whose first layer is the
    // GradientDrawable to tint; older layouts use the GradientDrawable directly. A different
    // background type would throw ClassCastException.
    if (Build.VERSION.SDK_INT >= 21) {
      ((GradientDrawable) ((RippleDrawable) v.findViewById(R.id.view_size1).getBackground()).getDrawable(0)).setColor(color);
      ((GradientDrawable) ((RippleDrawable) v.findViewById(R.id.view_size2).getBackground()).getDrawable(0)).setColor(color);
      ((GradientDrawable) ((RippleDrawable) v.findViewById(R.id.view_size3).getBackground()).getDrawable(0)).setColor(color);
      ((GradientDrawable) ((RippleDrawable) v.findViewById(R.id.view_size4).getBackground()).getDrawable(0)).setColor(color);
      ((GradientDrawable) ((RippleDrawable) v.findViewById(R.id.view_size5).getBackground()).getDrawable(0)).setColor(color);
    } else {
      ((GradientDrawable) v.findViewById(R.id.view_size1).getBackground()).setColor(color);
      ((GradientDrawable) v.findViewById(R.id.view_size2).getBackground()).setColor(color);
      ((GradientDrawable) v.findViewById(R.id.view_size3).getBackground()).setColor(color);
      ((GradientDrawable) v.findViewById(R.id.view_size4).getBackground()).setColor(color);
      ((GradientDrawable) v.findViewById(R.id.view_size5).getBackground()).setColor(color);
    }

    ad.setNegativeButton(android.R.string.cancel, null);

    // Created before the click listeners so each can dismiss it.
    final Dialog dialog = ad.create();
    v.findViewById(R.id.view_size1).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (callback != null)
          callback.onSizeSelected(0.09f);
        dialog.dismiss();
      }
    });
    v.findViewById(R.id.view_size2).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (callback != null)
          callback.onSizeSelected(0.13f);
        dialog.dismiss();
      }
    });
    v.findViewById(R.id.view_size3).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (callback != null)
          callback.onSizeSelected(0.17f);
        dialog.dismiss();
      }
    });
    v.findViewById(R.id.view_size4).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (callback != null)
          callback.onSizeSelected(0.21f);
        dialog.dismiss();
      }
    });
    v.findViewById(R.id.view_size5).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (callback != null)
          callback.onSizeSelected(0.25f);
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  public interface OnRename {
    public void onRename(String newName);
  }

  /**
   * Shows an edit field prefilled with name and fully selected so typing replaces it; OK reports
   * the text as entered, which may be empty, then hides the keyboard.
   */
  public static void rename(final Context context, String name, final OnRename callback) {
    AlertDialog.Builder ad = new AlertDialog.Builder(context);
    View rootView = View.inflate(context, R.layout.dialog_rename, null);
    final EditText edit_rename = (EditText) rootView.findViewById(R.id.edit_name);
    edit_rename.setText(name);
    edit_rename.selectAll();
    edit_rename.requestFocus();
    ad.setView(rootView);
    ad.setTitle("Rename");
    ad.setNegativeButton(android.R.string.cancel, null);
    ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (callback != null)
          callback.onRename(edit_rename.getText().toString());
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_rename.getWindowToken(), 0);
      }
    });

    // The keyboard is forced open after showing, since the focused field alone does not raise it
    // inside a dialog.
    ad.show();
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
  }


  public interface OnSpeedSet {
    public void onSpeedSet(int frame_delay, int tween_count, boolean loop);
  }

  /**
   * The frame interval bar is inverted so dragging right shortens the delay, with 50 as the lowest
   * delay; tween count is stored offset by one, so progress 0 means 1.
   */
  public static void animationSpeed(Context context, int frame_delay, int tweenCount, boolean loop, final OnSpeedSet callback) {
    AlertDialog.Builder ad = new AlertDialog.Builder(context);
    View rootView = View.inflate(context, R.layout.dialog_animation_speed, null);
    final SeekBar frameInterval = (SeekBar) rootView.findViewById(R.id.seek_frame_interval);
    final SeekBar seek_tweenCount = (SeekBar) rootView.findViewById(R.id.seek_tween_count);
    final Switch switch_loop = (Switch) rootView.findViewById(R.id.switch_loop);
    // With a bar max of 950, a delay of 200 gives progress 950 - 150 = 800; the OK handler
    // reverses it as 950 - 800 + 50 = 200.
    frameInterval.setProgress((frameInterval.getMax()) - (frame_delay - 50));
    seek_tweenCount.setProgress(tweenCount - 1);
    switch_loop.setChecked(loop);
    ad.setView(rootView);
    ad.setTitle("Playback speed");
    ad.setNegativeButton(android.R.string.cancel, null);
    ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (callback != null)
          callback.onSpeedSet(frameInterval.getMax() - frameInterval.getProgress() + 50, seek_tweenCount.getProgress() + 1, switch_loop
              .isChecked());
      }
    });

    ad.show();
  }

  public interface OnColorSelected {
    public void onColorSelected(int color);
  }

  /**
   * Has no OK button: the ColorPicker's own callback reports the color, and the dialog is
   * dismissed right after forwarding it.
   */
  public static void selectColor(Context context, final OnColorSelected callback) {

    // Build the dialog
    AlertDialog.Builder ad = new AlertDialog.Builder(context);
    ad.setTitle("Pick color");
    View rootView = View.inflate(context, R.layout.dialog_pick_color, null);
    ad.setView(rootView);
    ad.setNegativeButton(android.R.string.cancel, null);
    final Dialog dialog = ad.create();
    ColorPicker cp = (ColorPicker) rootView.findViewById(R.id.color_picker);
    cp.setCallback(new ColorPicker.OnColorSelected() {
      @Override
      public void onColorSelected(int color) {
        if (callback != null)
          callback.onColorSelected(color);
        dialog.dismiss();
      }
    });
    dialog.show();
  }
}
