/*
 * Drives one remote-controlled mode (app mode 18) that starts a task with a count and a direction
 * (left, stop or right). onCreateView inflates the layout and wires the count input, three
 * direction buttons, an info line and a circle button, then restores the running state and
 * direction from EGlobal. Tapping the circle reaches triggerAction, which either sends a start
 * sequence of EActionNode writes through the hosting activity's ESubController captured in
 * onAttach, or sends a single byte while this mode runs. Direction taps resend the direction byte
 * only while this mode runs, and the update and completion handlers refresh the views from
 * EGlobal.
 */
package com.minotro.magicaca.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.component.main.ViewNumberInput;
import com.minotro.magicaca.component.main.ViewSimpleInfo;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.ETool;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentSync extends Fragment implements EFragmentController, ECircleDelegate, ETimeInputDelegate{
    private View             m_view                     = null;
    private ESubController   m_controller               = null;
    private ViewCircle       m_circle                   = null;
    private ViewNumberInput  m_input;
    private ViewSimpleInfo   m_info;
    private SegmentedGroup   m_group;
    private RadioButton      m_btnLeft,m_btnRight,m_btnStop;
    // 3 = left, 4 = stop, 5 = right
    private int              m_sliderAction             = 3;

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it;
     * initChildren uses it for the delayed circle layout.
     */
    private Handler          m_initHandler = new Handler();
    public FragmentSync(){

    }

    @Override
    public void doInit() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.fragment_sync,container,false);
        initChildren();
        // When the view is recreated during a run of this mode, the circle is shown selected and
        // the input shows EGlobal.currentMaxShotTimes again.
        if(isRunning()){
            this.m_circle.setCircleSelected(true);
            this.m_input.setValue(EGlobal.currentMaxShotTimes);
        }
        // The stored direction overrides the stop default set in initChildren; toggle() on a
        // RadioButton only checks it and does not fire its OnClickListener, so restoring sends
        // nothing. A value other than 3, 4 or 5 leaves stop checked while m_sliderAction keeps
        // that value.
        m_sliderAction = EGlobal.sliderDirection;

        switch (m_sliderAction){
            case 3:{
                m_btnLeft.toggle();
                break;
            }case 4:{
                m_btnStop.toggle();
                break;
            }case 5:{
                m_btnRight.toggle();
                break;
            }
        }

        return m_view;
    }
    protected void initChildren(){
        this.m_input = (ViewNumberInput)m_view.findViewById(R.id.input);
        this.m_input.setTitle(getString(R.string.input_title_times));
        this.m_btnLeft = (RadioButton) m_view.findViewById(R.id.btnLeft);
        this.m_btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_sliderAction = 3;
                updateAction();
            }
        });
        this.m_btnRight = (RadioButton) m_view.findViewById(R.id.btnRight);
        this.m_btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_sliderAction = 5;
                updateAction();
            }
        });
        this.m_btnStop = (RadioButton) m_view.findViewById(R.id.btnStop);
        this.m_btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_sliderAction = 4;
                updateAction();
            }
        });
        // Stop stays the checked default until onCreateView applies the saved direction.
        this.m_btnStop.setChecked(true);

        this.m_info = (ViewSimpleInfo)m_view.findViewById(R.id.info);
        // Starts at 0/0 until shotTimesUpdateHandler replaces it with shots so far over the
        // target.
        this.m_info.setData("拍摄次数","0/0");
        this.m_circle = (ViewCircle)this.m_view.findViewById(R.id.circle);
        // The circle reports taps back through this delegate, reaching circleUpHandler.
        this.m_circle.delegate = this;
        // The circle's doLayout and requestLayout run 100 ms later on m_initHandler, after
        // onCreateView has returned the view.
        m_initHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_circle.doLayout();
                m_circle.requestLayout();
            }
        },100);
    }
    /**
     * Sends a direction change only while this mode is running; otherwise the new m_sliderAction
     * is just kept for the next start.
     */
    private void updateAction(){
        if(isRunning()) {
            List<EActionNode> actions = new ArrayList<>();
            // The fff2 node with byte 7 goes ahead of the direction byte, the same pair of writes
            // that opens the start sequence in triggerAction.
            actions.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[]{7}));
            // Builds the direction byte from 0x01: stop passes bit index 2 to bitTo0; left passes
            // 2 to bitTo1 and 3 to bitTo0; right passes both to bitTo1. The masks (2 & 7) and (3 &
            // 7) are simply 2 and 3.
            byte action = 0x01;
            if (m_sliderAction == 4) {
                action = ETool.bitTo0(action, (byte) (2 & 7));
            } else {
                action = ETool.bitTo1(action, (byte) (2 & 7));
                if (m_sliderAction == 3) {
                    action = ETool.bitTo0(action, (byte) (3 & 7));
                } else {
                    action = ETool.bitTo1(action, (byte) (3 & 7));
                }
            }
            actions.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[]{action}));
            this.m_controller.triggerAction(actions);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement ESubController or this cast throws
        // ClassCastException; every command and pop-up goes out through it.
        this.m_controller = (ESubController) activity;
    }
    /**
     * Preview mode only flashes the shutter and sends nothing. Otherwise the tap is handled when
     * no task runs or this mode's task runs; a task of another mode gets a pop-up instead.
     */
    private void triggerAction(){
        if(EGlobal.isPreviewMode){
            this.m_circle.flushShutter();
        }else if(!EGlobal.isRunning||EGlobal.currentAppMode == getAppMode()) {
            List<EActionNode> actions = new ArrayList<>();
            // Start sequence, in order: the fff2 byte 7, the app mode from
            // adaptorAppModeWithNoParam, the shot count converted by intToLSBBytes, then the
            // direction byte built as in updateAction.
            if (!isRunning()) {
                // Commits the count being typed (an empty field becomes 1) before it is read.
                setFocusOut();
                int shotTimes = this.m_input.getValue();
                if(shotTimes == 0){
                    shotTimes = 1;//最小间隔次数为1
                    this.m_input.setValue(shotTimes);
                }
                actions.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb",new byte[]{7}));
                actions.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb", ETool.adaptorAppModeWithNoParam(getAppMode())));
                actions.add(new EActionNode("0000fff6-0000-1000-8000-00805f9b34fb", ETool.intToLSBBytes(shotTimes)));


                byte action = 0x01;
                if (m_sliderAction == 4) {
                    action = ETool.bitTo0(action, (byte) (2 & 7));
                } else {
                    action = ETool.bitTo1(action, (byte) (2 & 7));
                    if (m_sliderAction == 3) {
                        action = ETool.bitTo0(action, (byte) (3 & 7));
                    } else {
                        action = ETool.bitTo1(action, (byte) (3 & 7));
                    }
                }
                actions.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[]{action}));
                this.m_controller.triggerAction(actions);
                // The circle is marked selected here; EGlobal.isRunning is not changed by this
                // method, and isRunning() reads it.
                this.m_circle.setCircleSelected(true);
            }else{
                // While this mode runs, a tap sends only the single byte 2 to the fff1 node.
                actions.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb",new byte[]{2}));
                this.m_controller.triggerAction(actions);
            }
        }else{
            m_controller.showPopMessage(getString(R.string.pop_msg_other_task_running),getString(R.string.pop_msg_check), 1);
        }
    }

    /**
     * True only when a task runs and it belongs to mode 18, so a task of another mode counts as
     * not running here.
     */
    private boolean isRunning(){
        return EGlobal.isRunning&&EGlobal.currentAppMode == getAppMode();
    }

    @Override
    public void circleUpHandler() {
        triggerAction();
    }

    @Override
    public void circlePressed() {

    }

    @Override
    public void circleClickCancel() {

    }

    @Override
    public void timeChangedHandler(int id) {

    }

    @Override
    public int getAppMode() {
        // Compared with EGlobal.currentAppMode in isRunning and triggerAction, and encoded into
        // the start sequence.
        return 18;
    }

    @Override
    public void taskLeftTimeUpdateHandler() {

    }

    @Override
    public void shotTimesUpdateHandler() {
        // Flashes the shutter and shows shots so far over the input's count, for example 3 and 10
        // give "3/10".
        m_circle.flushShutter();
        m_info.setContent(EGlobal.currentShotTimes+"/"+m_input.getValue());
    }

    @Override
    public void taskCompleteHandler() {
        // m_circle is null before the view is created; any exception from the circle is printed
        // and swallowed.
        try{
            if(this.m_circle!=null) {
                this.m_circle.setCircleSelected(false);
                this.m_circle.closeShutter();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setFocusOut() {
        // Does the same as hideKeyBoard: both just take focus off the count input.
        this.m_input.setFocusOut();
    }

    @Override
    public void gloablTimerStepHandler() {
    }

    @Override
    public void hideKeyBoard() {
        this.m_input.setFocusOut();
    }
}
