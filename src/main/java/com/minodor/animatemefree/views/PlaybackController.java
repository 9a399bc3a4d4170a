/*
 * A play/pause button plus a rewind button for an Animation. The play button toggles playback and
 * swaps its icon to pause. The icon goes back to play when the Animation reports
 * onPlaybackFinished. setAnimation must be called before either button has any effect.
 */
package com.minodor.animatemefree.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.structure.animation.Animation;

public class PlaybackController extends FrameLayout
{
    public PlaybackController( Context context )
    {
        super( context );
        init();
    }

    public PlaybackController( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    Animation animation;
    ImageButton button_play;

    /**
     * Keeps the animation for the click handlers and registers for playback events. Only
     * onPlaybackFinished is used, to restore the play icon.
     */
    public void setAnimation( Animation animation )
    {
        this.animation = animation;

        animation.addEventsCallback( new Animation.Events()
        {
            @Override
            public void onPlaybackStarted()
            {

            }

            @Override public void onSelectedFrameChanged( int newFrame )
            {

            }

            @Override
            public void onPlaybackFinished()
            {
                button_play.setImageResource( R.drawable.ic_action_play );
            }

            @Override
            public void onFrameAdded()
            {

            }
        } );
    }

    private void init()
    {
        // In the editor preview nothing is inflated, so the view stays empty.
        if ( isInEditMode() ) { return; }

        View.inflate( getContext(), R.layout.view_playback_controller, this );

        button_play = ( ImageButton ) findViewById( R.id.button_play );

        button_play.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Playback is ignored for an animation with zero or one frame, so the icon never
                // changes in that case.
                if ( animation != null && animation.getFrameCount() > 1 )
                {
                    if ( animation.isPlaying() )
                    {
                        // Stopping does not change the icon here. The icon only reverts when
                        // onPlaybackFinished fires.
                        animation.stop();
                    }
                    else
                    {
                        button_play.setImageResource( R.drawable.ic_action_pause );
                        // If the last frame is already showing, play first rewinds, so playback
                        // starts from frame one instead of ending straight away.
                        if ( animation.isAtEnd() )
                        {
                            animation.gotoStart();
                        }
                        animation.play();
                    }
                }
            }
        } );

        findViewById( R.id.button_beginning ).setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if ( animation != null )
                {
                    animation.gotoStart();
                }
            }
        } );
    }


}
