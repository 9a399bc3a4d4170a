package com.minodor.animatemefree.structure.animation;

import android.content.Context;
import android.graphics.Color;

import com.minodor.animatemefree.App;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.structure.figure.Figure;
import com.minodor.animatemefree.structure.input.IInput;
import com.minodor.animatemefree.structure.input.Touch;
import com.minodor.animatemefree.structure.segments.Segment;
import com.minodor.animatemefree.structure.segments.Transform;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Animation implements IInput
{
    // Animation playback defaults
    public static final int PLAYBACK_DEFAULT_FRAME_TIME = 150;
    public static final int PLAYBACK_DEFAULT_TWEEN_COUNT = 4;

    // Settings for animation
    public static final int DOUBLE_TAP_TO_ADD_FRAME_DURATION = 250;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;

    /**
     * Automatically notified when the touch selection changes.
     * The containing Animation will call this when a segment of a figure
     * in the current frame accepts a touch
     */
    public interface SelectionChanged
    {
        void selectionChanged( IInput selectedItem );
    }

    /**
     * Touch controls, a segment can be locked, which prevents other segments from receiving
     * touch events.
     */
    IInput  touch_current = null;
    int background_tap_count = 0;
    long background_tap_time = 0;
    int background_color = DEFAULT_BACKGROUND_COLOR;

    /**
     * a frame, and functions to record and restore state of the frame
     * state is the pose of each figure in the frame
     */
    public class Frame
    {
        // map of a figure and its pose in this frame
        HashMap<Figure, Figure.State> figures = new HashMap<>();

        /**
         * Add figure to this frame
         */
        public void addFigure(Figure figure )
        {
            figures.put(figure, figure.getFigureState());
        }

        public void removeFigure(Figure figure)
        {
            figures.remove(figure);
        }

        /**
         * Check if containing figure exists
         * @param figure figure to test
         * @return true if exists in this frame
         */
        public boolean containsFigure( Figure figure )
        {
            return figures.containsKey(figure);
        }

        /**
         * Get list of figures
         * @return list of figures contained in frame
         */
        public List<Figure> getFigures()
        {
            return new ArrayList<>(figures.keySet());
        }

        /**
         * make a copy of frame state from another frame
         *
         * @param frame frame to get states from
         */
        public void copyFrame( Frame frame )
        {
            // Only references are copied. The new frame shares the Figure keys and State objects
            // with the source until updateFrame replaces its states.
            figures.clear();
            // clone frame
            for (Map.Entry<Figure, Figure.State> state : frame.figures.entrySet())
            {
                figures.put(state.getKey(), state.getValue());
            }
        }

        /**
         * update this frame
         */
        public void updateFrame()
        {
            // get states
            for (Map.Entry<Figure, Figure.State> entry : figures.entrySet())
            {
                entry.setValue(entry.getKey().getFigureState());
            }
        }

        /**
         * apply frame state
         */
        public void apply()
        {
            // apply states to figures
            for (Map.Entry<Figure, Figure.State> f : figures.entrySet())
            {
                f.getValue().apply();
            }
        }

        /**
         * serialize frame to JSON object
         */
        public JSONObject serialize()
        {
            JSONObject jsonObject = new JSONObject();
            try
            {

                // Frame figures
                JSONArray jsonFigureFrames = new JSONArray();
                for(Figure.State state : figures.values())
                {
                    JSONObject jsonState = state.serialize();
                    jsonFigureFrames.put(jsonState);
                }
                jsonObject.put("figures",  jsonFigureFrames);
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            return jsonObject;
        }

        public void deserialize( JSONObject jsonObject, HashMap<Integer,Figure> animationFigures ) throws  DeserializeException
        {
            try
            {
                // Frame figures
                JSONArray jsonFigureFrames = jsonObject.getJSONArray("figures");

                for( int i =0; i < jsonFigureFrames.length();i++ )
                {
                    JSONObject figureFrame = jsonFigureFrames.getJSONObject(i);
                    int          figureID  = figureFrame.getInt("id");

                    // If the id has no entry in the figures table, get returns null, and
                    // deserializeFigureState then throws a NullPointerException. That exception is
                    // not a JSONException, so this catch does not handle it.
                    Figure      figure  = animationFigures.get(figureID);
                    Figure.State fState = figure.deserializeFigureState(figureFrame);

                    figures.put(figure, fState);
                }
            }
            catch( JSONException err )
            {
                err.printStackTrace();
                throw  new DeserializeException();
            }
        }

        /**
         *
         * @param rightFrame frame to the right of current position
         * @param tweenfactor factor between frames 0 is current, 1 is rightframe
         */
        public Frame interpolate(Frame rightFrame, float tweenfactor )
        {
            // The bounds return the original frames, not copies. The playback callback depends on
            // this identity.
            if( tweenfactor <= 0 ) return this;
            if( tweenfactor >= 1 ) return rightFrame;

            Frame intermediateFrame = new Frame();

            // Iterate over all figure, interpolate both
            for (Map.Entry<Figure, Figure.State> leftFigureFrame : this.figures.entrySet() )
            {
                // Find matching figure, if found then
                // calculate tween frame and add to figures
                Figure.State rightFigureFrame = rightFrame.figures.get(leftFigureFrame.getKey());

                if( rightFigureFrame != null )
                {
                    // figure found, get tween frame
                    Figure.State intermediateFigureFrame = leftFigureFrame.getValue().interpolate(rightFigureFrame, tweenfactor);
                    // Figures that are missing from the right frame are dropped from the tween, so
                    // they disappear during the transition.
                    intermediateFrame.figures.put(leftFigureFrame.getKey(), intermediateFigureFrame);
                }
            }

            return intermediateFrame;
        }

        public void render( RenderCalls render, boolean onionSkin, boolean includeOverlay )
        {
            // Render all figures in this frame
            for( Map.Entry<Figure, Figure.State> figure : figures.entrySet() )
                figure.getKey().render(render, onionSkin);

            // Include the overlay when selected
            if( includeOverlay )
            {
                for (Map.Entry<Figure, Figure.State> figure : figures.entrySet())
                    figure.getKey().renderOverlay(render);
            }
        }
    };

    /**
     * list of frames, current frame.
     */
    List<Frame> frames = new ArrayList<>();
    int currentFrame = -1;
    boolean is_current_frame_static = false;

    private SelectionChanged selection_changed_callback;

    /**
     * Animation Playback data
     */
    List<Events>    callbackEvents      = new ArrayList<>();
    boolean         player_looping_enabled = false;
    boolean         player_is_playing   = false;
    int             playback_tween_count = 3;
    int             playback_tweening_index = 0;
    int             playback_frame_interval = 500;

    /**
     * AnimationTimer for animation playback
     * this handles the looping of frames/animations over time
     */
    private AnimationTimer playback_timer;
    AnimationTimer.Callback animation_timer_callback = new AnimationTimer.Callback()
    {
        @Override
        public void onExecute()
        {
            // Determine next frame
            int next_frame = getCurrentFrame() + 1;
            if( next_frame >= getFrameCount() )
            {
                if( isLoopingEnabled() )
                    next_frame = 0;
                else
                    next_frame = getCurrentFrame();
            }

            // Calculate interpolated frame that needs to be drawn
            Frame   frameA = frames.get(getCurrentFrame());
            Frame   frameB = frames.get(next_frame);

            // The tween factor is playback_tweening_index / playback_tween_count, so with a tween
            // count of 4 the factors run 0.25, 0.5, 0.75 and then 1.0, which returns frameB itself
            // and advances the frame. At the last frame without looping, frameA and frameB are the
            // same frame.
            Frame   interpolated_frame = frameA.interpolate(frameB, (float)playback_tweening_index / playback_tween_count );

            // interpolate returns frameB by reference when the factor reaches 1, so an identity
            // check tells when the tween cycle has reached the next key frame.
            if( interpolated_frame == frameB )
            {
                // interpolated frame is equal to next frame, move to next frame
                if( isAtEnd() && isLoopingEnabled() == false )
                {
                    stop();
                }
                else
                {
                    // The index restarts at 1 and not 0, because a factor of 0 would just redraw
                    // the key frame that has only now been applied.
                    playback_tweening_index = 1;
                    setCurrentFrame(next_frame,false);
                }
            }
            else
            {
                // A factor of 0 returns frameA itself, so the real frame is reapplied. Any other
                // factor gives a temporary Frame, which is applied as a static frame so that the
                // stored key poses are not overwritten.
                if (interpolated_frame == frameA) setCurrentFrame(getCurrentFrame(), false); else setStaticFrame(interpolated_frame);
                playback_tweening_index++;
            }

            // Notify watchers
            for( int i =0 ; i < callbackEvents.size();i++ )
            {
                callbackEvents.get(i).onSelectedFrameChanged(getCurrentFrame());
            }
        }
    };

    /**
     * Events interface
     */
    public interface Events
    {
        /**
         * Notify new frame added to animation
         */
        void        onFrameAdded();

        /**
         * Notify when playback started
         */
        void        onPlaybackStarted();

        /**
         * Notify when playback finished
         */
        void        onPlaybackFinished();

        /**
         * notify frame change event for controlled frame
         */
        void        onSelectedFrameChanged( int frame );
    }

    /**
     * Basic constructor
     */
    public Animation()
    {
        // Add default frame, every animation must always have atleast 1 frame
        frames.add(new Frame());
        setCurrentFrame(0, true);

        // Setup anim timer
        playback_timer = new AnimationTimer();
        playback_timer.setCallback(animation_timer_callback);
        setTweenCount(PLAYBACK_DEFAULT_TWEEN_COUNT);
        setFrameInterval(PLAYBACK_DEFAULT_FRAME_TIME);
    }

    public synchronized int getFigureCount()
    {
        // get a list of unique figures in all frames
        List< Figure > list = new ArrayList<>();
        for( int i =0; i < frames.size();i++ )
        {
            for( Figure f : frames.get(i).figures.keySet() )
            {
                if( !list.contains(f) )
                {
                    list.add(f);
                }
            }
        }

        return list.size();
    }

    /**
     * adds new figure instance to the current frame
     *
     * @param context pass the current context
     * @param figure_id id of figure to add
     */
    public synchronized void addFigure( Context context, int figure_id )
    {
        try
        {
            // Load the figure data
            byte figure_data[] = DatabaseHelper.loadFigure(context, figure_id);

            // Deserialize JSON data to new figure instance
            Figure fig = new Figure();
            fig.deserialize(new JSONObject(new String(figure_data, "UTF-8")));

            // new figure needs unique ID's assigned to
            // each transform in the tree. This prevents from duplicate
            // figures overlapping
            fig.execute(new Transform.IExecutor()
            {
                @Override
                public boolean execute(Transform transform)
                {
                    transform.assignID();
                    if (transform instanceof Segment)
                    {
                        ((Segment) transform).setEditMode(false);
                    }
                    // Returning false lets the walk go on through the whole transform tree.
                    return false;
                }
            });

            // Add the figure to current frame
            frames.get(getCurrentFrame()).addFigure(fig);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Remove a figure from the current frame
     *
     * @param figure to remove
     */
    public synchronized void removeFigure(Figure figure)
    {
        // Delete from current frame
        frames.get(getCurrentFrame()).removeFigure(figure);
        // The removed figure no longer holds the selection.
        if( touch_current == figure ) { touch_current.onFinishTouchEvent(); touch_current = null; }

        // This loop only scans and breaks; it changes nothing.
        for( int i =0; i < frames.size();i++ )
        {
            if( frames.get(i).containsFigure(figure) == true )
            {
                break;
            }
        }
    }

    /**
     * Returns Animation suitable for storage and retrieval in JSON format
     */
    public JSONObject serialize()
    {
        long ts = System.currentTimeMillis();

        JSONObject      jsonObject  = null;

        // While an interpolated pose is showing, the live figures do not match any key frame, so
        // they are not written back.
        if( is_current_frame_static == false )
            frames.get(getCurrentFrame()).updateFrame();

        try
        {
            jsonObject = new JSONObject();

            jsonObject.put("frameInterval", playback_frame_interval);
            jsonObject.put("tweeningCount", playback_tween_count);
            jsonObject.put("background_color", this.background_color);
            jsonObject.put("looping", this.player_looping_enabled);

            List<Figure> tmp_figures = new ArrayList<>();

            // Store all animation frames
            JSONArray jsonFrames = new JSONArray();
            for( int i =0 ; i < frames.size() ;i++ )
            {
                JSONObject frame = frames.get(i).serialize();
                jsonFrames.put( frame );

                for( Figure f : frames.get(i).figures.keySet() )
                {
                    if( tmp_figures.contains(f) == false )
                        tmp_figures.add(f);
                }
            }
            jsonObject.put("frames", jsonFrames);

            // Store all figures
            JSONArray jsonFigures = new JSONArray();
            for( Figure f : tmp_figures )
            {
                JSONObject figure = f.serialize();
                jsonFigures.put( figure );
            }
            jsonObject.put("figures", jsonFigures);

            long ts_end = System.currentTimeMillis();
            long ts_delta = ts_end - ts;
            // Animation serialize
            App.tracker.send(new HitBuilders.TimingBuilder()
                    .setCategory("Serialize Performance")
                    .setValue(ts_delta)
                    .setVariable("Animation serialize").build());


        }
        catch( Exception err )
        {
            err.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Class exception for parse errors
     */
    public class DeserializeException extends Exception {}

    /**
     * Restore animation from JSON string
     *
     * @param string JSON data of the animation
     */
    public void deserialize( String string ) throws DeserializeException
    {
        long ts = System.currentTimeMillis();

        try
        {
            // remove all current figures
            frames.clear();

            // Restore animation
            JSONObject jsonObject = new JSONObject(string);

            setFrameInterval( jsonObject.getInt("frameInterval"));
            setTweenCount( jsonObject.getInt("tweeningCount"));
            background_color = jsonObject.getInt("background_color");
            player_looping_enabled = jsonObject.getBoolean("looping");

            // Restore Figures
            HashMap<Integer,Figure>   animationFigures = new HashMap<>();
            JSONArray   jsonFigures = jsonObject.getJSONArray("figures");
            for( int i = 0; i < jsonFigures.length(); i++ )
            {
                JSONObject figureObject = jsonFigures.getJSONObject(i);

                Figure newFigure = new Figure();
                newFigure.deserialize(figureObject);
                newFigure.setEditMode(false);

                animationFigures.put( figureObject.getInt("id"), newFigure);
            }

            // Restore Figure Frames
            JSONArray jsonFrames = jsonObject.getJSONArray("frames");
            for( int i=0; i < jsonFrames.length(); i++ )
            {
                JSONObject jsonFrame = jsonFrames.getJSONObject(i);

                Frame frame = new Frame();
                frame.deserialize(jsonFrame, animationFigures);
                frames.add(frame);
            }

            // Check and setup animation from last frame
            if( frames.size() < 1 )
                throw new RuntimeException("Animation is corrupted, there are no frames (!!!)");

            // Resetting to -1 makes setCurrentFrame treat the last frame as a change and never
            // index into the cleared list.
            currentFrame = -1;
            setCurrentFrame( getFrameCount() - 1, true);

            // Notify Watchers
            for( int i =0 ; i < callbackEvents.size();i++ )
            {
                callbackEvents.get(i).onSelectedFrameChanged(getCurrentFrame());
            }
        }
        catch( Exception err )
        {
            err.printStackTrace();
            throw(new DeserializeException());
        }
        long ts_end = System.currentTimeMillis();
        long ts_delta = ts_end - ts;
        // Animation deserialize
        App.tracker.send(new HitBuilders.TimingBuilder()
                .setCategory("Serialize Performance")
                .setValue(ts_delta)
                .setVariable("Animation deserialize").build());
    }

    /**
     * renders the current frame
     *
     * @param render render calls for rendering
     */
    public synchronized void render( RenderCalls render, boolean include_overlay )
    {
        // Render current frame
        if( getCurrentFrame() > 0 && is_current_frame_static == false && isPlaying() == false )
        {
            // Draw previous frame, looks better for onion skinning, but we need to
            // restore the frames state back after editing the frame
            setCurrentFrame(getCurrentFrame() - 1, false);
            frames.get(getCurrentFrame()).render(render, true, false);
            setCurrentFrame(getCurrentFrame() + 1, true);
        }

        frames.get(getCurrentFrame()).render(render, false, include_overlay);
    }

    /**
     * touch start event on the selected frame, user touched at this location
     *
     * @param touch position and id of touch
     */
    @Override
    public synchronized IInput onStartTouchEvent(Touch touch, boolean isIntercepted)
    {
        // Get figures via current frame on animation
        for( Figure e : frames.get(getCurrentFrame()).getFigures() )
        {
            IInput new_touch = e.onStartTouchEvent(touch, false);
            if( new_touch == null ) continue;

            // Selected a different figure?
            if( new_touch != touch_current && touch_current != null )
            {
                // locked on a different segment, cancel operation
                touch_current.onFinishTouchEvent();
            }

            touch_current = new_touch;

            // Notify selection change
            if (selection_changed_callback != null)
                selection_changed_callback.selectionChanged(new_touch);

            // touch accepted, reset background tap counter
            background_tap_count = 0;
            return (touch_current);
        }

        // Reset tap count if it took too long since last tap
        if( (System.currentTimeMillis() - background_tap_time) > DOUBLE_TAP_TO_ADD_FRAME_DURATION)
            background_tap_count = 0;

        // Track taps on background
        if( background_tap_count == 0 )
            background_tap_time = System.currentTimeMillis();
        background_tap_count += 1;

        if( background_tap_count == 2 )
        {
            if( System.currentTimeMillis() - background_tap_time < DOUBLE_TAP_TO_ADD_FRAME_DURATION )
            {
                if( isPlaying() == false )
                {
                    // Double tap detected add a frame
                    addFrame();
                }
                background_tap_count = 0;
            }
            else
                background_tap_count = 0;
        }

        return(null);
    }

    public synchronized IInput getSelectedSegment()
    {
        return touch_current;
    }

    /**
     * Send touch movement to selected segment.
     *
     * @param touch position and id of touch
     */
    @Override
    public synchronized void onTouchEvent(Touch touch)
    {
        // segment locked onto pointerID now activate
        if( touch_current != null )
            touch_current.onTouchEvent(touch);
    }

    /**
     * pointer released on selected segment.
     *
     * @param touch position and id of touch
     */
    @Override
    public synchronized void onEndTouchEvent(Touch touch)
    {
        if( touch_current != null )
            touch_current.onEndTouchEvent(touch);
    }

    /**
     * we lost touch / focus, cleanup state.
     */
    @Override
    public synchronized void onFinishTouchEvent()
    {
        // This should never be called on a animation
        throw new UnsupportedOperationException("This should not be called. It is used internally only");
    }

    /**
     * Set background color
     * @param color background color
     */
    public synchronized void setBackgroundColor(int color)
    {
        this.background_color = color;
    }

    /**
     * Get background color
     * @return background color
     */
    public synchronized int getBackgroundColor()
    {
        return background_color;
    }

    public void setSelectionChangedCallback( SelectionChanged callback )
    {
        this.selection_changed_callback = callback;
    }

    /**
     * Delete the current frame
     */
    public synchronized void deleteCurrentFrame()
    {
        if( isPlaying() )
            throw new UnsupportedOperationException("Can't delete frames while playing");

        if( frames.size() < 2 )
            throw new UnsupportedOperationException("Can't remove frame, there must always be a minimum of 1 frame");

        // Deleting the last frame moves the selection one step back. Otherwise the frame that
        // followed now takes the same index. skip_update=true stops the deleted frame's poses from
        // being saved into it.
        frames.remove(getCurrentFrame());
        if( getCurrentFrame() >= frames.size() )
            setCurrentFrame( getCurrentFrame() - 1, true);
        else
            setCurrentFrame( getCurrentFrame(), true );

        // Notify watchers
        for( int i =0; i < callbackEvents.size();i++)
        {
            callbackEvents.get(i).onSelectedFrameChanged( getCurrentFrame() );
        }
    }

    /**
     * Move to previous frame
     */
    public synchronized void previousFrame()
    {
        if( getCurrentFrame() <= 0 )
            throw new RuntimeException("Can't go to previous frame, it doesnt exist");

        setCurrentFrame( getCurrentFrame() - 1, false );

        // Notify watchers
        for( int i =0; i < callbackEvents.size();i++)
        {
            callbackEvents.get(i).onSelectedFrameChanged( getCurrentFrame() );
        }
    }

    /**
     * Move to next frame
     */
    public synchronized void nextFrame()
    {
        if( isAtEnd() )
            throw new RuntimeException("Can't go to next frame, it doesnt exist");

        setCurrentFrame( getCurrentFrame() + 1, false );

        // Notify watchers
        for( int i =0; i < callbackEvents.size();i++)
        {
            callbackEvents.get(i).onSelectedFrameChanged( getCurrentFrame() );
        }
    }

    public synchronized void gotoStart()
    {
        playback_tweening_index = 0;
        setCurrentFrame( 0, false );

        // Notify watchers
        for( int i =0; i < callbackEvents.size();i++)
        {
            callbackEvents.get(i).onSelectedFrameChanged( getCurrentFrame() );
        }
    }

    public synchronized void gotoEnd()
    {
        setCurrentFrame( getFrameCount() - 1, false );

        // Notify watchers
        for( int i =0; i < callbackEvents.size();i++)
        {
            callbackEvents.get(i).onSelectedFrameChanged( getCurrentFrame() );
        }
    }

    public synchronized boolean isAtEnd()
    {
        return (getCurrentFrame() >= (frames.size() - 1));
    }

    public synchronized boolean isAtStart()
    {
        return (getCurrentFrame() <= 0);
    }

    /**
     * Add a new frame after the current frame
     */
    public synchronized void addFrame()
    {
        if( isPlaying() )
            throw new UnsupportedOperationException("Can't add frames while playing");

        Frame newFrame = new Frame();

        int last_frame = getCurrentFrame();
        int next_frame = getCurrentFrame() + 1;

        // The new frame is inserted after the current one, and the selection moves first so that
        // the old frame saves its live edits. Only then are those states copied into the new frame
        // and applied.
        frames.add(next_frame, newFrame);
        setCurrentFrame(next_frame, false);
        newFrame.copyFrame(frames.get(last_frame));
        newFrame.apply();

        // Notify watchers
        for( int i =0; i < callbackEvents.size();i++)
        {
            callbackEvents.get(i).onSelectedFrameChanged( getCurrentFrame() );
            callbackEvents.get(i).onFrameAdded();
        }
    }

    /**
     * Get currently selected frame index
     * @return index of current frame
     */
    public synchronized int getCurrentFrame()
    {
        return this.currentFrame;
    }

    /**
     * set the currently selected frame index
     *
     * @param new_index including interpolation
     */
    private void setCurrentFrame(int new_index, boolean skip_update )
    {
        // Moving to the index that is already current does nothing, unless a static (interpolated)
        // pose is showing or the caller asks to skip the update. Those cases must still reapply
        // the stored frame.
        if( new_index == getCurrentFrame() && is_current_frame_static == false && skip_update == false )
            return;

        // The live figure poses are saved back into the frame being left, so edits are not lost.
        // This is skipped while a static pose is showing, because those poses are interpolated and
        // do not belong to any key frame. The bounds check covers the starting index of -1.
        if( is_current_frame_static == false && skip_update == false && getCurrentFrame() < frames.size() && getCurrentFrame() >= 0 )
            frames.get( getCurrentFrame() ).updateFrame();

        this.currentFrame = new_index;
        // Frames hold only references to shared Figure objects, so switching frames means applying
        // the stored states back onto those figures.
        this.frames.get( getCurrentFrame() ).apply();
        this.is_current_frame_static = false;
    }

    private void setStaticFrame( Frame frame )
    {
        // The real frame's poses are captured only once, before the first static pose replaces
        // them. Later tween steps leave that capture alone.
        if( is_current_frame_static == false )
        {
            frames.get( getCurrentFrame() ).updateFrame();
        }

        this.is_current_frame_static = true;
        frame.apply();
    }

    /**
     * returns the number of frames
     * @return number of frames in this animation
     */
    public synchronized int getFrameCount() { return frames.size(); }

    public void addEventsCallback( Events callback )
    {
        callbackEvents.add( callback );
    }

    /**
     * set looping enabled for player
     * @param yesno enabled / disabled
     */
    public void setLoopingEnabled( boolean yesno ) { this.player_looping_enabled = yesno; }

    /**
     * check if looping set
     * @return true if looping is enabled
     */
    public boolean isLoopingEnabled() {return player_looping_enabled; }

    /**
     * is playback active
     * @return true if yes
     */
    public boolean isPlaying() { return player_is_playing; }

    /**
     * set Interval per frame from start of animation to next frame
     * @param milliseconds milliseconds apart
     */
    public void setFrameInterval(int milliseconds )
    {
        playback_frame_interval = milliseconds;
        // The timer fires once per tween step. For example, 150 ms / 4 tweens gives a 37 ms tick,
        // truncated by the int cast. A tween count of 0 divides a float by zero.
        playback_timer.setInterval( (int)((float)playback_frame_interval / playback_tween_count));

        // The timer only picks up a new interval on restart, so any playback in progress is
        // stopped.
        if( isPlaying() )
            stop();
    }

    /**
     * get the duration between frames
     */
    public int getFrameInterval()
    {
        return playback_frame_interval;
    }

    /**
     * get TweenCount of animation
     */
    public int getTweenCount()
    {
        return playback_tween_count;
    }

    /**
     * Set number of intermediate frames between key frames
     * @param tween_count number of sub frames
     */
    public void setTweenCount( int tween_count )
    {
        playback_tween_count = tween_count;
        playback_timer.setInterval( (int)((float)playback_frame_interval / playback_tween_count));

        if( isPlaying() )
            stop();
    }

    /**
     * Start animation playback
     */
    public void play()
    {
        if( player_is_playing ) stop();

        if( isAtEnd() )
            throw new RuntimeException("Can't play from last frame");
        player_is_playing = true;

        // Edits on the current frame are saved before interpolation begins to read the stored
        // states.
        frames.get( getCurrentFrame() ).updateFrame();

        playback_tweening_index = 1;
        // With a tween count of 1, index 1 would already give a factor of 1, so playback starts at
        // 0 and the first tick just reapplies the current frame.
        if( playback_tweening_index > playback_tween_count - 1 )
            playback_tweening_index = 0;

        // Start animation on play back timer
        playback_timer.start();

        // Notify watchers
        for( int i =0 ; i < callbackEvents.size();i++ )
        {
            callbackEvents.get(i).onPlaybackStarted();
        }
    }

    /***
     * Stops playback
     */
    public void stop()
    {
        // Stop all playback activities
        player_is_playing = false;
        playback_timer.stop();

        // Restore non interpolated frame
        if( is_current_frame_static == true )
        {
            // Set selected frame to restore figure frame positions
            setCurrentFrame( getCurrentFrame(), true );

            // Refresh the selected frame of controller
            for( int i =0; i < callbackEvents.size(); i++ )
            {
                callbackEvents.get(i).onSelectedFrameChanged(getCurrentFrame());
            }
        }

        // Notify watchers
        for( int i =0 ; i < callbackEvents.size();i++ )
        {
            callbackEvents.get(i).onPlaybackFinished();
        }
    }
};
