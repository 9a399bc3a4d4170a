/*
 * A square, touch-driven colour wheel that shows eight main colours as pie wedges, with a small
 * black-and-white disk in the middle. A tap on a wedge sets subPalete and shrinks the main wheel
 * into the centre. This reveals that colour's eight shades at full size, and a tap on a shade
 * passes it to the OnColorSelected callback. A tap in the centre opens the extra grey row or, once
 * a sub palette is showing, grows the main wheel back. isShowingMainPalete, subPalete,
 * mainCircleSize and isAnimationPlaying are shared between onTouchEvent, the two animate_ methods
 * and onDraw. The static selectColor wraps the view in a dialog that closes after a pick.
 */
package com.minodor.animatemefree.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.minodor.animatemefree.R;

public class ColorPicker extends View
{
    /**
     * Length in milliseconds of both the shrink and grow animations, passed to
     * ValueAnimator.setDuration.
     */
    final int ANIMATION_DURATION = 150;

    Paint paint = new Paint();

    /**
     * Used three ways: as the fraction of the radius that counts as a centre tap, as the scale the
     * main wheel shrinks to, and inside the inner-disk size formula in onDraw.
     */
    final float innerCirclePercent = 0.30f;

    /**
     * colors.length sets the wedge count everywhere: 360 / 8 gives a 45 degree sweep, and touch
     * angles are mapped to segments 0 to 7. Each entry also appears in the sub_palete_colors row
     * with the same index.
     */
    final int[] colors = new int[]{
            Color.parseColor( "#e74c3c" ),
            Color.parseColor( "#e67e22" ),
            Color.parseColor( "#f1c40f" ),
            Color.parseColor( "#2ecc71" ),
            Color.parseColor( "#1abc9c" ),
            Color.parseColor( "#3498db" ),
            Color.parseColor( "#9b59b6" ),
            Color.parseColor( "#34495e" ),
    };

    /**
     * Row r holds the shades shown when subPalete is r. Rows 0 to 7 line up with colors, and row 8
     * (greys) is reached only through a centre tap. Every row needs at least colors.length
     * entries, because onDraw and onTouchEvent index it up to colors.length - 1.
     */
    final int[][] sub_palete_colors = new int[][]{
            new int[]{
                    Color.parseColor( "#ef9a9a" ),
                    Color.parseColor( "#e57373" ),
                    Color.parseColor( "#ef5350" ),
                    Color.parseColor( "#e74c3c" ),
                    Color.parseColor( "#d32f2f" ),
                    Color.parseColor( "#d50000" ),
                    Color.parseColor( "#b71c1c" ),
                    Color.parseColor( "#8b1313" )
            },
            new int[]{
                    Color.parseColor( "#ffcc80" ),
                    Color.parseColor( "#ffb74d" ),
                    Color.parseColor( "#ffa726" ),
                    Color.parseColor( "#e67e22" ),
                    Color.parseColor( "#fb8c00" ),
                    Color.parseColor( "#e65100" ),
                    Color.parseColor( "#b84100" ),
                    Color.parseColor( "#852f00" )
            },
            new int[]{
                    Color.parseColor( "#fff59d" ),
                    Color.parseColor( "#ffee58" ),
                    Color.parseColor( "#ffff00" ),
                    Color.parseColor( "#fdd835" ),
                    Color.parseColor( "#fdd835" ),
                    Color.parseColor( "#fbc02d" ),
                    Color.parseColor( "#f9a825" ),
                    Color.parseColor( "#f57f17" )
            },
            new int[]{
                    Color.parseColor( "#a5d6a7" ),
                    Color.parseColor( "#89ca8c" ),
                    Color.parseColor( "#66bb6a" ),
                    Color.parseColor( "#43a047" ),
                    Color.parseColor( "#388e3c" ),
                    Color.parseColor( "#2e7d32" ),
                    Color.parseColor( "#1b5e20" ),
                    Color.parseColor( "#134217" )
            },
            new int[]{
                    Color.parseColor( "#b2dfdb" ),
                    Color.parseColor( "#80cbc4" ),
                    Color.parseColor( "#4db6ac" ),
                    Color.parseColor( "#1abc9c" ),
                    Color.parseColor( "#00897b" ),
                    Color.parseColor( "#00796b" ),
                    Color.parseColor( "#00695c" ),
                    Color.parseColor( "#004d40" )
            },
            new int[]{
                    Color.parseColor( "#b3e5fc" ),
                    Color.parseColor( "#81d4fa" ),
                    Color.parseColor( "#03a9f4" ),
                    Color.parseColor( "#3498db" ),
                    Color.parseColor( "#0288d1" ),
                    Color.parseColor( "#0277bd" ),
                    Color.parseColor( "#01579b" ),
                    Color.parseColor( "#013b69" )
            },
            new int[]{
                    Color.parseColor( "#e1bee7" ),
                    Color.parseColor( "#ce93d8" ),
                    Color.parseColor( "#ba68c8" ),
                    Color.parseColor( "#ba68c8" ),
                    Color.parseColor( "#9c27b0" ),
                    Color.parseColor( "#8e24aa" ),
                    Color.parseColor( "#6a1b9a" ),
                    Color.parseColor( "#4a148c" )
            },
            new int[]{
                    Color.parseColor( "#a1b4c6" ),
                    Color.parseColor( "#70869d" ),
                    Color.parseColor( "#46627e" ),
                    Color.parseColor( "#3d546b" ),
                    Color.parseColor( "#34495e" ),
                    Color.parseColor( "#2b4661" ),
                    Color.parseColor( "#123150" ),
                    Color.parseColor( "#14293e" )
            },
            new int[]{
                    Color.parseColor( "#ffffff" ),
                    Color.parseColor( "#eeeeee" ),
                    Color.parseColor( "#e0e0e0" ),
                    Color.parseColor( "#bdbdbd" ),
                    Color.parseColor( "#9e9e9e" ),
                    Color.parseColor( "#616161" ),
                    Color.parseColor( "#212121" ),
                    Color.parseColor( "#000000" )
            },
    };

    /**
     * isShowingMainPalete picks the touch behaviour and whether onDraw paints a sub palette.
     * subPalete is the row of sub_palete_colors in use, in the range 0 to colors.length.
     */
    boolean isShowingMainPalete = true;
    int subPalete = 0;

    /**
     * Builds a titled dialog with only a cancel button around the dialog_pick_color layout, which
     * must hold a ColorPicker with id color_picker. The caller's callback runs once a shade is
     * tapped.
     */
    public static void selectColor( Context context, final OnColorSelected callback )
    {
        AlertDialog.Builder ad = new AlertDialog.Builder( context );
        ad.setTitle( "Pick color" );
        View rootView = View.inflate( context, R.layout.dialog_pick_color, null );

        ad.setView( rootView );
        ad.setNegativeButton( android.R.string.cancel, null );
        // The dialog is created before the wrapper callback, so the anonymous class can capture it
        // as final and dismiss it.
        final Dialog dialog = ad.create();

        ( ( ColorPicker ) rootView.findViewById( R.id.color_picker ) ).setCallback( new OnColorSelected()
        {
            @Override
            public void onColorSelected( int color )
            {
                // A null callback is allowed: the pick is then dropped, but the dialog still
                // closes.
                if ( callback != null )
                {
                    callback.onColorSelected( color );
                }
                dialog.dismiss();
            }
        } );
        dialog.show();
    }

    public interface OnColorSelected
    {
        void onColorSelected( int color );
    }

    public ColorPicker( Context context )
    {
        super( context );
        init();
    }

    public ColorPicker( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    private void init()
    {
        paint.setAntiAlias( true );
        paint.setStyle( Paint.Style.FILL );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Touches are swallowed while a shrink or grow animation runs, so the state flags cannot
        // flip halfway through.
        if ( isAnimationPlaying ) { return true; }

        // Only ACTION_DOWN does anything. Returning true for every event keeps this view the
        // target of the whole gesture.
        switch ( event.getActionMasked() )
        {
            case MotionEvent.ACTION_DOWN:
                {
                    int x = ( int ) event.getX();
                    int y = ( int ) event.getY();

                    // Euclidean distance from the touch point to the centre of the square drawing
                    // area set in onSizeChanged.
                    float distanceFromCenter = ( float ) Math.sqrt( Math.pow( x - circleRect.centerX(), 2 ) + Math.pow( y - circleRect.centerY(), 2 ) );

                    // With a 400 px wheel the radius is 200, so a tap closer than 60 px (200 ×
                    // 0.30) counts as the centre.
                    boolean isInCircle = distanceFromCenter < circleRect.width() / 2f;
                    boolean isInInnerCircle = distanceFromCenter < ( circleRect.width() / 2f ) * innerCirclePercent;

                    if ( isInCircle )
                    {
                        if ( isInInnerCircle )
                        {
                            if ( isShowingMainPalete )
                            {
                                // the extra last sub palette (greys) is reached through the center
                                subPalete = colors.length;
                                animate_hideMainPalete();
                            }
                            else
                            {
                                animate_showMainPalete();
                            }
                        }
                        else
                        {
                            // Passing dx first and -dy second gives an angle measured clockwise
                            // from 12 o'clock, in the range -180 to 180. For example, a tap
                            // straight to the right gives 90.
                            float angle = ( float ) Math.toDegrees( Math.atan2( x - circleRect.centerX(), -y + circleRect.centerY() ) );

                            // Adds half a wedge (22.5 degrees) so that segment 0 is centred on 12
                            // o'clock rather than starting there, matching how onDraw places the
                            // wedges.
                            angle += ( 360f / colors.length ) / 2f;

                            // Wraps negative angles into the range 0 to 360. A tap just left of 12
                            // o'clock (-10 + 22.5 = 12.5) stays positive and lands in segment 0.
                            if ( angle < 0 )
                            {
                                angle += 360f;
                            }

                            // The right-hand tap traced above: 112.5 / 360 × 8 = 2.5, truncated to
                            // segment 2. The result is always in the range 0 to 7.
                            int segment = ( int ) ( angle / 360f * colors.length );

                            if ( isShowingMainPalete )
                            {
                                subPalete = segment;
                                animate_hideMainPalete();
                            }
                            else
                            {
                                // In sub-palette mode the same segment number picks the shade
                                // under the finger, from the row chosen when the wheel shrank.
                                selectColor( sub_palete_colors[ subPalete ][ segment ] );
                            }
                        }
                    }

                    break;
                }
        }

        return true;
    }

    /**
     * Forwards the shade to the listener set by setCallback. With no listener the tap does
     * nothing.
     */
    private void selectColor( int color )
    {
        if ( callback != null )
        {
            callback.onColorSelected( color );
        }
    }

    private OnColorSelected callback;


    public void setCallback( OnColorSelected callback )
    {
        this.callback = callback;
    }

    /**
     * isShowingMainPalete is cleared before the animation starts, so onDraw paints the full-size
     * sub palette behind the main wheel while it shrinks.
     */
    private void animate_hideMainPalete()
    {
        isShowingMainPalete = false;
        // mainCircleSize goes from 1 down to innerCirclePercent, with a redraw on each frame. At
        // the end the shrunk wheel fills the centre tap zone and works as the back button.
        ValueAnimator animator = ValueAnimator.ofFloat( 1, innerCirclePercent );
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                mainCircleSize = ( Float ) animation.getAnimatedValue();
                invalidate();
            }
        } );
        isAnimationPlaying = true;
        animator.addListener( new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart( Animator animation )
            {

            }

            @Override
            public void onAnimationEnd( Animator animation )
            {
                isAnimationPlaying = false;
            }

            @Override
            public void onAnimationCancel( Animator animation )
            {

            }

            @Override
            public void onAnimationRepeat( Animator animation )
            {

            }
        } );
        animator.setDuration( ANIMATION_DURATION );
        animator.setInterpolator( new AccelerateDecelerateInterpolator() );
        animator.start();
    }

    boolean isAnimationPlaying = false;

    /**
     * Unlike the hide path, isShowingMainPalete stays false until the grow finishes. The sub
     * palette therefore stays painted underneath, and the flag flips only in onAnimationEnd.
     */
    private void animate_showMainPalete()
    {

        ValueAnimator animator = ValueAnimator.ofFloat( innerCirclePercent, 1 );

        isAnimationPlaying = true;
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                mainCircleSize = ( Float ) animation.getAnimatedValue();
                invalidate();
            }
        } );
        animator.addListener( new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart( Animator animation )
            {

            }

            @Override
            public void onAnimationEnd( Animator animation )
            {
                isShowingMainPalete = true;
                isAnimationPlaying = false;
            }

            @Override
            public void onAnimationCancel( Animator animation )
            {

            }

            @Override
            public void onAnimationRepeat( Animator animation )
            {

            }
        } );
        animator.setDuration( ANIMATION_DURATION );
        animator.setInterpolator( new AccelerateDecelerateInterpolator() );
        animator.start();
    }

    /**
     * Scale of the main wheel relative to circleRect: 1 when fully shown, innerCirclePercent when
     * shrunk, and values in between while animating.
     */
    float mainCircleSize = 1f;


    /**
     * The largest square centred in the view. All drawing and hit-testing is measured from it.
     */
    RectF circleRect = new RectF();

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        // For a 600 × 400 view, size is 400, left is 100 and top is 0, so the wheel sits in the
        // middle horizontally.
        int size = Math.min( w, h );

        circleRect.left = ( w - size ) / 2;
        circleRect.right = circleRect.left + size;
        circleRect.top = ( h - size ) / 2;
        circleRect.bottom = circleRect.top + size;

    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        // Wedge angle shared with the touch mapping: 45 degrees for eight colours.
        final float sweep = ( 360f / colors.length );

        // The sub palette is drawn first at full size, so the main wheel painted next covers its
        // middle.
        if ( !isShowingMainPalete )
        {
            for ( int i = 0; i < colors.length; i++ )
            {
                paint.setColor( sub_palete_colors[ subPalete ][ i ] );
                RectF rectF = new RectF();

                float size = circleRect.width();

                rectF.left = circleRect.left + ( ( circleRect.width() - size ) / 2f );
                rectF.right = rectF.left + size;
                rectF.top = circleRect.top + ( ( circleRect.height() - size ) / 2f );
                rectF.bottom = rectF.top + size;
                // Canvas angles start at 3 o'clock. Subtracting 90 starts wedge 0 at 12 o'clock,
                // and subtracting half a sweep centres it there. Wedge 2 then runs from -22.5
                // around 3 o'clock, the same direction the touch code maps to segment 2. The extra
                // degree of sweep overlaps neighbouring wedges so no seams show between the
                // anti-aliased edges.
                canvas.drawArc(
                        rectF,
                        ( ( ( float ) i * sweep ) - ( sweep / 2f ) ) - 90,
                        sweep + 1,
                        true,
                        paint
                );
            }
        }

        for ( int i = 0; i < colors.length; i++ )
        {
            paint.setColor( colors[ i ] );
            RectF rectF = new RectF();

            // Shrinks the main wheel about the same centre as mainCircleSize animates.
            float size = circleRect.width() * mainCircleSize;

            rectF.left = circleRect.left + ( ( circleRect.width() - size ) / 2f );
            rectF.right = rectF.left + size;
            rectF.top = circleRect.top + ( ( circleRect.height() - size ) / 2f );
            rectF.bottom = rectF.top + size;
            canvas.drawArc(
                    rectF,
                    ( ( ( float ) i * sweep ) - ( sweep / 2f ) ) - 90,
                    sweep + 1,
                    true,
                    paint
            );
        }

        // At mainCircleSize 1 this gives 0.3 × 0.7 × (1 / 1.3) ≈ 0.1615, so the disk's diameter is
        // about 32% of the wheel, close to the 30% centre tap zone. At innerCirclePercent it gives
        // 0, so the disk vanishes once the wheel has shrunk.
        float innerCircleScale = innerCirclePercent * ( ( mainCircleSize - innerCirclePercent ) * ( mainCircleSize / ( 1f + innerCirclePercent ) ) );

        RectF innerCircleRectF = new RectF();

        // The scale is a radius as a fraction of the width, so it is doubled to get the diameter.
        float size = circleRect.width() * innerCircleScale * 2f;

        innerCircleRectF.left = circleRect.left + ( ( circleRect.width() - size ) / 2f );
        innerCircleRectF.right = innerCircleRectF.left + size;
        innerCircleRectF.top = circleRect.top + ( ( circleRect.height() - size ) / 2f );
        innerCircleRectF.bottom = innerCircleRectF.top + size;

        // The black half runs from 90 degrees (6 o'clock) clockwise through 9 o'clock to 12, which
        // is the left half.
        paint.setColor( Color.BLACK );

        canvas.drawArc(
                innerCircleRectF,
                90,
                180,
                true,
                paint );

        // The white half covers the remaining right side, from 12 o'clock through 3 to 6.
        paint.setColor( Color.WHITE );
        canvas.drawArc(
                innerCircleRectF,
                270,
                180,
                true,
                paint );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // Lets the base class resolve the measure specs, then trims the larger side so the view is
        // always square.
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        int width = getMeasuredWidth();
        int heigth = getMeasuredHeight();

        if ( width > heigth )
        {
            width = heigth;
        }
        else
        {
            heigth = width;
        }

        setMeasuredDimension( width, heigth );

    }
}
