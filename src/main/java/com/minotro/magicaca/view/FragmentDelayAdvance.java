/*
 * A Fragment for the delay-advance task screen, shown in app mode 4. It turns the delay slider,
 * cycle time, build duration and shot count into a list of EActionNode writes and sends them
 * through the ESubController that the host activity supplies. It also shows a computed total shot
 * time and the video length. It keeps a snapshot of the three inputs; while a task runs, any edit
 * that differs from that snapshot shows sync and cancel buttons. Task progress and completion
 * reach it through the delegate callbacks, which read shared values from EGlobal.
 */
package com.minotro.magicaca.view;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.MainActivity;
import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.component.main.ViewNumberInput;
import com.minotro.magicaca.component.main.ViewSimpleInfo;
import com.minotro.magicaca.component.main.ViewSlider;
import com.minotro.magicaca.component.main.ViewSliderTimeInput;
import com.minotro.magicaca.component.main.ViewTimeBuildInput;
import com.minotro.magicaca.component.main.ViewTimeInput;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.protocol.EDelayAdvanceDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ESliderDelegate;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.protocol.ESwitchDelegate;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.ETool;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the delegate of its own circle, slider and input views, so their events come back to
 * the handlers below.
 */
public class FragmentDelayAdvance extends Fragment
		implements
			EFragmentController, ECircleDelegate, ETimeInputDelegate, ESliderDelegate, ESwitchDelegate,
			EDelayAdvanceDelegate {

	private View m_view = null;
	/**
	 * Set in onAttach to the host activity. Every start, stop, sync and popup call goes through
	 * it, so it must be set before any of them run.
	 */
	private ESubController m_controller = null;

	private TextView m_title = null;
	private TextView m_subtitle = null;

	private ViewCircle m_circle = null;
	private ViewSlider m_slider = null;
	private ViewSliderTimeInput m_sliderInput = null;
	
	private ViewTimeInput m_input_circle = null;
	private ViewNumberInput m_input_times = null;
	private ViewTimeBuildInput m_input_duration = null;
	private TextView m_txt_video_time = null;

	private ViewSimpleInfo m_infoLeftTime = null;
	private ViewSimpleInfo m_infoShotTimes = null;

	private SegmentedGroup m_groupBtn = null;
	private RadioButton m_btnLeft;
	private RadioButton m_btnStop;
	private RadioButton m_btnRight;

	private RelativeLayout m_btnCancel;
	private RelativeLayout m_btnSync;

	private int m_video_time = 0;

	/**
	 * Values of the cycle, shot count and duration inputs at the last saveParam. isSame compares
	 * against them and resumeParam restores them.
	 */
	private int m_tempCycleTime = 0;
	private int m_tempNumber = 0;
	private int m_tempDuration = 0;

	// 3 = to left, 4 = stop, 5 = to right
	private int m_sliderAction = 4;

	/**
	 * Created when the fragment object is constructed. initChildren uses it only to post the
	 * deferred layout pass.
	 */
	private Handler m_initHandler = new Handler();

	private boolean m_inputEnable = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		m_view = inflater.inflate(R.layout.fragment_delay_advance, container, false);
		initChildren();
		initEventListener();

		// When a mode-4 task is already running, the running state and the task's values are
		// restored from EGlobal so the screen matches it.
		if (isRunning()) {
			m_circle.setCircleSelected(true);
			m_slider.setDragable(false);
			setInputEnable(false);

			m_input_circle.setValue(EGlobal.currentCircleTime);
			m_input_duration.setValue(EGlobal.currentDuration);
			m_input_times.setValue(EGlobal.currentMaxShotTimes);
		}

		// The saved direction selects its radio button. RadioButton.toggle only checks a button
		// and never unchecks it, so toggling the already checked stop button changes nothing. A
		// value outside 3 to 5 leaves stop checked.
		m_sliderAction = EGlobal.sliderDirection;
		switch (m_sliderAction) {
		case 3:
			m_btnLeft.toggle();
			break;
		case 4:
			m_btnStop.toggle();
			break;
		case 5:
			m_btnRight.toggle();
			break;
		default:
			break;
		}
		Log.e("delay advance", "" + m_sliderAction);

		// Runs after any restore, so the snapshot equals what is on screen and the sync and cancel
		// buttons start hidden.
		saveParam();

		return m_view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement ESubController.
		m_controller = (ESubController) activity;
	}

	@Override
	public void onHiddenChanged(boolean state) {
		super.onHiddenChanged(state);

		// A left time of 0 resets the circle, slider and display each time visibility changes.
		// onResume makes the same check.
		if (EGlobal.currentTaskLeftTime == 0) {
			taskCompleteHandler();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (EGlobal.currentTaskLeftTime == 0) {
			taskCompleteHandler();
		}
	}

	@Override
	public void hideKeyBoard() {
		// Catches everything, including a host that is not a MainActivity or a fragment that is
		// detached, and only prints the stack trace.
		try {
			((MainActivity) getActivity()).hideKeyBoard();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void doInit() {
		// nothing to do
	}

	private void initChildren() {
		m_title = (TextView) m_view.findViewById(R.id.title);
		m_subtitle = (TextView) m_view.findViewById(R.id.subtitle);
		if (EGlobal.isSlider) {
			m_title.setText(getString(R.string.title_slider_build));
			m_subtitle.setText("");
		}

		m_circle = (ViewCircle) m_view.findViewById(R.id.delay_advance_circle);
		// Each child view gets this fragment as its delegate. The input ids set below are the ids
		// that timeChangedHandler switches on.
		m_circle.delegate = this;

		m_slider = (ViewSlider) m_view.findViewById(R.id.delay_advance_slider);
		m_slider.delegate = this;

		m_sliderInput = (ViewSliderTimeInput) m_view.findViewById(R.id.delay_advance_slider_input);
		m_sliderInput.delegate = this;
		m_sliderInput.setVisibility(View.INVISIBLE);

		// init circle
		m_input_circle = (ViewTimeInput) m_view.findViewById(R.id.delay_advance_circletime);
		m_input_circle.id = 2;
		m_input_circle.delegate = this;
		m_input_circle.setTitle(getString(R.string.input_title_circle));
		m_input_circle.setBgColor(Color.TRANSPARENT);
		m_input_circle.setLineColor(Color.LTGRAY);
		m_input_circle.updateWatcher(new int[] {
			99, 59, 59
		});

		// init shot times
		m_input_times = (ViewNumberInput) m_view.findViewById(R.id.delay_advance_shottimes);
		m_input_times.id = 4;
		m_input_times.delegate = this;
		// Caps the shot count input at 999.
		m_input_times.maxNumber = 999;
		m_input_times.setTitle(getString(R.string.input_title_times));

		// init build time
		m_input_duration = (ViewTimeBuildInput) m_view.findViewById(R.id.delay_advance_duration);
		m_input_duration.id = 3;
		m_input_duration.delegate = this;
		m_input_duration.setTitle(getString(R.string.input_title_build));
		m_input_duration.setBgColor(Color.TRANSPARENT);
		m_input_duration.setLineColor(Color.LTGRAY);

		// init video duration
		m_txt_video_time = (TextView) m_view.findViewById(R.id.delay_advance_video_count_time);

		// init key infos
		m_infoLeftTime = (ViewSimpleInfo) m_view.findViewById(R.id.delay_advance_info_left_time);
		m_infoLeftTime.setData(getString(R.string.info_shot_time), "00:00:00");

		m_infoShotTimes = (ViewSimpleInfo) m_view.findViewById(R.id.delay_advance_info_shot_times);
		m_infoShotTimes.setData(getString(R.string.info_shot_times), "0");

		// init group button
		m_groupBtn = (SegmentedGroup) m_view.findViewById(R.id.btnGroup);

		m_btnLeft = (RadioButton) m_view.findViewById(R.id.btnLeft);
		m_btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toLeft();
			}
		});

		m_btnRight = (RadioButton) m_view.findViewById(R.id.btnRight);
		m_btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toRight();
			}
		});

		m_btnStop = (RadioButton) m_view.findViewById(R.id.btnStop);
		m_btnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toStop();
			}
		});
		// Stop is the default direction until onCreateView applies the saved one.
		m_btnStop.setChecked(true);

		m_btnCancel = (RelativeLayout) m_view.findViewById(R.id.btnClear);
		m_btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				resumeParam();
			}
		});

		m_btnSync = (RelativeLayout) m_view.findViewById(R.id.btnSync);
		m_btnSync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				syncParam();
			}
		});

		// The direction buttons only exist for the slider build. The sync and cancel buttons stay
		// hidden until updateSync finds a changed value during a run.
		if (!EGlobal.isSlider) {
			m_groupBtn.setVisibility(View.GONE);
		}
		m_btnSync.setVisibility(View.GONE);
		m_btnCancel.setVisibility(View.GONE);

		// Posted with a 100 ms delay, so it runs after onCreateView has returned. It lays out the
		// circle again and fills in the computed times.
		m_initHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				m_circle.doLayout();
				m_circle.requestLayout();

				updateDisplayParams();
			}
		}, 100);
	}

	private void saveParam() {
		m_tempCycleTime = m_input_circle.getValue();
		m_tempNumber = m_input_times.getValue();
		m_tempDuration = m_input_duration.getValue();
	}

	private boolean isSame() {
		int cycleTime = m_input_circle.getValue();
		int number = m_input_times.getValue();
		int duration = m_input_duration.getValue();

		// True only when all three inputs equal the snapshot. The slider delay is not part of the
		// comparison.
		if (cycleTime == m_tempCycleTime && number == m_tempNumber && duration == m_tempDuration) {
			return true;
		}
		return false;
	}

	private void updateSync() {
		// Outside a running mode-4 task there is nothing to resync, so both buttons stay hidden.
		if (!isRunning()) {
			m_btnSync.setVisibility(View.GONE);
			m_btnCancel.setVisibility(View.GONE);
			return;
		}

		if (isSame()) {
			m_btnSync.setVisibility(View.GONE);
			m_btnCancel.setVisibility(View.GONE);
		} else {
			m_btnSync.setVisibility(View.VISIBLE);
			m_btnCancel.setVisibility(View.VISIBLE);
		}
	}

	private void resumeParam() {
		// Puts the snapshot back into the inputs, then recomputes the display. updateSync then
		// hides the buttons, because the inputs once more match the snapshot.
		m_input_times.setValue(m_tempNumber);
		m_input_circle.setValue(m_tempCycleTime);
		m_input_duration.setValue(m_tempDuration);
		updateDisplayParams();
		updateSync();
	}

	private void syncParam() {
		// In preview mode nothing is sent. The shutter flashes and a popup is shown instead.
		if (EGlobal.isPreviewMode) {
			m_circle.flushShutter();
			m_controller.showPopMessage(getString(R.string.pop_msg_preview), getString(R.string.pop_msg_rescan),
					0);
			return;
		}
		if (!isRunning()) {
			return;
		}

		// Committing focus first makes each input hold its edited value before getActions reads
		// it. The full parameter set is then sent again and the snapshot taken from it.
		setFocusOut();
		List<EActionNode> actions = getActions();
		m_controller.triggerAction(actions);

		saveParam();

		m_btnSync.setVisibility(View.GONE);
		m_btnCancel.setVisibility(View.GONE);
	}

	private void toLeft() {
		m_sliderAction = 3;
		updateAction();
	}

	private void toStop() {
		m_sliderAction = 4;
		updateAction();
	}

	private void toRight() {
		m_sliderAction = 5;
		updateAction();
	}

	private void updateAction() {
		if (isRunning()) {

			// The direction change sends two writes, only while running: the fff2 node with value
			// 4, then the same movement byte that getActions builds.
			List<EActionNode> actions = new ArrayList<EActionNode>();

			actions.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[] {
				4
			}));

			// The byte starts at 0x01. Bit index 2 is cleared for stop and set for any other
			// action. For a moving slider, bit index 3 is cleared for left (3) and set otherwise,
			// so 5 and any other value take the right branch.
			byte move_data = 0x01;
			if (m_sliderAction == 4) {
				move_data = ETool.bitTo0(move_data, (byte) 2);
			} else {
				move_data = ETool.bitTo1(move_data, (byte) 2);
				if (m_sliderAction == 3) {
					move_data = ETool.bitTo0(move_data, (byte) 3);
				} else {
					move_data = ETool.bitTo1(move_data, (byte) 3);
				}
			}
			actions.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[] {
				move_data
			}));

			m_controller.triggerAction(actions);
		}
	}

	private boolean isRunning() {
		// Running alone is not enough. The running task must also be mode 4, the value getAppMode
		// returns.
		if (EGlobal.isRunning && EGlobal.currentAppMode == 4) {
			return true;
		}
		return false;
	}

	private void showCurvePanel() {
	}

	@Override
	public void switchChangedHandler(boolean isOpen) {
		// Hiding the duration input does not reset its value. updateDisplayParams still reads it.
		if (isOpen) {
			m_input_duration.setVisibility(View.VISIBLE);
		} else {
			m_input_duration.setVisibility(View.GONE);
			showCurvePanel();
		}
		updateDisplayParams();
	}

	private void initEventListener() {
	}

	private List<EActionNode> getActions() {
		int delayTime = m_slider.getCurrentValue();

		int circleTime = m_input_circle.getValue();
		// A cycle time below 1 is sent as 1. A shot count of exactly 0 is sent as 1, and negative
		// counts pass through unchanged.
		if (circleTime < 1) {
			circleTime = 1;
		}

		int shotTimes = m_input_times.getValue();
		if (shotTimes == 0) {
			shotTimes = 1;
		}
		List<EActionNode> actions = new ArrayList<EActionNode>();

		int duration = m_input_duration.getValue();
		// The duration is formatted with the millisecond formatter, while the delay and cycle
		// values use formatTime.
		byte[] fixDuration = ETool.formatTimeByMillisec(duration);

		// The list order is the order passed to triggerAction: the fff2 write with 4, then delay,
		// cycle, duration, shot count and app mode, then the movement byte last.
		actions.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[] {
			4
		}));

		/**
		 * Delay
		 */
		actions.add(new EActionNode("0000fff5-0000-1000-8000-00805f9b34fb", ETool.formatTime(delayTime)));

		/**
		 * Cycle
		 */
		actions.add(new EActionNode("0000fff8-0000-1000-8000-00805f9b34fb", ETool.formatTime(circleTime)));

		/**
		 * Duration
		 */
		actions.add(new EActionNode("0000fff7-0000-1000-8000-00805f9b34fb", fixDuration));

		/**
		 * Shot Times
		 */
		actions.add(new EActionNode("0000fff6-0000-1000-8000-00805f9b34fb", ETool.intToLSBBytes(shotTimes)));

		/**
		 * App Mode
		 */
		actions.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb", ETool.adaptorAppModeWithNoParam(4)));

		/**
		 * Start Task
		 */
		byte move_data = 0x01;
		if (m_sliderAction == 4) {
			move_data = ETool.bitTo0(move_data, (byte) 2);
		} else {
			move_data = ETool.bitTo1(move_data, (byte) 2);
			if (m_sliderAction == 3) {
				move_data = ETool.bitTo0(move_data, (byte) 3);
			} else {
				move_data = ETool.bitTo1(move_data, (byte) 3);
			}
		}
		actions.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[] {
			move_data
		}));

		return actions;
	}

	private void updateDisplayParams() {
		/**
		 * delay, circle, cycle, times only for calculate the shot time;
		 */
		int shotTimes = m_input_times.getValue();
		// Zero shots are sent as one, so they are shown as one.
		if (shotTimes == 0) {
			shotTimes = 1;
		}
		int circleTime = m_input_circle.getValue();
		int duration = m_input_duration.getValue() / 1000;
		// Each shot adds duration plus cycle, minus one trailing cycle. Example: duration 2000
		// gives 2, cycle 5 and 10 shots give (2+5)*10-5 = 65.
		int totalTime = (duration + circleTime) * shotTimes - circleTime;

		// Integer division, so 100 shots give 4 and fewer than 24 shots give 0.
		m_video_time = shotTimes / 24;
		m_txt_video_time.setText(getString(R.string.title_video_time) + ETool.formatTimeToString(m_video_time));
		m_infoLeftTime.setContent(ETool.formatTimeToString(totalTime));
	}

	@Override
	public void showCustomePanel(boolean isShow) {
		if (isShow) {
			// The slider takes the input's value only when the panel changes from hidden to
			// visible, so repeated show calls do not overwrite it.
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
	public void timeChangedHandler(int inputID) {
		switch (inputID) {
		// Input id 0 is handled by copying the custom slider input into the slider. All ids then
		// refresh the display and sync buttons.
		case 0:
			m_slider.setCustomValue(m_sliderInput.getValue());
			break;
		default:
			break;
		}
		updateDisplayParams();
		updateSync();
	}

	@Override
	public void circlePressed() {
		// nothing to do
	}

	@Override
	public void circleClickCancel() {
		// nothing to do
	}

	@Override
	public void circleUpHandler() {
		triggerAction();
	}

	public void triggerAction() {

		// Checked in this order: preview mode blocks everything, then a running task of another
		// mode blocks with popup type 1, and only then does this method start or stop.
		if (EGlobal.isPreviewMode) {
			m_circle.flushShutter();
			m_controller.showPopMessage(getString(R.string.pop_msg_preview), getString(R.string.pop_msg_rescan),
					0);
			return;
		} else if (EGlobal.isRunning && EGlobal.currentAppMode != 4) {
			m_controller.showPopMessage(getString(R.string.pop_msg_other_task_running),
					getString(R.string.pop_msg_check), 1);
			return;
		}

		if (!isRunning()) {
			// On start, focus is committed before the parameters are read, and the slider is
			// locked while its countdown runs.
			setFocusOut();

			List<EActionNode> actions = getActions();
			m_controller.triggerAction(actions);

			m_slider.startCountDown();
			m_slider.setDragable(false);
			m_circle.setCircleSelected(true);

		} else {
			// On stop, the display is recomputed from the inputs and the slider is unlocked again.
			m_controller.triggerStopAction();
			updateDisplayParams();

			m_slider.stopCountDown();
			m_slider.setDragable(true);
			m_circle.setCircleSelected(false);
		}
		showCustomePanel(false);

		// Both branches end by hiding the custom slider panel and taking a new snapshot, so no
		// sync button shows right after a start or stop.
		saveParam();
	}

	private void setInputEnable(boolean isOn) {
	}

	@Override
	public void taskLeftTimeUpdateHandler() {
		if (m_infoLeftTime != null) {
			m_infoLeftTime.setContent(ETool.formatTimeToString(EGlobal.currentTaskLeftTime));
		}
	}

	@Override
	public void shotTimesUpdateHandler() {
		m_circle.flushShutter();
		m_infoShotTimes.setContent("" + EGlobal.currentShotTimes);
	}

	@Override
	public void taskCompleteHandler() {
		try {
			// The null checks cover calls from onResume or onHiddenChanged before initChildren has
			// run. Any other exception is caught and printed.
			if (m_circle != null) {
				m_circle.setCircleSelected(false);
				m_circle.closeShutter();
			}
			if (m_slider != null) {
				m_slider.stopCountDown();
				m_slider.setDragable(true);
			}
			setInputEnable(true);
			updateDisplayParams();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setFocusOut() {
		m_input_circle.setFocusOut();
		m_input_duration.setFocusOut();
		m_input_times.setFocusOut();
		// A visible custom slider input is committed and copied into the slider, so a later
		// getActions reads the typed delay.
		if (m_sliderInput.getVisibility() == View.VISIBLE) {
			m_sliderInput.setFocusOut();
			m_slider.setCustomValue(m_sliderInput.getValue());
		}
		updateSync();
	}

	@Override
	public void gloablTimerStepHandler() {
		// nothing to do
	}

	@Override
	public void sliderActionEnd() {
		// nothing to do
	}

	@Override
	public int getAppMode() {
		// Matches the mode value that isRunning and getActions use.
		return 4;
	}

	@Override
	public void sliderCountDownEnd() {
		// nothing to do
	}

	@Override
	public void hideMenu() {
		((MainActivity) getActivity()).hideAllMenu();
	}

	@Override
	public void showMenu() {
		((MainActivity) getActivity()).showAllMenu();
	}

	@Override
	public void onCurveShow() {
		// nothing to do
	}

	@Override
	public void onCurveHide() {
		updateDisplayParams();
	}
}
