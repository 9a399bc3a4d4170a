/*
 * Stores figures and animations in two SQLite tables with the same columns, and seeds the figures
 * table from a compressed JSON resource when the database is first created. Each static method
 * builds its own helper, opens a connection, runs one query, insert, update or delete, then closes
 * everything, so callers hold no shared connection. Two counters work together: each data
 * overwrite raises version by one, and each preview save copies the current version into
 * preview_version. After a preview save the two counters are equal; the next data save makes them
 * differ again. The single-row readers need the id to exist, because reading from an empty cursor
 * throws.
 */
package com.minodor.animatemefree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.minodor.animatemefree.Compressor;
import com.minodor.animatemefree.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * This context is needed only so onCreate can open the raw resource. It is set from the
	 * constructor argument.
	 */
	private Context context;
	private static final String DATABASE_NAME = "animateme.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. Here that
	 * drops both tables and reseeds the figures.
	 */
	private static final int DATABASE_VERSION = 13;
	
	/**
	 * In both tables, data holds the stored blob, preview is a file name later passed to
	 * Context.deleteFile, version counts data overwrites and preview_version records the version
	 * the preview was made from.
	 */
	private static final String CREATE_TABLE_FIGURES = "CREATE TABLE figures (id INTEGER PRIMARY KEY, version INTEGER, name TEXT NOT NULL, data BLOB, preview TEXT, preview_version INTEGER);";
	private static final String CREATE_TABLE_ANIMATIONS = "CREATE TABLE animations (id INTEGER PRIMARY KEY, version INTEGER, name TEXT NOT NULL, data BLOB, preview TEXT, preview_version INTEGER);";
	
	public DatabaseHelper(Context context) {
		// Passing a null factory uses the default cursor. The database file is opened only by the
		// first call to getReadableDatabase or getWritableDatabase.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_FIGURES);
		db.execSQL(CREATE_TABLE_ANIMATIONS);
		// Any exception while seeding is printed and swallowed. The tables stay created, and the
		// figures table may be empty or hold only the entries inserted before the failure.
		try {
			// read compressed file
			byte[] packBytes = Compressor.decompress(context.getResources().openRawResource(R.raw.default_figure_pack));
			String figureDataStr = new String(packBytes, "UTF-8");
			JSONObject obj = new JSONObject(figureDataStr);
			JSONArray jsonFigures = obj.getJSONArray("figures");
			
			// read each figure
			for (int i = 0; i < jsonFigures.length(); i++) {
				// get figure data as json object
				JSONObject jsonFigure = jsonFigures.getJSONObject(i);
				String name = jsonFigure.getString("name");
				// decode figure to a byte[] array
				byte[] figureData = Base64.decode(jsonFigure.getString("data"), Base64.DEFAULT);
				
				ContentValues values = new ContentValues();
	            values.put("name", name);
	            values.put("data", figureData);
	            // Seeded figures start like newly saved ones: version 0, preview_version 0 and a
	            // null preview.
	            values.put("version", 0);
	            values.put("preview_version", 0);
	        	db.insert("figures", null, values);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored figure and animation is discarded. onCreate then rebuilds both tables and
		// reseeds only the default figures.
		db.execSQL("DROP TABLE IF EXISTS figures");
		db.execSQL("DROP TABLE IF EXISTS animations");
		onCreate(db);
	}
	
	/******************************
	 * figures
	 ******************************/
	public static List<Figure> getFigures(Context context) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// query database
		String[] cols = new String[] {"id", "name", "preview", "version", "preview_version"};
		// The data blob is left out of the projection, so listing never loads figure bodies.
		Cursor c = db.query("figures", cols, null, null, null, null, "id DESC");
		// On an empty table moveToFirst returns false and the loop runs zero times, which yields
		// an empty list.
		c.moveToFirst();
		// read the results
		List<Figure> figures = new ArrayList<Figure>();
		// The loop is driven by the row count; each pass reads the current row and then advances.
		for (int i = 0; i < c.getCount(); i++) {
			int id = c.getInt(c.getColumnIndexOrThrow("id"));
			String name = c.getString(c.getColumnIndexOrThrow("name"));
			String preview = c.getString(c.getColumnIndexOrThrow("preview"));
			int version = c.getInt(c.getColumnIndexOrThrow("version"));
			int preview_version = c.getInt(c.getColumnIndexOrThrow("preview_version"));
			figures.add(new Figure(id, name, preview, version, preview_version));
			c.moveToNext();
		}
		// The cursor, the connection and the helper are all closed, so every call pays for a full
		// open.
		c.close();
		db.close();
		dbh.close();
		return figures;
	}
	
	/**
	 * Returns the figure's data version, which saveFigure(context, id, data) raises by one. With
	 * no matching row, moveToFirst fails and getInt throws.
	 */
	public static int getFigureVersion(Context context, int figure_id) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// query database
		String[] cols = new String[] {"id", "version"};
		String[] params = new String[] {Integer.toString(figure_id)};
		Cursor c = db.query("figures", cols, "id=?", params, null, null, null, "1");
		c.moveToFirst();
		// get result
		int version = c.getInt(c.getColumnIndexOrThrow("version"));
		c.close();
		db.close();
		dbh.close();
		return version;
	}
	
	/**
	 * Inserts a new figure at version 0 with no preview and returns its row id. A failed insert
	 * returns -1, and the cast keeps it as -1.
	 */
	public static int saveFigure(Context context, String name, byte[] data) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// insert and save id
		ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("data", data);
        values.put("version", 0);
        values.put("preview_version", 0);
    	long rowID = db.insert("figures", null, values);
    	// cleanup
    	db.close();
		dbh.close();
		return (int)rowID;
	}
	
	/**
	 * Reads the data version the stored preview was made from; compare it with getFigureVersion. A
	 * missing id throws, as in getFigureVersion.
	 */
	public static int getFigurePreviewVersion(Context context, int figure_id) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// query database
		String[] cols = new String[] {"id", "preview_version"};
		String[] params = new String[] {Integer.toString(figure_id)};
		Cursor c = db.query("figures", cols, "id=?", params, null, null, null, "1");
		c.moveToFirst();
		// get result
		int version = c.getInt(c.getColumnIndexOrThrow("preview_version"));
		c.close();
		db.close();
		dbh.close();
		return version;
	}
	
	/**
	 * Stamps the preview with the current version. Example: if the data is at version 3,
	 * preview_version becomes 3; the next data save makes version 4, and the two differ.
	 */
	public static void saveFigurePreview(Context context, int figureID, String previewPath) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// save preview path
		ContentValues values = new ContentValues();
		values.put("preview", previewPath);
		// The version is read through a second helper before update runs, so it sees the row as it
		// was before this update.
		values.put("preview_version", getFigureVersion(context, figureID));
		db.update("figures", values, "id=?", new String[] {Integer.toString(figureID)});
		// cleanup
		db.close();
		dbh.close();
	}
	
	public static void saveAnimationPreview(Context context, int animationID, String previewPath) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// save preview path
		ContentValues values = new ContentValues();
		values.put("preview", previewPath);
		values.put("preview_version", getAnimationVersion(context, animationID));
		db.update("animations", values, "id=?", new String[] {Integer.toString(animationID)});
		// cleanup
		db.close();
		dbh.close();
	}
	
	/**
	 * Overwrites a figure's data and raises version by one (for example 2 becomes 3), leaving any
	 * existing preview one or more versions behind.
	 */
	public static void saveFigure(Context context, int figureID, byte[] data) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// save figure data
		ContentValues values = new ContentValues();
		values.put("data", data);
		// The new version comes from getFigureVersion, so saving to a missing id throws before any
		// update happens.
		values.put("version", getFigureVersion(context, figureID) + 1);
		db.update("figures", values, "id=?", new String[] {Integer.toString(figureID)});
		// cleanup
		db.close();
		dbh.close();
	}
	
	/**
	 * Changes only the name. version and preview_version are left as they are, so a rename never
	 * makes a preview count as older. A missing id updates zero rows without error.
	 */
	public static void renameFigure(Context context, int figureID, String newName) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// update name
		ContentValues values = new ContentValues();
		values.put("name", newName);
		db.update("figures", values, "id=?", new String[] {Integer.toString(figureID)});
		// cleanup
		db.close();
		dbh.close();
	}
	
	public static void renameAnimation(Context context, int animationID, String newName) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// update name
		ContentValues values = new ContentValues();
		values.put("name", newName);
		db.update("animations", values, "id=?", new String[] {Integer.toString(animationID)});
		// cleanup
		db.close();
		dbh.close();
	}
	
	/**
	 * Removes the preview file from the app's private storage first, then the row. Errors while
	 * finding or deleting the file are printed and ignored, so the row delete still runs.
	 */
	public static void deleteFigure(Context context, int figureID) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		// delete preview file
		try {
			// get preview path
			String[] cols = new String[] {"id", "preview"};
			String[] params = new String[] {Integer.toString(figureID)};
			// This query has no limit, but the count is checked before reading, so a missing id
			// skips the file step.
			Cursor c = db.query("figures", cols, "id=?", params, null, null, null);
			c.moveToFirst();
			// delete file if application has it
			if (c.getCount() > 0) {
				String previewPath = c.getString(c.getColumnIndexOrThrow("preview"));
				// preview stays null until saveFigurePreview runs, so a figure that never had a
				// preview has no file to remove. deleteFile returns false rather than throwing
				// when the file is absent.
				if (previewPath != null)
					context.deleteFile(previewPath);
			}
			c.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		// Deleting an unknown id affects zero rows and does not throw.
		db.delete("figures", "id=?", new String[] {Integer.toString(figureID)});
		db.close();
		dbh.close();
	}
	
	/**
	 * Returns the data blob written by saveFigure or by seeding. The id must exist, because
	 * reading an empty cursor throws.
	 */
	public static byte[] loadFigure(Context context, int figureID) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// get figure data
		String[] cols = new String[] {"id", "data"};
		String[] params = new String[] {Integer.toString(figureID)};
		Cursor c = db.query("figures", cols, "id=?", params, null, null, null, "1");
		c.moveToFirst();
		// read result as bytes
		int dataColumn = c.getColumnIndexOrThrow("data");
		byte[] data = c.getBlob(dataColumn);
		// cleanup
    	c.close();
    	db.close();
		dbh.close();
		return data;
	}
	
	/**
	 * Uses the same single-row lookup as getFigureVersion. name is NOT NULL, so a found row yields
	 * a non-null string.
	 */
	public static String getFigureName(Context context, int figureID) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// get figure name
		String[] cols = new String[] {"id", "name"};
		String[] params = new String[] { Integer.toString(figureID) };
		Cursor c = db.query("figures", cols, "id=?", params, null, null, null, "1");
		c.moveToFirst();
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		c.close();
		db.close();
		dbh.close();
		return name;
	}
	
	/*******************************
	 * animation
	 *******************************/
	public static List<Animation> getAnimations(Context context) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// query database
		String[] cols = new String[] {"id", "name", "preview", "version", "preview_version"};
		// Mirrors getFigures: the blob is excluded, the highest id comes first, and an empty table
		// gives an empty list.
		Cursor c = db.query("animations", cols, null, null, null, null, "id DESC");
		c.moveToFirst();
		// read the results
		List<Animation> animations = new ArrayList<Animation>();
		for (int i = 0; i < c.getCount(); i++) {
			int anim_id = c.getInt(c.getColumnIndexOrThrow("id"));
			String anim_name = c.getString(c.getColumnIndexOrThrow("name"));
			String anim_preview = c.getString(c.getColumnIndexOrThrow("preview"));
			int version = c.getInt(c.getColumnIndexOrThrow("version"));
			int preview_version = c.getInt(c.getColumnIndexOrThrow("preview_version"));
			animations.add(new Animation(anim_id, anim_name, anim_preview, version, preview_version));
			c.moveToNext();
		}
		c.close();
		db.close();
		dbh.close();
		return animations;
	}
	
	/**
	 * Works like getFigurePreviewVersion on the animations table; the id must exist.
	 */
	public static int getAnimationPreviewVersion(Context context, int animation_id) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// query database
		String[] cols = new String[] {"id", "preview_version"};
		String[] params = new String[] {Integer.toString(animation_id)};
		Cursor c = db.query("animations", cols, "id=?", params, null, null, null, "1");
		c.moveToFirst();
		// get the result
		int version = c.getInt(c.getColumnIndexOrThrow("preview_version"));
		c.close();
		db.close();
		dbh.close();
		return version;
	}
	
	/**
	 * Inserts a new animation at version 0 with no preview and returns the new row id, or -1 when
	 * the insert fails.
	 */
	public static int saveAnimation(Context context, String name, byte[] data) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// insert animation data
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("data", data);
		values.put("version", 0);
		values.put("preview_version", 0);
		long id = db.insert("animations", null, values);
		// cleanup
		db.close();
		dbh.close();
		return (int)id;
	}
	
	/**
	 * Overwrites the data and raises version by one using getAnimationVersion, so the stored
	 * preview becomes older than the data. A missing id throws during that read.
	 */
	public static void saveAnimation(Context context, int animationID, byte[] data) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// save animation data
		ContentValues values = new ContentValues();
		values.put("data", data);
		values.put("version", getAnimationVersion(context, animationID) + 1);
		db.update("animations", values, "id=?", new String[] {Integer.toString(animationID)});
		// cleanup
		db.close();
		dbh.close();
	}
	
	/**
	 * Returns the animation's data blob. A missing id throws, because the cursor is empty.
	 */
	public static byte[] loadAnimation(Context context, int animationID) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// query database
		String[] cols = new String[] {"id", "data"};
		String[] params = new String[] {Integer.toString(animationID)};
		Cursor c = db.query("animations", cols, "id=?", params, null, null, null, "1");
		c.moveToFirst();
		// get result
		byte[] data = c.getBlob(c.getColumnIndexOrThrow("data"));
		// cleanup
		c.close();
		db.close();
		dbh.close();
		return data;
	}
	
	/**
	 * This is the counter that saveAnimation(context, id, data) raises and saveAnimationPreview
	 * copies into preview_version.
	 */
	public static int getAnimationVersion(Context context, int animation_id) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// get animation version
		String[] cols = new String[] {"id", "version"};
		String[] params = new String[] {Integer.toString(animation_id)};
		Cursor c = db.query("animations", cols, "id=?", params, null, null, null, "1");
		c.moveToFirst();
		int version = c.getInt(c.getColumnIndexOrThrow("version"));
		c.close();
		db.close();
		dbh.close();
		return version;
	}
	
	public static String getAnimationName(Context context, int animationID) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// get animation name
		String[] cols = new String[] {"id", "name"};
		String[] params = new String[] {Integer.toString(animationID)};
		Cursor c = db.query("animations", cols, "id=?", params, null, null, null, "1");
		c.moveToFirst();
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		c.close();
		db.close();
		dbh.close();
		return name;
	}
	
	/**
	 * Follows the same order as deleteFigure: the preview file is removed first with errors
	 * swallowed, then the row is deleted.
	 */
	public static void deleteAnimation(Context context, int animation_id) {
		// open database
		DatabaseHelper dbh = new DatabaseHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		// delete preview file
		try {
			// get preview path
			String[] cols = new String[] {"id", "preview"};
			String[] params = new String[] {Integer.toString(animation_id)};
			Cursor c = db.query("animations", cols, "id=?", params, null, null, null);
			c.moveToFirst();
			// delete file if application has it
			if (c.getCount() > 0) {
				String previewPath = c.getString(c.getColumnIndexOrThrow("preview"));
				if (previewPath != null)
					context.deleteFile(previewPath);
			}
			c.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		db.delete("animations", "id=?", new String[] {Integer.toString(animation_id)});
		db.close();
		dbh.close();
	}
}
