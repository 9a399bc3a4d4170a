/*
 * A bar that lets the user step through the frames of an Animation and shows the current frame
 * number. A short press on the back or next button moves one frame, and a long press jumps to the
 * first or last frame. setAnimation must be called before the buttons act. After that, the
 * Animation's onSelectedFrameChanged event keeps the buttons' enabled states and the frame number
 * in sync.
 */
package com.minodor.animatemefree.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.structure.animation.Animation;

public class FrameController extends FrameLayout
{
    public FrameController( Context context )
    {
        super( context );
        init();
    }

    public FrameController( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    Animation animation;
    ImageButton button_next;
    ImageButton button_back;

    TextView text_frame;

    /**
     * Stores the animation, refreshes the controls right away and registers for frame-change
     * events. Each call registers another Events callback on the animation passed in.
     */
    public void setAnimation( Animation animation )
    {
        this.animation = animation;

        updateButtonStates( animation.getCurrentFrame() );

        animation.addEventsCallback( new Animation.Events()
        {
            @Override
            public void onPlaybackStarted()
            {

            }

            @Override
            public void onPlaybackFinished()
            {

            }

            @Override
            public void onSelectedFrameChanged( int newFrame )
            {
                updateButtonStates( newFrame );
            }

            @Override
            public void onFrameAdded()
            {

            }
        } );
    }

    /**
     * Disables back at the first frame and next at the last frame. The frame index is zero-based,
     * so index 0 is shown as "1".
     */
    private void updateButtonStates( int newFrame )
    {
        button_next.setEnabled( !animation.isAtEnd() );
        button_back.setEnabled( !animation.isAtStart() );

        text_frame.setText( Integer.toString( newFrame + 1 ) );
    }

    private void init()
    {
        // The layout is inflated even in the editor preview. Only the view lookups and listeners
        // are skipped there.
        View.inflate( getContext(), R.layout.view_frame_controller, this );

        if ( isInEditMode() ) { return; }

        button_next = ( ImageButton ) findViewById( R.id.button_next );
        // The back button is the view with id button_beginning in this layout.
        button_back = ( ImageButton ) findViewById( R.id.button_beginning );

        button_back.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if ( animation != null )
                {
                    animation.previousFrame();
                }
            }
        } );


        button_next.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if ( animation != null )
                {
                    animation.nextFrame();
                }
            }
        } );


        // Returning true consumes the long press, so the short-click handler does not also step
        // one frame when the finger lifts.
        button_back.setOnLongClickListener( new OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                if ( animation != null )
                {
                    animation.gotoStart();
                }
                return true;
            }
        } );


        button_next.setOnLongClickListener( new OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                if ( animation != null )
                {
                    animation.gotoEnd();
                }
                return true;
            }
        } );

        text_frame = ( TextView ) findViewById( R.id.text_frame );
    }

}
