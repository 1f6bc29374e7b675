/*
 * Runs a device screen where a toggle updates EGlobal.currentLed through ETool.bitTo1/bitTo0 and
 * sends it, left and right buttons set the direction, a seek bar sets the speed, and the circle
 * starts or stops a run tagged with currentAppMode 17. Each change becomes a list of EActionNode
 * writes passed to the hosting activity, which must implement ESubController. While a mode-17 run
 * is active, speed and direction changes are resent at once; otherwise they stay in m_speed and
 * m_direction until the next start. A broadcast received between onResume and onPause re-reads
 * EGlobal.sliderDirection to redraw the buttons.
 */
package com.minotro.magicaca.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.List;

public class FragmentCamera extends Fragment implements EFragmentController, ECircleDelegate
{
    private ESubController m_controller = null;

    private View m_view = null;

    // view components.
    private ViewCircle m_circle = null;
    private ToggleButton m_switch = null;
    private ImageView   m_btnLeft, m_btnRight   = null;
    private SeekBar m_slider = null;

    private Handler                 m_initHandler = new Handler();

    // command data.
    private int     m_speed = 10;
    /**
     * Holds 0x03 after toLeftView and 0x05 after toRightView. It is a boxed Byte, so the
     * comparisons with int literals unbox it and it must not be null.
     */
    private Byte    m_direction = 0x03;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        m_view = inflater.inflate(R.layout.fragment_camera, container, false);

        initChildren();
        onActionChanged();

        return m_view;
    }

    /**
     * Sets the button images from the shared EGlobal.sliderDirection; any value other than 0x03
     * and 0x05 leaves the images and m_direction unchanged.
     */
    private void onActionChanged()
    {
        switch (EGlobal.sliderDirection)
        {
            case 0x03:
                toLeftView();
                break;
            case 0x05:
                toRightView();
                break;
            default:
                break;
        }
    }

    protected void initChildren()
    {
        // Circle view
        m_circle = (ViewCircle) m_view.findViewById(R.id.circle);
        m_circle.delegate = this;

        // Switch button
        m_switch = (ToggleButton) m_view.findViewById(R.id.btnSwitch);
        m_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Starts from the shared LED byte and stores the result back in
                // EGlobal.currentLed, so the node sends the updated value.
                byte led = (byte)EGlobal.currentLed;

                if(isChecked)
                {
                    led = ETool.bitTo1(led, (byte)1);
                }
                else
                {
                    led = ETool.bitTo0(led, (byte)1);
                }

                EGlobal.currentLed = led;

                List<EActionNode> actionNodes = new ArrayList<EActionNode>();
                actionNodes.add(new EActionNode("0000fffe-0000-1000-8000-00805f9b34fb", new byte[]{(byte)EGlobal.currentLed}));
                m_controller.triggerAction(actionNodes);
            }
        });

        // Trigger buttons
        m_btnLeft = (ImageView) m_view.findViewById(R.id.btnLeft);
        m_btnLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                triggerLeft();
            }
        });
        m_btnRight = (ImageView) m_view.findViewById(R.id.btnRight);
        m_btnRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                triggerRight();
            }
        });

        // slider
        m_slider = (SeekBar)m_view.findViewById(R.id.slider);
        // The bar's maximum of 160 matches the upper clamp in updateAction; the lower bound of 10
        // is enforced there, not by the bar.
        m_slider.setMax(160);
        m_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Sends only when the touch ends, not on every progress change; updateAction then
                // re-reads and clamps the value.
                m_speed = seekBar.getProgress();
                updateAction();
            }
        });

        // update view.
        m_initHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                m_circle.doLayout();
                m_circle.requestLayout();
            }
        }, 100);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        m_controller = (ESubController) activity;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered here and removed in onPause, so the pair stays balanced; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter();
        filter.addAction("EMSG_ACTION_CHANGED");
        // From Android 13 on, an export flag is passed, and RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }

        // Reads mask 0x02 of the shared LED byte. setChecked calls the change listener when the
        // state actually changes, which sends an LED node.
        m_switch.setChecked((EGlobal.currentLed & 0x02) == 2);

        if(isRunning())
        {
            // in running
            m_slider.setProgress(EGlobal.currentMaxShotTimes);
            m_circle.setCircleSelected(true);
            m_circle.openShutter();
        }
        else
        {
            // in reset
            taskCompleteHandler();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        getActivity().unregisterReceiver(receiver);
    }

    private boolean isRunning()
    {
        return EGlobal.isRunning && (EGlobal.currentAppMode == 17);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Compared case-insensitively against the action registered in onResume.
            if(intent.getAction().equalsIgnoreCase("EMSG_ACTION_CHANGED"))
            {
                onActionChanged();
            }
        }
    };

    protected void toLeftView()
    {
        m_btnLeft.setImageResource(R.drawable.slider_btn_left_active);
        m_btnRight.setImageResource(R.drawable.slider_btn_right);
        m_direction = 0X03;
    }

    protected void toRightView()
    {
        m_btnLeft.setImageResource(R.drawable.slider_btn_left);
        m_btnRight.setImageResource(R.drawable.slider_btn_right_active);
        m_direction = 0X05;
    }

    /**
     * Each button press redraws the buttons, records the direction and, if a run is active,
     * resends speed and direction.
     */
    protected void triggerLeft()
    {
        toLeftView();
        updateAction();
    }

    protected void triggerRight()
    {
        toRightView();
        updateAction();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Circle View Event.
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void circleUpHandler()
    {
        triggerAction();
    }

    @Override
    public void circlePressed()
    {

    }

    @Override
    public void circleClickCancel()
    {

    }

    /**
     * Start/stop toggle. When idle it sends the setup nodes and then the 0000fff1 node carrying
     * the direction byte; when running it sends 0000fff1 with 0x02 and deselects the circle 100 ms
     * later.
     */
    protected void triggerAction()
    {
        if(EGlobal.isPreviewMode)
        {
            // just preview build's settings
            m_circle.flushShutter();
        }
        else
        {
            if(EGlobal.isRunning && EGlobal.currentAppMode != 17)
            {
                m_controller.showPopMessage(getString(R.string.pop_msg_other_task_running), getString(R.string.pop_msg_check), 1);
            }
            else
            {
                List<EActionNode> actionNodes = new ArrayList<EActionNode>();
                if(!isRunning())
                {
                    // init data to device.
                    actionNodes.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[]{0x06}));
                    actionNodes.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb", ETool.adaptorAppModeWithNoParam(17)));
                    actionNodes.add(new EActionNode("0000fff6-0000-1000-8000-00805f9b34fb", ETool.intToLSBBytes(m_speed)));
                    actionNodes.add(new EActionNode("0000fffe-0000-1000-8000-00805f9b34fb", new byte[]{(byte)EGlobal.currentLed}));

                    // The direction byte starts at 0x01 and is adjusted by ETool.bitTo1/bitTo0 at
                    // positions 2 and 3. With 0x04 it gets bitTo0 at 2; with 0x03 it gets bitTo1
                    // at 2 and bitTo0 at 3; any other value, such as 0x05, gets bitTo1 at both.
                    // updateAction repeats the same rule.
                    byte action = 0x01;
                    if(m_direction == 0x04)
                    {
                        action = ETool.bitTo0(action, (byte)0x02);
                    }
                    else
                    {
                        action = ETool.bitTo1(action, (byte)0x02);
                        if(m_direction == 0x03)
                        {
                            action = ETool.bitTo0(action, (byte)0x03);
                        }
                        else
                        {
                            action = ETool.bitTo1(action, (byte)0x03);
                        }
                    }

                    actionNodes.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[]{action}));
                    // trigger action.
                    m_controller.triggerAction(actionNodes);

                    // The circle is selected at once on start, while the stop path delays the
                    // deselect.
                    m_circle.setCircleSelected(true);
                }
                else
                {
                    actionNodes.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[]{0x02}));
                    m_controller.triggerAction(actionNodes);
                    m_initHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_circle.setCircleSelected(false);
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Clamps speed into 10..160, so progress 4 becomes 10. It sends only while this screen's
     * mode-17 run is active; when idle, the values wait for the next triggerAction.
     */
    protected void updateAction()
    {
        // speed parameter.
        m_speed = m_slider.getProgress();
        if(m_speed < 10)
            m_speed = 10;
        else if(m_speed > 160)
            m_speed = 160;

        if(isRunning())
        {
            List<EActionNode> actionNodes = new ArrayList<EActionNode>();
            actionNodes.add(new EActionNode("0000fff6-0000-1000-8000-00805f9b34fb", ETool.intToLSBBytes(m_speed)));

            byte action = 0x01;
            if(m_direction == 0x04)
            {
                action = ETool.bitTo0(action, (byte)0x02);
            }
            else
            {
                action = ETool.bitTo1(action, (byte)0x02);
                if(m_direction == 0x03)
                {
                    action = ETool.bitTo0(action, (byte)0x03);
                }
                else
                {
                    action = ETool.bitTo1(action, (byte)0x03);
                }
            }

            actionNodes.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[]{action}));
            // trigger action.
            m_controller.triggerAction(actionNodes);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // EGlobal Event Handlers.
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getAppMode()
    {
        // Compared against EGlobal.currentAppMode in isRunning and triggerAction.
        return 17;
    }

    @Override
    public void shotTimesUpdateHandler()
    {

    }

    @Override
    public void taskLeftTimeUpdateHandler()
    {

    }

    @Override
    public void taskCompleteHandler()
    {
        // The null check lets the reset run before the circle has been looked up.
        if(m_circle != null)
        {
            m_circle.closeShutter();
            m_circle.setCircleSelected(false);
        }
    }

    @Override
    public void setFocusOut() {

    }

    @Override
    public void doInit()
    {

    }

    @Override
    public void gloablTimerStepHandler()
    {

    }

    @Override
    public void hideKeyBoard() {

    }
}
