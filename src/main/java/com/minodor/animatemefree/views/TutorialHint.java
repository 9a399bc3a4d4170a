/*
 * A hint panel with a message and one action button, built from the view_tutorial_hint layout. The
 * static factories set the message and callback in one call, and setAction and setMessage return
 * the same instance so the calls can be chained. A button tap calls the Callback if one is set.
 */
package com.minodor.animatemefree.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minodor.animatemefree.R;

public class TutorialHint extends RelativeLayout
{
    public TutorialHint( Context context )
    {
        super( context );
        init();
    }

    public TutorialHint( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    /**
     * The views are looked up straight after inflation, so setMessage and setAction can be used as
     * soon as the constructor returns.
     */
    void init()
    {
        View.inflate( getContext(), R.layout.view_tutorial_hint, this );

        button_skip = ( Button ) findViewById( R.id.button_skip );

        button_skip.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The callback is read at tap time, so it may be set or replaced after
                // construction, or left null to make the button do nothing.
                if ( callback != null )
                {
                    callback.onAction();
                }
            }
        } );

        text_message = ( TextView ) findViewById( R.id.text_message );

    }

    /**
     * Builds a hint from code with its message and button callback set. The button keeps the label
     * from the layout until setAction is called.
     */
    public static TutorialHint create( Context context, String message, Callback callback )
    {
        TutorialHint tutorialHint = new TutorialHint( context );
        tutorialHint.setMessage( message );
        tutorialHint.setCallback( callback );
        return tutorialHint;
    }

    /**
     * Does exactly the same as create.
     */
    public static TutorialHint createMessage( Context context, String message, Callback callback )
    {
        TutorialHint tutorialHint = new TutorialHint( context );
        tutorialHint.setMessage( message );
        tutorialHint.setCallback( callback );
        return tutorialHint;
    }

    /**
     * Replaces the button label and returns this, for chaining after create.
     */
    public TutorialHint setAction( String action )
    {
        button_skip.setText( action );
        return this;
    }

    public TutorialHint setMessage( String message )
    {
        text_message.setText( message );
        return this;
    }

    Button button_skip;

    Callback callback;

    public interface Callback
    {
        void onAction();
    }

    public void setCallback( Callback callback )
    {
        this.callback = callback;
    }

    TextView text_message;
}
