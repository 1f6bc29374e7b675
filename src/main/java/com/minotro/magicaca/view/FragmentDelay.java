/*
 * Runs a mode-3 timed shooting task. A slider sets the start delay, a time input the cycle
 * interval and a number input the shot count, and the circle button starts or stops the task
 * through the host ESubController. updateDisplayParams derives the total shooting time and a video
 * length from the inputs and is re-run after edits, on stop and on completion. Starting sends
 * seven EActionNode entries in a fixed order, locks the inputs and starts the slider countdown;
 * stopping or completion reverses this. If a mode-3 task is already running when the view is
 * created, its values are restored from EGlobal and the controls are locked.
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
import com.minotro.magicaca.component.main.ViewNumberInput;
import com.minotro.magicaca.component.main.ViewSimpleInfo;
import com.minotro.magicaca.component.main.ViewSlider;
import com.minotro.magicaca.component.main.ViewSliderTimeInput;
import com.minotro.magicaca.component.main.ViewTimeInput;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ESliderDelegate;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.EColor;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.List;

public class FragmentDelay extends Fragment implements EFragmentController, ECircleDelegate, ETimeInputDelegate, ESliderDelegate {

	private View m_view = null;
	private ESubController m_controller = null;
	private ViewCircle m_circle = null;
	private ViewSlider m_slider = null;
	private ViewSliderTimeInput m_sliderInput = null;
	private ViewTimeInput m_input_circle = null;
	private ViewNumberInput m_input_times = null;
	private TextView m_txt_video_time = null;
	private ViewSimpleInfo m_infoLeftTime = null;
	private ViewSimpleInfo m_infoShotTimes = null;

	private int m_video_time = 0;
	private long m_shot_time = 0;

	/**
	 * Created with the fragment and used only for the delayed first refresh in initChildren.
	 */
	private Handler m_initHandler = new Handler();

	@Override
	public void doInit() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.fragment_delay, container, false);
		this.initChildren();
		this.initEventListener();

		// Restores a running mode-3 task: the circle is selected, the slider and inputs are
		// locked, and the inputs show the task's cycle time and shot count.
		if (EGlobal.isRunning && (EGlobal.currentAppMode == 3)) {
			m_circle.setCircleSelected(true);
			m_slider.setDragable(false);
			this.setInputEnable(false);

			int circleTime = EGlobal.currentCircleTime;
			int times = EGlobal.currentMaxShotTimes;

			// 秒转成对应的时、分和秒
			int hour = circleTime / 3600, min = circleTime / 60 % 60, sec = circleTime % 60;
			m_input_circle.updateInputValues(new int[] { hour, min, sec });
			m_input_times.setValue(times);
		}

		return m_view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_controller = (ESubController) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Whenever the remaining time is 0, the UI is returned to its idle state, both here and in
		// onHiddenChanged.
		if (EGlobal.currentTaskLeftTime == 0) {
			this.taskCompleteHandler();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (EGlobal.currentTaskLeftTime == 0) {
			this.taskCompleteHandler();
		}
	}

	private void initChildren() {
		m_circle = (ViewCircle) m_view.findViewById(R.id.delay_circle);
		m_circle.delegate = this;

		m_slider = (ViewSlider) m_view.findViewById(R.id.delay_slider);
		m_slider.delegate = this;

		m_sliderInput = (ViewSliderTimeInput) m_view.findViewById(R.id.delay_slider_input);
		m_sliderInput.delegate = this;
		// Stays hidden until showCustomePanel(true) is called.
		m_sliderInput.setVisibility(View.INVISIBLE);

		m_input_circle = (ViewTimeInput) m_view.findViewById(R.id.delay_circletime);
		// The ids 2 and 4 come back through timeChangedHandler, which only treats id 0 specially,
		// so edits here just trigger a refresh.
		m_input_circle.id = 2;
		m_input_circle.delegate = this;
		m_input_circle.setTitle(this.getString(R.string.input_title_circle));
		m_input_circle.setBgColor(Color.TRANSPARENT);
		m_input_circle.setLineColor(Color.LTGRAY);
		// Passes 99, 59, 59 in the same hour, minute, second order used with updateInputValues.
		m_input_circle.updateWatcher(new int[] { 99, 59, 59 });

		m_input_times = (ViewNumberInput) m_view.findViewById(R.id.delay_shottimes);
		m_input_times.id = 4;
		m_input_times.delegate = this;
		m_input_times.setTitle(this.getString(R.string.input_title_times));

		m_txt_video_time = (TextView) m_view.findViewById(R.id.delay_video_count_time);

		m_infoLeftTime = (ViewSimpleInfo) m_view.findViewById(R.id.delay_info_left_time);
		m_infoLeftTime.setData(this.getString(R.string.title_shot_time), "00:00:00");

		m_infoShotTimes = (ViewSimpleInfo) m_view.findViewById(R.id.delay_info_shot_times);
		m_infoShotTimes.setData(this.getString(R.string.info_shot_times), "0/0");

		// The first refresh runs 100 ms later rather than immediately; the runnable reads the
		// input views, so they must exist by then.
		m_initHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateDisplayParams();
			}
		}, 100);
	}

	private void initEventListener() {

	}

	private void updateDisplayParams() {
		int circleTime = m_input_circle.getValue();
		int shotTimes = m_input_times.getValue();

		// n shots span n-1 cycles, so one cycle is subtracted. For example, cycle 10 and 5 shots
		// give 50 - 10 = 40; 0 shots give 0.
		m_shot_time = shotTimes * circleTime;
		if (shotTimes > 0) {// 减去末尾1张图片的时间
			m_shot_time = m_shot_time - circleTime;
		}

		// Integer division by 24, so 100 shots give 4 and fewer than 24 give 0.
		m_video_time = shotTimes / 24;

		m_txt_video_time.setText(this.getString(R.string.title_video_time) + ETool.formatTimeToString(m_video_time));
		m_infoLeftTime.setContent(ETool.formatTimeToString(m_shot_time));
		m_infoShotTimes.setContent("0/" + shotTimes);
	}

	// 延时拍摄参数
	private List<EActionNode> getActions() {
		// The values sent are clamped (cycle below 1 becomes 1, zero shots become 1), but
		// updateDisplayParams still reads the raw input values.
		int delayTime = m_slider.getCurrentValue();
		int circleTime = m_input_circle.getValue();
		if (circleTime < 1) {
			circleTime = 1;
		}

		int shotTimes = m_input_times.getValue();
		if (shotTimes == 0) {
			shotTimes = 1;
		}

		this.updateDisplayParams();

		List<EActionNode> actions = new ArrayList<>();
		// The list order is kept when sent; fff8 and fff7 both carry the cycle time.
		actions.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[] { 3 }));
		actions.add(new EActionNode("0000fff5-0000-1000-8000-00805f9b34fb", ETool.formatTime(delayTime)));
		actions.add(new EActionNode("0000fff8-0000-1000-8000-00805f9b34fb", ETool.formatTime(circleTime)));
		actions.add(new EActionNode("0000fff7-0000-1000-8000-00805f9b34fb", ETool.formatTime(circleTime)));
		actions.add(new EActionNode("0000fff6-0000-1000-8000-00805f9b34fb", ETool.intToLSBBytes(shotTimes)));// 拍摄张数
		actions.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb", ETool.adaptorAppModeWithNoParam(3)));// 模式
		actions.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[] { 0x01 }));

		return actions;
	}

	@Override
	public void showCustomePanel(boolean visible) {
		// Opening the panel pushes its current value into the slider; closing it leaves the
		// slider's value unchanged.
		if (visible) {
			if (m_sliderInput.getVisibility() != View.VISIBLE) {
				m_sliderInput.setVisibility(View.VISIBLE);
				m_slider.setCustomValue(m_sliderInput.getValue());
			}
		} else {
			if (m_sliderInput.getVisibility() != View.INVISIBLE) {
				m_sliderInput.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void timeChangedHandler(int id) {
		switch (id) {
		case 0:
			// Id 0 comes from the slider's custom time input, whose value is copied into the
			// slider.
			m_slider.setCustomValue(m_sliderInput.getValue());
			break;

		default:
			break;
		}

		this.updateDisplayParams();
	}

	public void triggerAction() {
		if (EGlobal.isPreviewMode) {
			m_circle.flushShutter();
			m_controller.showPopMessage(this.getString(R.string.pop_msg_preview), this.getString(R.string.pop_msg_rescan), 0);
		} else if (EGlobal.isRunning && (EGlobal.currentAppMode != 3)) {
			m_controller.showPopMessage(this.getString(R.string.pop_msg_other_task_running), this.getString(R.string.pop_msg_check), 1);
		} else {
			if (!EGlobal.isRunning) {// 未启动任务
				// Runs before getActions so the inputs drop focus and a visible custom panel's
				// value is copied into the slider before it is read.
				this.setFocusOut();
				// Unlike the curve page, the state flags are set before the actions are built,
				// because getActions here always returns seven nodes.
				EGlobal.isRunning = true;
				EGlobal.currentAppMode = 3;

				List<EActionNode> actions = this.getActions();

				m_circle.setCircleSelected(true);
				m_controller.triggerAction(actions);

				this.setInputEnable(false);

				m_slider.startCountDown();
				m_slider.setDragable(false);
			} else {// 已经启动任务
				m_circle.setCircleSelected(false);
				m_controller.triggerStopAction();
				this.setInputEnable(true);

				this.updateDisplayParams();

				m_slider.stopCountDown();
				m_slider.setDragable(true);
			}

			// The custom panel is closed after both start and stop.
			this.showCustomePanel(false);
		}
	}

	@Override
	public void circleUpHandler() {
		this.triggerAction();
	}

	@Override
	public void circlePressed() {

	}

	@Override
	public void circleClickCancel() {

	}

	private void setInputEnable(boolean enable) {
		m_input_circle.setEditable(enable);
		m_input_times.setEditable(enable);

		// The line colour marks the cycle input as locked while a task runs.
		m_input_circle.setLineColor(enable ? Color.LTGRAY : EColor.COLOR_SHUTTER);
	}

	@Override
	public void taskLeftTimeUpdateHandler() {
		// Guards against ticks that arrive while no task runs or before the view exists.
		if (EGlobal.isRunning && (m_infoLeftTime != null)) {
			m_infoLeftTime.setContent(ETool.formatTimeToString(EGlobal.currentTaskLeftTime));
		}
	}

	@Override
	public void shotTimesUpdateHandler() {
		m_circle.flushShutter();
		// The total shown is the input's current value, not the clamped value that was sent.
		m_infoShotTimes.setContent(EGlobal.currentShotTimes + "/" + m_input_times.getValue());
	}

	@Override
	public void taskCompleteHandler() {
		// The null checks and the catch let this run from onResume or onHiddenChanged in any
		// state; an exception, for example from setInputEnable before the inputs exist, is printed
		// rather than thrown.
		try {
			if (m_circle != null) {
				m_circle.setCircleSelected(false);
				m_circle.closeShutter();
			}

			if (m_slider != null) {
				m_slider.stopCountDown();
				m_slider.setDragable(true);
			}

			this.setInputEnable(true);
			this.updateDisplayParams();// 显示张数和时间
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setFocusOut() {
		m_input_circle.setFocusOut();
		m_input_times.setFocusOut();
		if (m_sliderInput.getVisibility() == View.VISIBLE) {
			m_sliderInput.setFocusOut();
			m_slider.setCustomValue(this.m_sliderInput.getValue());
		}
	}

	@Override
	public void sliderActionEnd() {
	}

	@Override
	public int getAppMode() {
		// Matches the mode value set and checked in triggerAction and onCreateView.
		return 3;
	}

	@Override
	public void sliderCountDownEnd() {
	}

	@Override
	public void gloablTimerStepHandler() {
	}

	@Override
	public void hideKeyBoard() {
		
	}
}
