/*
 * Shows the figures stored in the database as a list of cards and lets the user create, open,
 * rename or delete them. `loadFigures` replaces the shared `figures` list from `DatabaseHelper` on
 * creation and on every resume. The adapter and its holders read that same list, and so do the
 * background preview tasks. Each card shows the figure's name and loads a PNG preview off the main
 * thread, re-rendering it through `createFigurePreview` when none exists or it is out of date.
 * Tapping a card hands opening to the host callback. The edit button or a long press opens a popup
 * whose actions update the database first, then the in-memory list and the adapter.
 */
package com.minodor.animatemefree.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Toast;

import com.minodor.animatemefree.EventCallback;
import com.minodor.animatemefree.R;
import com.minodor.animatemefree.Utilities;
import com.minodor.animatemefree.activities.FigureEditor;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.database.Figure;
import com.minodor.animatemefree.dialogs.Dialogs;
import com.minodor.animatemefree.rendering.software.SoftwareRenderer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;

public class Figures extends Fragment {

	FiguresAdapter figuresAdapter;
	/**
	 * Null until the first load, which `getItemCount` treats as zero rows. Rename and delete
	 * change it in place, and preview tasks read it from a background thread.
	 */
	List<Figure> figures;

	/**
	 * While this is null, tapping a card does nothing, because `openFigure` acts only through it.
	 */
	FragmentCallback callback;

	public void setCallback(FragmentCallback callback){
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_figures, container, false);

		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(false);

		// use a linear layout manager
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(Utilities.getPixels(getActivity(), 16), true, true));

		// The adapter must be attached before `loadFigures` runs, since that calls
		// `notifyDataSetChanged` on `figuresAdapter` and would fail on null.
		figuresAdapter = new FiguresAdapter();
		recyclerView.setAdapter(figuresAdapter);

		loadFigures();

		return rootView;
	}


	///////////////////////////////////////////////////////////////////////////////
	// FigureDatabase etc.
	///////////////////////////////////////////////////////////////////////////////



	private void loadFigures(){
		// Swaps in a fresh query result and redraws every row.
		figures = DatabaseHelper.getFigures(getActivity());
		figuresAdapter.notifyDataSetChanged();
	}

	/**
	 * Public entry point for the host: starts the editor with `"action.create"` and no figure id,
	 * using a custom enter transition.
	 */
	public void fabCreate(){
		Intent action = new Intent(getActivity(), FigureEditor.class);
		action.setAction("action.create");
		startActivity(action);
		getActivity().overridePendingTransition(R.anim.activity_figure_enter, R.anim.animation_null_150ms);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads so that database changes made while another activity was in front appear. The
		// first display therefore loads twice, once here and once in `onCreateView`.
		loadFigures();
	}

	/**
	 * The position is captured when the menu opens, and the popup is anchored to the view that was
	 * clicked.
	 */
	private void editFigure(final int position, final View anchor){
		PopupMenu popup = new PopupMenu(getActivity(), anchor);
		popup.getMenuInflater().inflate(R.menu.figure_edit_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()){
					case R.id.action_share:
						shareFigure(position);
						break;

					case R.id.action_rename:
						renameFigure(position);
						break;

					case R.id.action_delete:
						deleteFigure(position, anchor);
						break;

					default:
						// Every item in the menu resource needs a case here, or choosing it
						// throws.
						throw new RuntimeException("Action not found");
				}
				return true;
			}
		});
		popup.show();
	}

	private void renameFigure(final int position) {
		// The dialog starts with the current name. On confirm the database is written first, then
		// only this row is redrawn.
		Dialogs.rename(getActivity(), figures.get(position).name, new Dialogs.OnRename() {
			@Override
			public void onRename(String name) {
				DatabaseHelper.renameFigure(getActivity(), figures.get(position).id, name);
				figures.get(position).name = name;
				figuresAdapter.notifyItemChanged(position);
			}
		});

	}

	private void deleteFigure(final int position, View view) {
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setMessage("Are you sure?");

		// OK deletes the row from the database, removes the same index from the list and calls
		// `notifyItemRemoved` so later rows shift up. Cancel's null listener just dismisses the
		// dialog.
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			DatabaseHelper.deleteFigure(getActivity(), figures.get(position).id);
			figures.remove(position);
			figuresAdapter.notifyItemRemoved(position);
			}
		});
		
		ad.setNegativeButton(android.R.string.cancel, null);
		ad.show();
	}

	private void shareFigure(int position) {
		Toast.makeText(getActivity(), "Coming soon!", Toast.LENGTH_SHORT).show();
	}

	private void openFigure(final int position){
		if (callback != null){
			// Nothing starts here. The host gets an `EventCallback` and chooses when to call
			// `go()`. The figure id is read at that moment from the list, not when the card was
			// tapped.
			callback.onFigureOpened(new EventCallback() {
				@Override
				public void go() {
					Intent action = new Intent(getActivity(), FigureEditor.class);
					action.setAction("action.edit");
					action.putExtra("extras.figureID", figures.get(position).id);
					startActivity(action);
				}
			});
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Adapter etc.
	///////////////////////////////////////////////////////////////////////////////

	public static String createFigurePreview(Context context, int width, int height, Figure databaseFigure){
		// Renders a stored figure into a `width`×`height` PNG in private app storage, records it
		// with `saveFigurePreview`, and returns the filename. For example, id 7 gives
		// `"figure_7.png"`. Any exception makes the method return null.
		String filename = null;

		try{
			byte[] json = DatabaseHelper.loadFigure(context, databaseFigure.id);
			// The stored bytes are UTF-8 JSON, deserialized into the structure `Figure`, a
			// different class from the database `Figure` passed in.
			String jsonString = new String(json, "UTF-8");

			com.minodor.animatemefree.structure.figure.Figure figure = new com.minodor.animatemefree.structure.figure.Figure();
			figure.deserialize(new JSONObject(jsonString));

			filename = "figure_" + databaseFigure.id + ".png";

			SoftwareRenderer renderer = new SoftwareRenderer();
			// `beginRender`, `renderFigure` and `endRender` are called in that order, and the
			// bitmap comes from `endRender`.
			renderer.beginRender(width, height);
			renderer.renderFigure(figure);
			Bitmap bitmap = renderer.endRender();
			FileOutputStream fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// PNG is lossless, so `Bitmap.compress` ignores the quality value 85.
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
			fOut.close();

			DatabaseHelper.saveFigurePreview(context, databaseFigure.id, filename);
			// This is reached only after the file and database record succeeded, so a matching
			// version stops holders from re-rendering.
			databaseFigure.preview_version = databaseFigure.version;
		}
		catch (Exception e){
			e.printStackTrace();
			// Reset so that a failure after the filename was built is still reported as null.
			filename = null;
		}

		return filename;
	}

	/**
	 * Has no dataset of its own. It reads the fragment's `figures` field directly.
	 */
	private class FiguresAdapter extends RecyclerView.Adapter<FiguresAdapter.ViewHolder>{

		public FiguresAdapter() {}

		// Create new views (invoked by the layout manager)
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.card, parent, false);

			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// - get element from your dataset at this position
			// - replace the contents of the view with that element
			holder.bindData();
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			// Guards the time before the first `loadFigures`.
			return (figures == null) ? 0 : figures.size();
		}

		///////////////////////////////////////////////////////////////////////////////
		// Viewholder
		///////////////////////////////////////////////////////////////////////////////

		public class ViewHolder extends RecyclerView.ViewHolder{
			/**
			 * One card's views plus its in-flight preview task, so that a rebind can cancel the
			 * earlier load.
			 */
			public RelativeLayout rootView;
			TextView text_title;
			ImageView image_preview;

			/**
			 * Set by `loadPreview` and cleared in `onPostExecute` once the load finishes.
			 */
			AsyncTask<Void, Void, Bitmap> loadBitmap;

			View.OnClickListener open_click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// `getPosition` is read at click time, so the row's current index is used even
					// after rows above it were removed.
					openFigure(getPosition());
				}
			};

			View.OnClickListener edit_click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editFigure(getPosition(), v);
				}
			};

			public ViewHolder(RelativeLayout view) {
				super(view);
				rootView = view;
				text_title = (TextView)rootView.findViewById(R.id.text_title);
				image_preview = (ImageView)rootView.findViewById(R.id.image);

				rootView.setOnClickListener(open_click);
				rootView.findViewById(R.id.button_edit).setOnClickListener(edit_click);

				// A long press on the card does the same as the edit button, with the card as the
				// popup anchor.
				rootView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						edit_click.onClick(view);
						return true;
					}
				});
			}

			public void bindData(){
				// A holder that is not bound to an adapter position has nothing to show.
				if (getPosition() == RecyclerView.NO_POSITION){
					return;
				}

				text_title.setText(figures.get(getPosition()).name);
				int width = image_preview.getWidth();
				int height = image_preview.getHeight();

				if (loadBitmap != null){
					// Stops the preview load from an earlier binding, so it cannot overwrite this
					// one.
					loadBitmap.cancel(true);
				}

				// A freshly inflated card measures 0×0 before its first layout, so loading waits
				// for a global layout pass.
				if (width == 0 || height == 0){
					// Trying to load a nonsense sized bitmap - wait until we know the size.
					image_preview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Removed first, so the load runs once rather than on every later
							// layout pass.
							image_preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							loadPreview();
						}
					});
				}
				else{
					loadPreview();
				}
			}

			private void loadPreview() {
				try{
					AsyncTask<Void, Void, Bitmap> loadBitmap = new AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Void... params) {
							Bitmap returnBitmap = null;
							try{
								// The position is read again on the worker thread, because the
								// holder may have moved since binding.
								int pos = getPosition();

								if (pos != RecyclerView.NO_POSITION){
									Figure f = figures.get(pos);
									// Re-renders when there is no filename or the versions differ.
									// For example, version 3 with `preview_version` 2 renders at
									// the image view's current size.
									if (f.preview == null || f.preview.contentEquals("") || f.version != f.preview_version){
										figures.get(pos).preview = createFigurePreview(getActivity(), image_preview.getWidth(), image_preview.getHeight(), figures.get(pos));
									}

									// An empty or null name means rendering failed, so null is
									// returned.
									if (figures.get(pos).preview == null || figures.get(pos).preview.contentEquals("")){
										// We failed to get a filename - bail.
									}
									else{
										// Try-with-resources closes the stream even when decoding
										// throws.
										try (FileInputStream fis = getActivity().openFileInput(figures.get(pos).preview)) {
											Bitmap bitmap = BitmapFactory.decodeStream(fis);
											returnBitmap = bitmap;
										}
									}
								}
							}
							catch (Exception e){
								e.printStackTrace();
							}
							return returnBitmap;
						}

						@Override
						protected void onPostExecute(Bitmap bitmap) {
							// A null result leaves whatever image the recycled view already
							// showed.
							if (bitmap != null){
								image_preview.setImageBitmap(bitmap);
							}
							ViewHolder.this.loadBitmap = null;
						}
					};

					loadBitmap.execute();
					// Stored in the field so that the next `bindData` can cancel it.
					this.loadBitmap = loadBitmap;
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
