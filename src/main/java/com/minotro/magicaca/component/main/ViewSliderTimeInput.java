/*
 * Builds a panel holding a switch and a three-field time input, and reports its content as one
 * countdown number. The switch chooses between a countdown (limits 99, 59, 59) and a clock time of
 * day (limits 23, 59, 59). Each mode keeps its own last entered values, so toggling brings back
 * what was typed before. Input edits flow through timeChangedHandler into the saved values and on
 * to the outer delegate. getValue turns the saved values into a count that callers read after the
 * change event.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.component.style.ERoundRectDrawable;
import com.minotro.magicaca.protocol.ESwitchDelegate;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.ETool;

import java.util.Calendar;

public class ViewSliderTimeInput extends EBaseView implements ESwitchDelegate, ETimeInputDelegate
{
    /**
     * Receives every time change from the inner input, always with id 0.
     */
    public ETimeInputDelegate delegate = null;

    private ViewSwitch m_switch = null;
    private ViewTimeInput m_input = null;

    /**
     * Saved values for each mode. They are stored in the reverse order of m_input.getValues() and
     * are reversed again before formatting.
     */
    private int[] lastCountDown = new int[]{0, 0, 0};
    private int[] lastTimePoint	= new int[]{0, 0, 0};
    private int[] maxCountDown  = new int[]{99, 59, 59};
    private int[] maxTimePoints = new int[]{23, 59, 59};

    /**
     * Set once the time-of-day values have been seeded from the clock, so the seeding happens only
     * the first time the switch goes off.
     */
    private boolean m_isFirstChange = false;

    public ViewSliderTimeInput(Context context) {
        super(context);
        doInit();
    }

    public ViewSliderTimeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Scale to fit
        setScaleX(EGlobal.scale);
        setScaleY(EGlobal.scale);
    }

    protected void doInit(){
        initChildren();
    }

    protected void initChildren(){

        // Rounded background
        ERoundRectDrawable bg = new ERoundRectDrawable(30, getColor(R.color.slider_bg));
        setBackground(bg);

        // Consume all touch events
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the panel, so touches do not pass through
                // to views behind it.
                return true;
            }
        });

        View layout = LayoutInflater.from(ctx).inflate(R.layout.comp_input_slider, null);
        // The layout is inflated with no parent, so it has no layout params of its own; these make
        // it fill the panel.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        addView(layout);

        m_switch = (ViewSwitch) layout.findViewById(R.id.input_slider_switch);
        m_switch.setOnText(getString(R.string.slider_switch_on));
        m_switch.setOffText(getString(R.string.slider_switch_off));
        m_switch.delegate = this;

        m_input = (ViewTimeInput) layout.findViewById(R.id.input_slider_time);
        m_input.delegate = this;
        m_input.setLineColor(Color.LTGRAY);
        m_input.setBgColor(Color.TRANSPARENT);

    }

    /**
     * ViewSwitch calls this on every setOn, including the re-layout after a size change, so the
     * current mode's limits and values are applied again each time. The watcher limits are set
     * before the values.
     */
    public void switchChangedHandler(boolean on){
        if (on)
        {
            m_input.updateWatcher(maxCountDown);
            m_input.updateInputValues(lastCountDown);
        }
        else
        {
            if (!m_isFirstChange)
            {
                m_isFirstChange = true;
                // The first switch to clock mode starts at the current wall-clock time instead of
                // 0:00:00. Later switches restore the last entered time point.
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);
                int sec = c.get(Calendar.SECOND);
                lastTimePoint = new int[]{hour, min, sec};
            }
            m_input.updateWatcher(maxTimePoints);
            m_input.updateInputValues(lastTimePoint);
        }
    }

    /**
     * A first call only clears focus from the input. A call when the input has no focus hides the
     * whole panel.
     */
    public void setFocusOut(){
        if (m_input.hasFocus()){
            m_input.setFocusOut();
        }else{
            this.setVisibility(View.INVISIBLE);
        }

    }

    public void timeChangedHandler(int id){
        // Back up last value here
        if (m_switch.getOn())
        {
            // The saved values go into the slot of whichever mode the switch shows now, so the
            // other mode keeps its values.
            lastCountDown = revertArray(m_input.getValues());
        }
        else
        {
            lastTimePoint = revertArray(m_input.getValues());
        }

        // Send to main value change
        if (delegate != null)
        {
            delegate.timeChangedHandler(0);
        }
    }

    /**
     * Returns a new array in reverse order, for example {1, 2, 3} becomes {3, 2, 1}. The source is
     * left unchanged.
     */
    private int[] revertArray(int[] source){
        int[] result = new int[source.length];
        int index = 0;
        for (int i = source.length - 1;i >= 0; i--)
        {
            result[index] = source[i];
            index++;
        }
        return result;
    }

    /**
     * Reads only the saved values, not the live fields, so it reflects the state as of the last
     * timeChangedHandler call.
     */
    public int getValue(){
        int result;
        if (m_switch.getOn())
        {
            result = ETool.formatTime(revertArray(lastCountDown));
        }
        else
        {
            // Format two clock
            int inputTimeTotal = ETool.formatTime(revertArray(lastTimePoint));
            int currentTime = ETool.formatTime(ETool.getCurrentTime());

            // Guess next day
            if (inputTimeTotal < currentTime){
                // A target time earlier than now is taken as tomorrow. For example, input 3600 and
                // now 82800 give 3600 + 86400 − 82800 = 7200.
                inputTimeTotal += 24 * 60 * 60;
            }

            // Count down
            result = inputTimeTotal - currentTime;
        }
        return result;
    }
}
