/*
 * Builds and sends either an automatic or a manual run as an ordered list of EActionNode writes,
 * handed to the hosting activity, which must implement ESubController. The switch chooses the
 * mode: an automatic run takes its length from m_input_circleTime and its delay from the slider,
 * while a manual run is counted up here, one step per global timer tick. triggerAction is the
 * single start/stop toggle. It checks EGlobal preview and running state, builds the list with
 * getActions, and locks the inputs until taskCompleteHandler or the stop branch unlocks them.
 * Shared state lives in EGlobal, and this fragment tags its runs with currentAppMode 2.
 */
package com.minotro.magicaca.view;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.component.main.ViewSimpleInfo;
import com.minotro.magicaca.component.main.ViewSlider;
import com.minotro.magicaca.component.main.ViewSliderTimeInput;
import com.minotro.magicaca.component.main.ViewSwitch;
import com.minotro.magicaca.component.main.ViewTimeBuildInput;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ESliderDelegate;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.protocol.ESwitchDelegate;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.EColor;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.List;

// build subView
public class FragmentBuild extends Fragment implements EFragmentController, ECircleDelegate, ETimeInputDelegate, ESliderDelegate, ESwitchDelegate
{
    private View                        m_view = null;
    /**
     * Set in onAttach from the hosting activity, and every device command and popup goes through
     * it; an activity that does not implement ESubController makes the cast throw
     * ClassCastException.
     */
    private ESubController              m_controller = null;

    private ViewCircle                  m_circle = null;
    private ViewSlider                  m_slider = null;
    private ViewSwitch                  m_switch = null;
    private TextView                    m_tips = null;
    private ViewSimpleInfo              m_infoLeftTime = null;
    private ViewSimpleInfo              m_infoUsedTime = null;
    private ViewSliderTimeInput         m_sliderInput = null;
    private ViewTimeBuildInput          m_input_circleTime = null;

    /**
     * Created with no looper argument, so the delayed circle relayout in initChildren runs on the
     * thread that built this fragment.
     */
    private Handler                     m_initHandler = new Handler();

    /**
     * Mirrors the switch and is true when the switch is off; only switchChangedHandler sets it.
     */
    private boolean                     m_isManual      = true;
    /**
     * True only for a manual run started by triggerAction; while it is set, each
     * gloablTimerStepHandler call adds one to m_manualTime.
     */
    private boolean                     m_needAddTime   = false;
    /**
     * Timer steps counted in the current manual run, reset to 0 at each start and in
     * taskCompleteHandler.
     */
    private int                         m_manualTime    = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        m_view = inflater.inflate(R.layout.fragment_build, container, false);

        // Children must be looked up here, because onResume and the handlers use m_switch,
        // m_circle and the inputs directly.
        initChildren();
        initEventListener();

        return m_view;
    }

    @Override
    public void doInit()
    {

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        m_controller = (ESubController)activity;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Runs on both hide and show, so whenever no mode-2 run is active the view is reset and
        // leftovers of a finished run are cleared.
        if(!isRunning())taskCompleteHandler();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Restores the running look after the view is recreated. A positive
        // EGlobal.currentDuration means an automatic run, so the switch is turned on and the
        // duration is shown; otherwise the switch stays off. The duration input stays locked
        // either way.
        if(isRunning())
        {
            if(EGlobal.currentDuration > 0)
            {
                m_switch.setOn(true);
                m_input_circleTime.setValue(EGlobal.currentDuration);
            }
            else
            {
                m_switch.setOn(false);
            }

            // in running
            m_circle.setCircleSelected(true);
            m_circle.openShutter();
            m_input_circleTime.setEditable(false);
        }
        else
        {
            // in reset
            taskCompleteHandler();
        }
    }

    private boolean isRunning()
    {
        // A run counts as this fragment's only when the shared mode is 2, so a run started from
        // another screen leaves this false and onResume resets the view.
        return EGlobal.isRunning && (EGlobal.currentAppMode == 2);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Init methodes
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void initChildren()
    {
        // cricle config
        m_circle = (ViewCircle)m_view.findViewById(R.id.build_circle);
        m_circle.delegate = this;

        // switch config
        m_switch = (ViewSwitch)m_view.findViewById(R.id.build_switch);
        m_switch.delegate = this;
        // The on state is the automatic run and the off state the manual one; getActions and the
        // circle handlers read m_switch.getOn to choose.
        m_switch.setOnText(getString(R.string.switch_auto));
        m_switch.setOffText(getString(R.string.switch_manual));

        // tips
        m_tips = (TextView)m_view.findViewById(R.id.build_tips);

        // information.
        m_infoLeftTime = (ViewSimpleInfo)m_view.findViewById(R.id.build_info_left_time);
        m_infoLeftTime.setData(getString(R.string.info_left_time), "00:00:00");
        m_infoUsedTime = (ViewSimpleInfo)m_view.findViewById(R.id.build_info_used_time);
        m_infoUsedTime.setData(getString(R.string.info_used_time), "00:00:00");

        // slider control.
        m_slider = (ViewSlider)m_view.findViewById(R.id.build_slider);
        m_slider.delegate = this;
        m_sliderInput = (ViewSliderTimeInput)m_view.findViewById(R.id.build_slider_input);
        m_sliderInput.delegate = this;
        // Hidden at start; showCustomePanel reveals it and hands its value to the slider.
        m_sliderInput.setVisibility(View.INVISIBLE);

        // circle time input.
        m_input_circleTime = (ViewTimeBuildInput)m_view.findViewById(R.id.build_circileTime);
        // timeChangedHandler receives this id from the duration input, which selects its case 1.
        m_input_circleTime.id = 1;
        m_input_circleTime.delegate = this;
        m_input_circleTime.setTitle(getString(R.string.input_title_build));
        m_input_circleTime.setBgColor(android.R.color.transparent);
        m_input_circleTime.setLineColor(Color.LTGRAY);

        // init with default value
        m_switch.setOn(false);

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

    private void initEventListener()
    {

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // event handlers
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void switchChangedHandler(boolean on)
    {
        // Automatic mode shows the duration input, the left time and the delay slider. Manual mode
        // shows the tips and the used time, and also hides the slider input panel.
        if(on)
        {
            m_tips.setVisibility(View.GONE);
            m_infoUsedTime.setVisibility(View.GONE);

            m_input_circleTime.setVisibility(View.VISIBLE);
            m_infoLeftTime.setVisibility(View.VISIBLE);
            m_slider.setVisibility(View.VISIBLE);
        }
        else
        {
            m_tips.setVisibility(View.VISIBLE);
            m_infoUsedTime.setVisibility(View.VISIBLE);

            m_input_circleTime.setVisibility(View.GONE);
            m_infoLeftTime.setVisibility(View.GONE);
            m_slider.setVisibility(View.GONE);
            m_sliderInput.setVisibility(View.GONE);
        }

        m_isManual = !on;
    }

    /**
     * Builds the command list for one start, where each EActionNode pairs a characteristic UUID
     * with its payload. The automatic branch writes the same duration bytes to two UUIDs and the
     * slider delay to a fifth; the manual branch writes fixed payloads. Both branches then add the
     * mode-2 node and the 0000fff1 node, so the 0000fff1 node is always last in the list.
     */
    public List<EActionNode> getActions()
    {
        int delayTime = m_slider.getCurrentValue();
        List<EActionNode> actionNodes = new ArrayList<EActionNode>();

        if(m_switch.getOn())
        {
            // This is the value timeChangedHandler divides by 1000 to show seconds (90000 shows as
            // 90). Here it is encoded once by ETool.formatTimeByMillisec and reused for both
            // duration nodes.
            int duration = m_input_circleTime.getValue();
            byte[] durationBytes = ETool.formatTimeByMillisec(duration);

            // generate node chains.
            actionNodes.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[]{0x04}));
            actionNodes.add(new EActionNode("0000fff6-0000-1000-8000-00805f9b34fb", new byte[]{0x01, 0}));
            actionNodes.add(new EActionNode("0000fff8-0000-1000-8000-00805f9b34fb", durationBytes));
            actionNodes.add(new EActionNode("0000fff7-0000-1000-8000-00805f9b34fb", durationBytes));
            actionNodes.add(new EActionNode("0000fff5-0000-1000-8000-00805f9b34fb", ETool.formatTime(delayTime)));
        }
        else
        {
            actionNodes.add(new EActionNode("0000fff3-0000-1000-8000-00805f9b34fb", new byte[]{(byte)0xfe}));
            actionNodes.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[]{0x02}));
            actionNodes.add(new EActionNode("0000fff7-0000-1000-8000-00805f9b34fb", new byte[]{0x00, 0x00, 0x00}));
        }

        actionNodes.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb", ETool.adaptorAppModeWithNoParam(2)));
        actionNodes.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[]{0x01}));
        return actionNodes;
    }

    @Override
    public void sliderCountDownEnd() {

    }

    @Override
    public void sliderActionEnd() {

    }

    @Override
    public void hideKeyBoard() {

    }

    /**
     * The visibility checks make each call act only on a change, so the slider gets the panel's
     * value once when the panel opens and is not overwritten by repeated show calls. Closing uses
     * INVISIBLE, which keeps the panel's layout space.
     */
    @Override
    public void showCustomePanel(boolean show)
    {
        if(show)
        {
            if(m_sliderInput.getVisibility() != View.VISIBLE)
            {
                m_sliderInput.setVisibility(View.VISIBLE);
                m_slider.setCustomValue(m_sliderInput.getValue());
            }
        }
        else
        {
            if(m_sliderInput.getVisibility() != View.INVISIBLE)
                m_sliderInput.setVisibility(View.INVISIBLE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // EGlobal Event Handlers
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getAppMode()
    {
        // The same value this fragment writes into EGlobal.currentAppMode on start and checks in
        // isRunning.
        return 2;
    }

    @Override
    public void shotTimesUpdateHandler()
    {

    }

    @Override
    public void taskLeftTimeUpdateHandler()
    {
        // Skips the update while the view has not been created yet.
        if(m_infoLeftTime != null)
        {
            m_infoLeftTime.setContent(ETool.formatTimeToString(EGlobal.currentTaskLeftTime));
        }
    }

    @Override
    public void gloablTimerStepHandler()
    {
        // Only manual runs count up, but the display is redrawn on every step; after 65 manual
        // steps it shows formatTimeToString(65).
        if(m_needAddTime)
            m_manualTime++;

        m_infoUsedTime.setContent(ETool.formatTimeToString(m_manualTime));
    }

    @Override
    public void taskCompleteHandler()
    {
        // Clears both the shared manual flag and the local counter, so the next manual run starts
        // from 0.
        EGlobal.isManual = false;
        m_needAddTime       = false;
        m_manualTime        = 0;

        m_infoLeftTime.setContent("00:00:00");
        m_infoUsedTime.setContent("00:00:00");

        if(m_circle != null)
        {
            m_circle.setCircleSelected(false);
            m_circle.closeShutter();
        }

        // The slider and duration input are unlocked so a new run can be set up.
        if(m_slider != null)
        {
            m_slider.stopCountDown();
            m_slider.setDragable(true);
        }

        if(m_input_circleTime != null)
        {
            m_input_circleTime.setEditable(true);
            m_input_circleTime.setLineColor(Color.LTGRAY);
        }
    }

    @Override
    public void setFocusOut() {
        // Commits typed values. When the slider panel is open, its value is pushed into the
        // slider, which is what getActions reads as the delay.
        m_input_circleTime.setFocusOut();
        if(m_sliderInput.getVisibility() == View.VISIBLE)
        {
            m_sliderInput.setFocusOut();
            m_slider.setCustomValue(m_sliderInput.getValue());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Circle Event, including touch event and gesture event.
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void circleUpHandler()
    {
        // With autofocus on, a press only sends the focus node from circlePressed, and releasing
        // the circle starts or stops the run. Without autofocus, circlePressed has already done
        // that.
        if(EGlobal.useAutoFocus)
        {
            triggerAction();
        }
    }

    @Override
    public void circlePressed()
    {
        // In preview mode nothing is sent to the device; the shutter flashes and a popup is shown
        // instead.
        if(EGlobal.isPreviewMode)
        {
            // just preview build's settings
            m_circle.flushShutter();
            m_controller.showPopMessage(getString(R.string.pop_msg_preview), getString(R.string.pop_msg_rescan), 0);
        }
        else
        {
            // The focus node is sent only when idle, in manual mode and with autofocus enabled.
            // circleClickCancel sends the same UUID with another payload when the press is
            // cancelled.
            if(!EGlobal.isRunning && !m_switch.getOn() && EGlobal.useAutoFocus)
            {
                EActionNode autoFocus = new EActionNode("0000fff3-0000-1000-8000-00805f9b34fb", new byte[] {(byte)0xff});

                List<EActionNode> actionNodes = new ArrayList<EActionNode>();
                actionNodes.add(autoFocus);
                m_controller.triggerAction(actionNodes);
            }

            // Without autofocus the press itself is the trigger, and circleUpHandler does nothing.
            if(!EGlobal.useAutoFocus)
            {
                triggerAction();
            }
        }
    }

    @Override
    public void circleClickCancel()
    {
        if(EGlobal.isPreviewMode)
        {
            // just preview build's settings
            m_circle.flushShutter();
            m_controller.showPopMessage(getString(R.string.pop_msg_preview), getString(R.string.pop_msg_rescan), 0);
        }
        else
        {
            if(!EGlobal.isRunning && !m_switch.getOn() && EGlobal.useAutoFocus)
            {
                // auto focus command.
                EActionNode autoFocus = new EActionNode("0000fff3-0000-1000-8000-00805f9b34fb", new byte[] {(byte)0xfd});
                List<EActionNode> actionNodes = new ArrayList<EActionNode>();
                actionNodes.add(autoFocus);
                m_controller.triggerAction(actionNodes);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Control the digital input event of time
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void timeChangedHandler(int id)
    {
        // Id 0 pushes the slider panel's value into the slider; id 1, set on the duration input in
        // initChildren, refreshes the left-time display.
        switch (id)
        {
            case 0:
                m_slider.setCustomValue(m_sliderInput.getValue());
                break;
            case 1:
                // Minutes plus the picked exposure, in whole seconds: the exposure field holds a
                // label such as "1/2", so the value comes from the input's milliseconds.
                int seconds = m_input_circleTime.getValue() / 1000;
                m_infoLeftTime.setContent(ETool.formatTimeToString(seconds));
                break;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Trigger Build Action
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void triggerAction()
    {
        // Start/stop toggle. Preview mode only flashes. A run of another mode shows a warning.
        // With no run active it starts one, and a mode-2 run is stopped.
        if(EGlobal.isPreviewMode)
        {
            // just preview build's settings.
            m_circle.flushShutter();
            m_controller.showPopMessage(getString(R.string.pop_msg_preview), getString(R.string.pop_msg_rescan), 0);
        }
        else
        {
            if(EGlobal.isRunning && EGlobal.currentAppMode != 2)
            {
                m_controller.showPopMessage(getString(R.string.pop_msg_other_task_running), getString(R.string.pop_msg_check), 1);
            }
            else
            {
                if(!EGlobal.isRunning)
                {
                    // when trigger start, need give foucs to MainVIew and hide soft keyboard.
                    setFocusOut();

                    // The globals are set before sending, so isRunning reports this fragment's run
                    // from here on.
                    EGlobal.isRunning        = true;
                    EGlobal.currentAppMode   = 2;

                    List<EActionNode> buildActions = getActions();
                    m_controller.triggerAction(buildActions);
                    m_circle.setCircleSelected(true);
                    m_circle.openShutter();
                    m_slider.startCountDown();
                    m_slider.setDragable(false);
                    m_input_circleTime.setEditable(false);
                    m_input_circleTime.setLineColor(EColor.COLOR_SHUTTER);

                    // A manual run starts the used-time counter and sets EGlobal.isManual; an
                    // automatic run clears both.
                    if(!m_switch.getOn())
                    {
                        m_needAddTime = true;
                        m_manualTime  = 0;
                        EGlobal.isManual = true;
                    }
                    else
                    {
                        m_needAddTime   = false;
                        m_manualTime    = 0;
                        EGlobal.isManual = false;
                    }
                }
                else
                {
                    // The stop branch deselects the circle, asks the controller to stop and
                    // unlocks the slider and duration input.
                    m_circle.setCircleSelected(false);

                    m_controller.triggerStopAction();
                    m_slider.stopCountDown();
                    m_slider.setDragable(true);
                    m_input_circleTime.setEditable(true);
                    m_input_circleTime.setLineColor(Color.LTGRAY);
                }

                // Both start and stop close the slider panel.
                showCustomePanel(false);
            }
        }
    }
}
