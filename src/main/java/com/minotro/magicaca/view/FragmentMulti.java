/*
 * Drives the screen that runs task mode 1: it sets up the circle, an auto/manual switch, a time
 * input and two info panels. It turns presses on the circle into lists of EActionNode entries and
 * passes them to the host activity through ESubController. It also mirrors the run state kept in
 * EGlobal. Starting and stopping both go through triggerAction, which reads EGlobal.isPreviewMode,
 * isRunning and currentAppMode to pick between a warning, a start and a stop. The host feeds
 * progress back through taskCompleteHandler, taskLeftTimeUpdateHandler and gloablTimerStepHandler.
 * onAttach must have run before any trigger, because the controller comes from the activity.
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
import com.minotro.magicaca.component.main.ViewSwitch;
import com.minotro.magicaca.component.main.ViewTimeInput;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.protocol.ESwitchDelegate;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.EColor;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.List;

public class FragmentMulti extends Fragment implements EFragmentController, ECircleDelegate, ESwitchDelegate, ETimeInputDelegate {

    private View m_view = null;
    /**
     * Set in onAttach by casting the host activity, so that activity must implement ESubController
     * or the cast throws ClassCastException.
     */
    private ESubController m_controller = null;

    private ViewCircle m_circle = null;
    private ViewSwitch m_switch = null;
    private TextView m_tips = null;
    private ViewTimeInput m_input = null;

    private ViewSimpleInfo m_infoLeftTime = null;   //总定时时间
    private ViewSimpleInfo m_infoUsedTime = null;   //总计用时

    private Handler m_initHandler = new Handler();

    /**
     * Gates counting in gloablTimerStepHandler; it is set only when a manual-mode run starts and
     * cleared by taskCompleteHandler.
     */
    private boolean m_needAddTime = false;
    /**
     * Number of timer steps since a manual run began, formatted by ETool.formatTimeToString into
     * the used-time panel.
     */
    private int m_manualTime = 0;

    @Override
    public void doInit() {}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        m_view = inflater.inflate(R.layout.fragment_multi, container, false);

        initChildren();
        initEventListener();

        return m_view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.m_controller = (ESubController) activity;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

        // Any show or hide change while no mode-1 task runs resets the panels and controls to
        // idle.
        if (!isRunning()) {
            taskCompleteHandler();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // onCreateView rebuilds the views, so the running display is restored from global state.
        // The input gets whole minutes and seconds, as its fields hold them, e.g. 90000 shows 01:30.
        if (isRunning()) {

            // A positive stored duration is shown as the auto setting with its time; zero or less
            // shows manual.
            if (EGlobal.currentDuration > 0) {
                m_switch.setOn(true);
                m_input.updateInputValues(new int[] {0, EGlobal.currentDuration / 60000, EGlobal.currentDuration / 1000 % 60});
            } else {
                m_switch.setOn(false);
            }

            m_circle.setCircleSelected(true);
            m_circle.openShutter();
            m_input.setEditable(false);

        } else {
            taskCompleteHandler();
        }
    }

    /**
     * True only when a task is running and it belongs to mode 1, so a run started by another mode
     * counts as not running here.
     */
    private boolean isRunning() {
        return EGlobal.isRunning && EGlobal.currentAppMode == 1;
    }

//region 基础初始化

    private void initChildren() {

        m_circle = (ViewCircle)m_view.findViewById(R.id.multi_circle);
        m_circle.delegate = this;

        m_input = (ViewTimeInput)m_view.findViewById(R.id.multi_input_time);
        m_input.setTitle(getString(R.string.input_title_multi));
        m_input.setBgColor(Color.TRANSPARENT);
        m_input.setLineColor(Color.LTGRAY);
        // The three entries follow the input's three fields; the first is hidden, leaving only the
        // middle and last fields visible.
        m_input.updateVisible(new int[] {View.GONE, View.VISIBLE, View.VISIBLE});
        // Per-field values handed to the input's watcher: 255 for the middle field and 59 for the
        // last.
        m_input.updateWatcher(new int[] {0, 255, 59});
        m_input.delegate = this;

        m_tips = (TextView)m_view.findViewById(R.id.multi_tips);

        m_switch = (ViewSwitch)m_view.findViewById(R.id.multi_switch);
        m_switch.setOnText(getString(R.string.switch_auto));
        m_switch.setOffText(getString(R.string.switch_manual));
        m_switch.delegate = this;

        m_infoLeftTime = (ViewSimpleInfo)m_view.findViewById(R.id.multi_info_left_time);
        m_infoLeftTime.setData(getString(R.string.info_left_time), "00:00:00");

        m_infoUsedTime = (ViewSimpleInfo)m_view.findViewById(R.id.multi_info_used_time);
        m_infoUsedTime.setData(getString(R.string.info_used_time), "00:00:00");

        m_switch.setOn(false);

        // Relayout of the circle is deferred by 100 ms, so it runs after view creation has
        // returned rather than inside it.
        m_initHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_circle.doLayout();
                m_circle.requestLayout();
            }
        }, 100);
    }

    private void initEventListener() {

    }
//endregion

//region 委托事件

    @Override
    public void switchChangedHandler(boolean on) {

        // Auto shows the time input and left-time panel, and manual shows the tips and used-time
        // panel, so exactly one pair is visible at a time.
        if (on) {
            m_tips.setVisibility(View.GONE);
            m_infoUsedTime.setVisibility(View.GONE);

            m_input.setVisibility(View.VISIBLE);
            m_infoLeftTime.setVisibility(View.VISIBLE);
        }
        else {
            m_tips.setVisibility(View.VISIBLE);
            m_infoUsedTime.setVisibility(View.VISIBLE);

            m_input.setVisibility(View.GONE);
            m_infoLeftTime.setVisibility(View.GONE);
        }


        this.setFocusOut();
    }

    /**
     * Builds the node list for a mode-1 start: auto and manual each add their own group, then both
     * end with the node from ETool.adaptorAppModeWithNoParam(1) and one final node, and the
     * controller gets them in this order.
     */
    public List<EActionNode> getActions() {

        List<EActionNode> actions = new ArrayList<>();

        if (m_switch.getOn()) {//自动


            // The first two input values are cast to bytes, so a value above 255 wraps; for
            // example, 300 becomes 44.
            int[] vals = m_input.getValues();

            int sec = vals[0];
            int min = vals[1];


            actions.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[]{0x04}));
            actions.add(new EActionNode("0000fff5-0000-1000-8000-00805f9b34fb", new byte[]{0x00, 0x00, 0x00}));
            actions.add(new EActionNode("0000fff8-0000-1000-8000-00805f9b34fb", new byte[]{0x00, (byte)sec, (byte)min}));
            actions.add(new EActionNode("0000fff7-0000-1000-8000-00805f9b34fb", new byte[]{0x00, (byte)sec, (byte)min}));
            actions.add(new EActionNode("0000fff6-0000-1000-8000-00805f9b34fb", new byte[]{0x01, 0x00}));

        }
        else {

            actions.add(new EActionNode("0000fff3-0000-1000-8000-00805f9b34fb", new byte[]{(byte) 0xFE}));
            actions.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[]{0x02}));
            actions.add(new EActionNode("0000fff7-0000-1000-8000-00805f9b34fb", new byte[]{0x00, 0x00, 0x00}));
        }

        actions.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb", ETool.adaptorAppModeWithNoParam(1)));
        actions.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[]{0x01}));


        return actions;
    }


    @Override
    public void setFocusOut() {
        m_input.setFocusOut();
    }

    @Override
    public int getAppMode() {
        return 1;
    }


    /**
     * Picks one of four paths from global state. In preview it flashes the shutter and shows a
     * popup. If another mode's task runs, it only shows a popup. If idle, it starts a run.
     * Otherwise, when this mode is running, it stops.
     */
    public void triggerAction() {
        if (EGlobal.isPreviewMode) {
            m_circle.flushShutter();
            m_controller.showPopMessage(getString(R.string.pop_msg_preview), getString(R.string.pop_msg_rescan), 0);
        }
        else if (EGlobal.isRunning && EGlobal.currentAppMode != 1) {
            m_controller.showPopMessage(getString(R.string.pop_msg_other_task_running), getString(R.string.pop_msg_check), 1);
        }
        else if (!EGlobal.isRunning) {

            setFocusOut();

            // The globals are set before getActions and the controller call, so isRunning already
            // reports a mode-1 run from this point on.
            EGlobal.isRunning = true;
            EGlobal.currentAppMode = 1;

            List<EActionNode> actions = this.getActions();
            m_controller.triggerAction(actions);

            m_circle.setCircleSelected(true);
            m_circle.openShutter();
            m_input.setEditable(false);
            m_input.setLineColor(EColor.COLOR_SHUTTER);

            // Manual runs count elapsed steps in gloablTimerStepHandler; automatic runs leave the
            // counter off.
            if (!m_switch.getOn()) {//手动模式

                m_needAddTime = true;
                m_manualTime = 0;

                EGlobal.isManual = true;

            } else {

                m_needAddTime = false;
                m_manualTime = 0;

                EGlobal.isManual = false;
            }

        }
        else {
            // Stop path: only the controls are unlocked here; EGlobal.isRunning is not changed in
            // this method.
            m_input.setEditable(true);
            m_input.setLineColor(Color.LTGRAY);

            m_circle.setCircleSelected(false);

            m_controller.triggerStopAction();
        }
    }


    @Override
    public void circleUpHandler() {
        // With auto focus on, the start or stop happens on release; without it, circlePressed
        // triggers it on press instead.
        if(EGlobal.useAutoFocus)
        triggerAction();
    }

    @Override
    public void circlePressed() {

        if (EGlobal.isPreviewMode) {
            m_circle.flushShutter();
            m_controller.showPopMessage(getString(R.string.pop_msg_preview), getString(R.string.pop_msg_rescan), 0);
        }
        else {
            // Only when idle, in manual mode and with auto focus on does a press send a single
            // node; a cancelled press sends its own node through circleClickCancel.
            if (!EGlobal.isRunning && !m_switch.getOn() && EGlobal.useAutoFocus) {

                EActionNode node = new EActionNode("0000fff3-0000-1000-8000-00805f9b34fb", new byte[]{(byte)0xFF});

                List<EActionNode> actions = new ArrayList<EActionNode>();
                actions.add(node);
                m_controller.triggerAction(actions);
            }

            if(!EGlobal.useAutoFocus){
                triggerAction();
            }


        }
    }

    @Override
    public void circleClickCancel() {

        if (EGlobal.isPreviewMode) {
            m_circle.flushShutter();
            m_controller.showPopMessage(getString(R.string.pop_msg_preview), getString(R.string.pop_msg_rescan), 0);
        }
        else {
            // Same conditions as circlePressed but with a different byte, so cancelling a press
            // sends a node and never starts a run.
            if (!EGlobal.isRunning && !m_switch.getOn() && EGlobal.useAutoFocus) {

                EActionNode node = new EActionNode("0000fff3-0000-1000-8000-00805f9b34fb", new byte[]{(byte)0xFD});

                List<EActionNode> actions = new ArrayList<EActionNode>();
                actions.add(node);
                m_controller.triggerAction(actions);
            }
        }
    }


    @Override
    public void taskCompleteHandler() {

        // Resets to idle; m_circle and m_input are null-checked here, while the two info panels
        // are used directly, so this must run after onCreateView.
        EGlobal.isManual = false;

        m_needAddTime = false;
        m_manualTime = 0;

        m_infoLeftTime.setContent("00:00:00");
        m_infoUsedTime.setContent("00:00:00");

        if (m_circle != null) {
            m_circle.setCircleSelected(false);
            m_circle.closeShutter();
        }

        if (m_input != null) {
            m_input.setEditable(true);
            m_input.setLineColor(Color.LTGRAY);
        }
    }

    @Override
    public void taskLeftTimeUpdateHandler() {

        // Left time comes from EGlobal.currentTaskLeftTime; the null check lets the host call this
        // before the views exist.
        if (m_infoLeftTime != null)
            m_infoLeftTime.setContent(ETool.formatTimeToString(EGlobal.currentTaskLeftTime));
    }

    @Override
    public void shotTimesUpdateHandler() {

    }


    @Override
    public void gloablTimerStepHandler() {

        // A step is added only during a manual run, but the panel is refreshed on every call, so
        // it shows the current count, which is zero when idle.
        if (m_needAddTime) {
            m_manualTime++;
        }

        m_infoUsedTime.setContent(ETool.formatTimeToString(m_manualTime));
    }

//endregion

    @Override
    public void hideKeyBoard() {

    }

    @Override
    public void timeChangedHandler(int id) {
        // Any field change shows the input's combined value in the left-time panel, so the run
        // length is visible before starting.
        m_infoLeftTime.setContent(ETool.formatTimeToString(m_input.getValue()));
    }
}
