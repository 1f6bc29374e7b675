/*
 * A timer slider moved by setting the whole view's X: at rest it sits at negative X so only its
 * right end lies inside the parent, dragging right picks a value, and a countdown slides it back
 * left while the value drops once a second. The touch listener turns the drag position into
 * currentValue using unit, which doLayout derives from the width; values above 10 switch the
 * labels to the custom value. resumeCountDown runs an ObjectAnimator on X plus a repeating Handler
 * tick, and clearProperties stops the tick and resets values, labels and position.
 */
package com.minotro.magicaca.component.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.component.style.ERoundRectDrawable;
import com.minotro.magicaca.protocol.ESliderDelegate;
import com.minotro.magicaca.tool.ETool;

public class ViewSlider extends EBaseView
{

    /////////////////////////////////////////////////////////////////////
    // my component

    public ESliderDelegate delegate = null;

    private boolean hasInit = false;

    /**
     * Number of value steps across the track; doLayout divides the track width by it to get unit.
     */
    private int maxValue = 15;

    private int currentValue = 0;

    /**
     * Shown instead of currentValue while m_isDisplayCustom is set; written only through
     * setCustomValue and clearProperties.
     */
    private int m_customValue = 0;

    private ViewTickBG m_container = null;

    private ImageView m_img_timer = null;

    private TextView m_txt_time = null;

    private TextView m_txt_balloon = null;

    /**
     * Touch X inside this view at ACTION_DOWN, subtracted from each move's raw X so the same point
     * of the view stays under the finger.
     */
    private float dragOffsetX = 0;

    private boolean isDrag = false;

    private int lastXpos = 0;

    private int minGap = 0;

    private boolean m_isDragable = true;

    private boolean m_isDisplayCustom = false;

    private int unit = 0;

    private Handler countDownHandler = new Handler();

    /**
     * Set from the start of a countdown until clearProperties or stopCountDown; while set, touches
     * are ignored and the tick reposts itself.
     */
    private boolean isCountDown = false;

    private ObjectAnimator m_ani = null;

    /////////////////////////////////////////////////////////////////////
    // main component

    public ViewSlider ( Context context )
    {
        super( context );
        doInit();
    }

    public ViewSlider ( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        doInit();
    }

    @Override protected void onSizeChanged ( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );
        doLayout();
    }

    public void doInit ()
    {
        if ( !hasInit )
        {
            hasInit = true;
            setWillNotDraw( false );
            initChildren();
            initEventListener();
        }
    }

    private void initChildren ()
    {
        int imageSize = (int)getRawSize( 34f );
        // slider
        int timerSize = (int)getRawSize( 40f );
        minGap = (int)getRawSize( 1f );
        // rect tick
        float[] bgCorner = { 0f, 0f, timerSize / 2, timerSize / 2, timerSize / 2, timerSize / 2, 0f, 0f };
        ERoundRectDrawable roundContainer = new ERoundRectDrawable( bgCorner, getColor( R.color.slider_bg ) );
        //////////////////////////////////////////
        // container
        m_container = new ViewTickBG( ctx );
        // The container fills the width at the bottom with height getRawSize(40f); the timer icon
        // and the time label both align to its right edge, the label drawn on top since it is
        // added later.
        RelativeLayout.LayoutParams layoutContainer = createLayout( ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    getRawSize( 40f ) );
        layoutContainer.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );
        m_container.setLayoutParams( layoutContainer );
        m_container.setBackground( roundContainer );
        addView( m_container );
        // image view
        m_img_timer = new ImageView( ctx );
        m_img_timer.setImageResource( R.drawable.timer );
        RelativeLayout.LayoutParams layoutTime = createLayout( imageSize, imageSize );
        layoutTime.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
        layoutTime.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE );
        layoutTime.rightMargin = (int)getRawSize( 5f );
        m_img_timer.setLayoutParams( layoutTime );
        m_container.addView( m_img_timer );
        // text view
        m_txt_time = new TextView( ctx );
        m_txt_time.setText( "00:00:00" );
        m_txt_time.setGravity( Gravity.CENTER );
        m_txt_time.setTextColor( getColor( R.color.shutter ) );
        RelativeLayout.LayoutParams layoutTxtTime = createLayout( timerSize * 2, timerSize );
        layoutTxtTime.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
        ERoundRectDrawable rountTxtTime = new ERoundRectDrawable( timerSize / 2, Color.WHITE );
        m_txt_time.setLayoutParams( layoutTxtTime );
        m_txt_time.setBackground( rountTxtTime );
        m_container.addView( m_txt_time );
        ///////////////////////////////////////////
        // m_txt_balloon
        m_txt_balloon = new TextView( ctx );
        m_txt_balloon.setBackgroundResource( R.drawable.balloon );
        m_txt_balloon.setGravity( Gravity.CENTER );
        m_txt_balloon.setTextColor( getColor( R.color.shutter ) );
        m_txt_balloon.setTextSize( 12 );
        RelativeLayout.LayoutParams layoutBalloon = new RelativeLayout.LayoutParams( (int)getRawSize( 50f ),
                                                                                     (int)getRawSize( 50f ) );
        m_txt_balloon.setLayoutParams( layoutBalloon );
        addView( m_txt_balloon );
    }

    public void setDragable ( boolean enable )
    {
        m_isDragable = enable;
    }

    private void initEventListener ()
    {
        setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch ( View v, MotionEvent event )
            {
                // ignore touches while disabled, multi touch or counting down
                if ( !m_isDragable || event.getPointerCount() > 1 || isCountDown )
                {
                    return false;
                }

                int action = event.getAction();
                int w = getWidth();
                int maxXpos = w - m_txt_time.getWidth();

                switch ( action )
                {
                    case MotionEvent.ACTION_CANCEL:
                    // On release or cancel a zero value hides the label and parks the view with
                    // only the timer icon and its margin showing; any other value leaves the view
                    // where the drag ended.
                    case MotionEvent.ACTION_UP:
                        isDrag = false;
                        dragOffsetX = 0;

                        if ( currentValue == 0 )
                        {
                            m_txt_time.setVisibility( View.GONE );
                            setX( -( w - m_img_timer.getWidth() - (int)getRawSize( 5f ) ) );
                        }
                        m_txt_balloon.setVisibility( View.GONE );

                        if ( delegate != null )
                        {
                            delegate.sliderActionEnd();
                        }

                        return false;

                    case MotionEvent.ACTION_DOWN:
                        isDrag = true;
                        // text view
                        m_txt_time.setVisibility( View.VISIBLE );
                        m_txt_balloon.setVisibility( View.VISIBLE );
                        dragOffsetX = event.getX();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if ( isDrag )
                        {
                            int rawX = Math.round( event.getRawX() );

                            // Moves under minGap from the last accepted X are skipped; ACTION_DOWN
                            // does not reset lastXpos, so the first move compares with the
                            // previous gesture's last position.
                            if ( Math.abs( rawX - lastXpos ) < minGap )
                            {
                                return false;
                            }

                            lastXpos = rawX;
                            // xpos is the new view X, clamped between -maxXpos and 0, where
                            // maxXpos is the width less the time label's width. Example: width
                            // 1000, label 240 and getRawSize(40f) 120 give maxXpos 760 and unit
                            // 58, so xpos -300 yields round(460 / 58) = 8.
                            float xpos = (float)lastXpos - dragOffsetX;

                            if ( xpos > 0 )
                            {
                                xpos = 0f;
                            }
                            else if ( xpos < -maxXpos )
                            {
                                xpos = -maxXpos;
                            }
                            currentValue = Math.round( ( maxXpos - Math.abs( xpos ) ) / unit );

                            // Above 10 the labels show the custom value and the delegate gets
                            // showCustomePanel(true); at 10 or less they show the dragged value
                            // and it gets false.
                            if ( currentValue > 10 )
                            {
                                m_isDisplayCustom = true;
                            }
                            else if ( currentValue <= 10 )
                            {
                                m_isDisplayCustom = false;
                            }

                            if ( m_isDisplayCustom )
                            {
                                updateValue( m_customValue );
                            }
                            else
                            {
                                updateValue( currentValue );
                            }

                            if ( delegate != null )
                            {
                                delegate.showCustomePanel( currentValue > 10 );
                            }
                            setX( xpos );
                            // Setting the balloon's X to -xpos cancels the view's own offset, so
                            // the balloon stays at X 0 of the parent while the view slides.
                            m_txt_balloon.setX( -xpos );
                            break;
                        }
                        return false;
                }

                // Consuming ACTION_DOWN and accepted moves keeps the rest of the gesture coming to
                // this listener; the other paths report false.
                return true;
            }
        } );
    }

    public boolean getIsDisplayCustom ()
    {
        return m_isDisplayCustom;
    }

    /**
     * val is not read: the text comes from m_customValue when m_isDisplayCustom is set, otherwise
     * from currentValue with the unit label appended.
     */
    private void updateValue ( int val )
    {
        String str;
        String balloonStr;

        if ( m_isDisplayCustom )
        {
            str = ETool.formatTimeToString( m_customValue );
            balloonStr = getString( R.string.slider_mark_custom );
        }
        else
        {
            str = ETool.formatTimeToString( currentValue );
            balloonStr = ( currentValue ) + getString( R.string.slider_mark_unit );
        }

        m_txt_time.setText( str );
        m_txt_balloon.setText( balloonStr );
    }

    /**
     * Runs on every size change, so a resize also resets the values and position through
     * clearProperties before unit is recomputed from the new width.
     */
    private void doLayout ()
    {
        m_container.rightMargin = (int)getRawSize( 40f );
        m_container.invalidate();
        clearProperties();
        unit = ( getWidth() - m_container.rightMargin ) / maxValue;
    }

    public void setCustomValue ( int val )
    {
        m_customValue = val;
        currentValue = val;
        updateValue( m_customValue );
    }

    /**
     * Decrements through setCustomValue, so m_customValue follows currentValue; at 0 nothing
     * changes.
     */
    public void minusCurrentValue ()
    {
        if ( currentValue > 0 )
        {
            setCustomValue( --currentValue );
        }
    }

    public int getCurrentValue ()
    {
        return currentValue;
    }

    public void startCountDown ()
    {
        resumeCountDown( currentValue, currentValue );
    }

    /**
     * maxValue and currentValue here are parameters hiding the fields of the same names, and unit
     * below is a local hiding the field; the field currentValue changes only through
     * minusCurrentValue. A call while already counting starts nothing, and a maxValue of 0 only
     * resets through clearProperties.
     */
    public void resumeCountDown ( int maxValue, int currentValue )
    {
        if ( isCountDown )
        {
            return;
        }

        if ( maxValue == 0 )
        {
            clearProperties();
            return;
        }

        isCountDown = true;

        // The view first jumps left one step per elapsed value, then animates to X -w over
        // currentValue seconds. Example: w 760, maxValue 10 and currentValue 6 give unit 76, a
        // 304-pixel jump, then a 6-second slide.
        int w = getWidth() - m_txt_time.getWidth();
        int unit = w / maxValue;
        int timeGap = maxValue - currentValue;
        int currentXpos = (int)( getX() + ( -1 * timeGap * unit ) );
        float targetXpos = -w;
        setX( currentXpos );
        m_ani = ObjectAnimator.ofFloat( this, "x", targetXpos );
        m_ani.setDuration( currentValue * 1000 );
        m_ani.addListener( new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart ( Animator animation )
            {
            }

            @Override
            public void onAnimationRepeat ( Animator animation )
            {
            }

            @Override
            public void onAnimationEnd ( Animator animation )
            {
                clearProperties();
                sendSliderCountDownEndMsg();
            }

            @Override
            public void onAnimationCancel ( Animator animation )
            {
                clearProperties();
                sendSliderCountDownEndMsg();
            }
        } );

        m_ani.start();

        if ( m_isDisplayCustom )
        {
            currentValue = m_customValue;
        }

        // The value drops once at once, then the Runnable drops it every 1000 ms and reposts while
        // isCountDown holds; at 0 the value stays put while the tick runs on until clearProperties
        // clears the queue. Starting at 8 shows 7 at once.
        minusCurrentValue();

        countDownHandler.postDelayed( new Runnable()
        {
            @Override
            public void run ()
            {
                minusCurrentValue();
                if ( isCountDown )
                {
                    countDownHandler.postDelayed( this, 1000 );
                }
            }
        }, 1000 );
    }

    /**
     * Cancelling a running animation triggers its cancel callback; the end message is then sent
     * here as well, even when no animation was running.
     */
    public void stopCountDown ()
    {
        if ( m_ani != null && m_ani.isRunning() )
        {
            m_ani.cancel();
        }
        isCountDown = false;

        sendSliderCountDownEndMsg();
    }

    private void sendSliderCountDownEndMsg ()
    {
        if ( delegate != null )
        {
            delegate.sliderCountDownEnd();
        }
    }

    /**
     * Parks the view at X -(width - getRawSize(40f)); it neither stops m_ani nor calls the
     * delegate.
     */
    private void clearProperties ()
    {
        isCountDown = false;
        countDownHandler.removeCallbacksAndMessages( null );
        currentValue = 0;
        m_customValue = 0;

        updateValue( 0 );
        m_txt_time.setVisibility( View.GONE );
        m_txt_balloon.setVisibility( View.GONE );

        float targetXpos = -( getWidth() - getRawSize( 40f ) );
        Log.d( "magicaca", "stop count down, set xpos  : " + targetXpos );
        setX( targetXpos );
    }
}
