/*
 * Edits the segment tree of one figure on a GL canvas. onCreate starts a new figure with one line
 * and stores it at once, or loads a stored figure's JSON by id. Canvas touches go through
 * figure_input to the figure, and whatever accepts a touch becomes the selection. The options menu
 * then acts on that selection: it adds lines, deletes segments, changes a segment's type, toggles
 * animatable or sets a colour. The figure is written back on every pause unless loading failed.
 * render and onOptionsItemSelected are synchronized on the activity, so a menu edit and a frame
 * draw never run at the same time.
 */
package com.minodor.animatemefree.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.dialogs.Dialogs;
import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;
import com.minodor.animatemefree.structure.figure.Figure;
import com.minodor.animatemefree.structure.input.IInput;
import com.minodor.animatemefree.structure.input.Touch;
import com.minodor.animatemefree.structure.segments.BlankSegment;
import com.minodor.animatemefree.structure.segments.Circle;
import com.minodor.animatemefree.structure.segments.Line;
import com.minodor.animatemefree.structure.segments.LineSegment;
import com.minodor.animatemefree.structure.segments.Segment;
import com.minodor.animatemefree.structure.segments.Transform;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Editor for the segments of one figure, opened with ACTION_CREATE to start a new one or
 * ACTION_EDIT with EXTRA_FIGURE_ID to edit a stored one.
 */
public class FigureEditor extends AppCompatActivity implements MyGLSurfaceView.RenderCallback {

    public static final String EXTRA_FIGURE_ID = "extras.figureID";
    public static final String ACTION_EDIT = "action.edit";
    public static final String ACTION_CREATE = "action.create";

    MyGLSurfaceView glView;
    Figure figure;
    /**
     * The database row this editor writes; set in onCreate and used by onPause.
     */
    int figure_id;
    // The segment (or the figure) that took the last touch; the menu actions apply to it
    IInput selected;
    /**
     * Null until onCreateOptionsMenu runs, so updateActions checks it before use.
     */
    Menu menu;
    /**
     * Set only when the stored figure could not be read, which stops onPause from saving.
     */
    boolean dontSaveFigure = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_figure_editor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        figure = new Figure();
        // The intent must carry one of the two actions; any other action throws below.
        if (getIntent().getAction().contentEquals(ACTION_CREATE)) {
            // A new figure has one line and is stored at once, so figure_id is valid from here on
            addLine(figure);
            figure_id = DatabaseHelper.saveFigure(this, "Untitled figure", getFigureData());
        } else if (getIntent().getAction().contentEquals(ACTION_EDIT)) {
            // -1 when the extra is missing.
            figure_id = getIntent().getIntExtra(EXTRA_FIGURE_ID, -1);
            try {
                // The stored bytes are UTF-8 JSON, deserialized into the empty figure.
                figure.deserialize(new JSONObject(new String(DatabaseHelper.loadFigure(this, figure_id), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                e.printStackTrace();
                // The editor closes without writing over the stored data it could not read
                Toast.makeText(this, "The figure could not be opened", Toast.LENGTH_SHORT).show();
                dontSaveFigure = true;
                // finish does not end onCreate, so the canvas setup below still runs; the flag is
                // what keeps onPause from saving.
                finish();
            }
        } else {
            throw new UnsupportedOperationException("Action not found, please use ACTION_CREATE or ACTION_EDIT");
        }
        figure.setEditMode(true);

        glView = (MyGLSurfaceView) findViewById(R.id.canvas);
        glView.setRenderCallback(this);
        glView.setOnTouchListener(figure_input);
    }

    // Passes canvas touches to the segment that takes them, as Animation does for its figures
    private IInput figure_input = new IInput() {
        @Override
        public IInput onStartTouchEvent(Touch touch, boolean outsideHit) {
            // Asks the figure for the segment, or the figure itself, under the touch; null means
            // nothing took it and the selection stays.
            IInput accepted = figure.onStartTouchEvent(touch, false);
            if (accepted != null) {
                select(accepted);
            }
            return accepted;
        }

        @Override
        public void onTouchEvent(Touch touch) {
            // Moves and the end of a touch go to the current selection, which onStartTouchEvent
            // set when it accepted the touch.
            selected.onTouchEvent(touch);
        }

        @Override
        public void onEndTouchEvent(Touch touch) {
            selected.onEndTouchEvent(touch);
        }

        @Override
        public void onFinishTouchEvent() {
        }
    };

    private void select(IInput input) {
        // The previous selection is told its interaction is over, but not when the same input is
        // selected again.
        if (selected != null && selected != input) {
            selected.onFinishTouchEvent();
        }
        if (input != null) {
            ((Transform) input).setSelected(true);
        }
        selected = input;
        updateActions();
    }

    private byte[] getFigureData() {
        return figure.serialize().toString().getBytes(StandardCharsets.UTF_8);
    }

    private Line addLine(Transform parent) {
        Line line = new Line();
        line.assignID();
        line.setLength(0.5f);
        // Turned 45 degrees further per sibling, so it does not lie on the lines already there
        line.setRotation(45f * parent.getChildCount());
        // setParent adds the line as a child, so the rotation above counted only the earlier
        // siblings: with two already there it is 45 × 2 = 90 degrees.
        line.setParent(parent);
        return line;
    }

    // Replaces the segment by one of another type, with its properties, id and children
    private void changeType(Segment segment, Segment replacement) {
        Transform parent = segment.getParent();
        // The position is taken before anything moves, so the replacement can take the same place.
        int index = parent.children.indexOf(segment);
        replacement.derive(segment);
        replacement.setID(segment.getID());
        // Each pass moves the first child, and setParent takes it out of the old segment, so the
        // count falls to zero and the children keep their order.
        while (segment.getChildCount() > 0) {
            segment.getChildAt(0).setParent(replacement);
        }
        replacement.setParent(parent);
        // setParent appended the replacement at the end, so it is taken out and written over the
        // old slot. For example, [a, s, b] becomes [a, s, b, r], then [a, s, b], then [a, r, b].
        parent.children.remove(replacement);
        parent.children.set(index, replacement);
        // Selecting the replacement also ends the old segment's touch state.
        select(replacement);
    }

    @Override
    public void onPause() {
        super.onPause();
        glView.onPause();
        if (!dontSaveFigure) {
            // Saved on every pause, so leaving the editor or switching apps keeps the edits.
            DatabaseHelper.saveFigure(this, figure_id, getFigureData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        glView.onResume();
    }

    @Override
    public synchronized void render(RenderCalls renderer, boolean drawOverlay) {
        // The figure body is always drawn; the overlay is drawn only when the canvas asks for it.
        figure.render(renderer, false);
        if (drawOverlay) {
            figure.renderOverlay(renderer);
        }
    }

    // Shows the segment actions only while a segment is selected
    private void updateActions() {
        if (menu == null) {
            return;
        }
        // The segment group needs a Segment, the colour item needs a LineSegment, and the
        // checkmark mirrors the animatable flag.
        menu.setGroupVisible(R.id.group_segment, selected instanceof Segment);
        menu.findItem(R.id.action_segment_color).setVisible(selected instanceof LineSegment);
        menu.findItem(R.id.action_animatable).setChecked(selected instanceof Segment && ((Segment) selected).getAnimatable());
    }

    @Override
    public synchronized boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Null when nothing is selected or when the figure itself is.
        final Segment segment = selected instanceof Segment ? (Segment) selected : null;
        if (id == R.id.action_add_line) {
            // Under the selected segment, or under the figure when the figure or nothing is selected
            select(addLine(segment != null ? segment : figure));
        } else if (segment == null) {
            // Every action below needs a segment, so without one the item goes to the default
            // handling.
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_delete_segment) {
            // Detaching the segment removes it and its subtree from the figure; the selection is
            // cleared without a finish call.
            segment.setParent(null);
            selected = null;
            updateActions();
        } else if (id == R.id.action_type_line) {
            changeType(segment, new Line());
        } else if (id == R.id.action_type_circle) {
            changeType(segment, new Circle());
        } else if (id == R.id.action_type_blank) {
            changeType(segment, new BlankSegment());
        } else if (id == R.id.action_animatable) {
            segment.setAnimatable(!segment.getAnimatable());
            updateActions();
        } else if (id == R.id.action_segment_color && segment instanceof LineSegment) {
            // The colour arrives later from the dialog, so its callback asks for its own redraw.
            Dialogs.selectColor(this, new Dialogs.OnColorSelected() {
                @Override
                public void onColorSelected(int color) {
                    ((LineSegment) segment).setLineColor(color);
                    glView.requestRender();
                }
            });
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every handled action ends with a redraw of the canvas.
        glView.requestRender();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_figure_editor, menu);
        // The menu is kept so that later selections can update its items.
        this.menu = menu;
        updateActions();
        return true;
    }
}
