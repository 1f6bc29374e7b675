/*
 * Draws a two-state pill switch: a white knob slides over one of two labels and highlights that
 * label's text. A click flips the state unless switching is disabled. Every setOn call, including
 * the one made after each size change, animates the knob and notifies the delegate. The delegate
 * receives the state even when it did not change.
 */
package com.minotro.magicaca.component.main;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.component.style.ERoundRectDrawable;
import com.minotro.magicaca.protocol.ESwitchDelegate;

public class ViewSwitch extends EBaseView{

    /**
     * Called from setOn with the new state. It is also called on every layout pass, so handlers
     * must tolerate repeated calls with the same value.
     */
    public ESwitchDelegate delegate = null;

    /**
     * Guards initChildren so the child views are built only once, whichever constructor runs.
     */
    private boolean hasInit = false;
    private RelativeLayout m_button = null;
    private TextView m_txt_on = null;
    private TextView m_txt_off = null;

    /**
     * When false, clicks are ignored, but setOn can still change the state.
     */
    private boolean m_switchEnable = true;

    public ViewSwitch(Context context) {
        super(context);
        doInit();
    }

    public ViewSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit();
    }

    private void doInit() {
        if (!hasInit){
            hasInit = true;
            initChildren();
        }
    }

    public void setSwitchEnabled(boolean enable){
        m_switchEnable = enable;
    }

    private void initChildren(){
        ERoundRectDrawable bg = new ERoundRectDrawable(getRawSize(40) / 2.0f, getColor(R.color.menu_item_bg));
        setBackground(bg);

        m_button = new RelativeLayout(ctx);
        ERoundRectDrawable btnBg = new ERoundRectDrawable(getRawSize(40) / 2.0f, Color.WHITE);

        // The knob is 60 raw units wide, the same width as each label, so it covers exactly one
        // label.
        RelativeLayout.LayoutParams layoutButton = createLayout(getRawSize(60), RelativeLayout.LayoutParams.MATCH_PARENT);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This reads the field on, which starts true, so the first click switches to off.
                if (m_switchEnable) setOn(!on);
            }
        });


        m_button.setLayoutParams(layoutButton);
        m_button.setBackground(btnBg);
        // The knob is added before the labels, so the labels are drawn on top of it and stay
        // readable.
        addView(m_button);

        m_txt_on = new TextView(ctx);
        m_txt_on.setTextColor(Color.BLACK);
        m_txt_on.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams layoutTxtOn = createLayout(getRawSize(60), RelativeLayout.LayoutParams.MATCH_PARENT);

        layoutTxtOn.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        m_txt_on.setLayoutParams(layoutTxtOn);
        addView(m_txt_on);

        m_txt_off = new TextView(ctx);
        m_txt_off.setTextColor(Color.BLACK);
        m_txt_off.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams layoutTxtOff = createLayout(getRawSize(60), RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutTxtOff.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        m_txt_off.setLayoutParams(layoutTxtOff);
        addView(m_txt_off);
    }

    /**
     * Knob animation. setOn ends a running one before starting the next, so the knob jumps to the
     * previous target first.
     */
    private ObjectAnimator ani = null;
    /**
     * Starts true, so a new switch shows the on state until someone calls setOn(false).
     */
    private boolean on = true;
    public void setOn(boolean on) {
        this.on = on;
        if (ani != null && ani.isRunning())
        {
            ani.end();
        }

        float xpos = 0;
        if (on)
        {
            m_txt_on.setTextColor(getColor(R.color.shutter));
            m_txt_off.setTextColor(Color.BLACK);
        }
        else
        {
            // The off position is half the current width. Before layout the width is 0, which is
            // why onSizeChanged calls setOn again once the size is known.
            xpos = getWidth() / 2;
            m_txt_off.setTextColor(getColor(R.color.shutter));
            m_txt_on.setTextColor(Color.BLACK);
        }

        // Animates only the knob's x property, over 100 ms. The highlight colours change at once.
        ani = ObjectAnimator.ofFloat(m_button, "x", xpos);
        ani.setDuration(100);
        ani.start();

        // Trigger event
        if (delegate != null)
        {
            delegate.switchChangedHandler(this.on);
        }
    }

    public boolean getOn(){
        return on;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-applying the state puts the knob where the new width needs it. This also fires the
        // delegate.
        doLayout();
    }

    public void doLayout(){
        setOn(on);
    }

    public void setOnText(String text){
        this.m_txt_on.setText(text);
    }

    public void setOffText(String text){
        this.m_txt_off.setText(text);
    }
}
