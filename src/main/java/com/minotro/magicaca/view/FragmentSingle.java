/*
 * A fragment for the single-shot screen (mode 0): a circle button starts or stops a task, and a
 * slider, with an optional custom time input panel, sets a delay. With auto-focus on, pressing the
 * circle sends a focus node and releasing it triggers the action; with auto-focus off, the press
 * triggers directly. triggerAction toggles between starting (building nodes from the slider value,
 * counting down and locking the slider) and stopping. Running state and the current mode are
 * shared through EGlobal, and the hosting activity must implement ESubController.
 */
package com.minotro.magicaca.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.component.main.ViewSlider;
import com.minotro.magicaca.component.main.ViewSliderTimeInput;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ESliderDelegate;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.List;

public class FragmentSingle extends Fragment implements EFragmentController,
		ECircleDelegate, ETimeInputDelegate, ESliderDelegate {

	private View m_view = null;
	private ESubController m_controller = null;
	private ViewCircle m_circle = null;
	private ViewSlider m_slider = null;
	private ViewSliderTimeInput m_sliderInput = null;

	/**
	 * Created on the fragment's thread; used only to defer the circle layout by 100 ms.
	 */
	private Handler m_initHandler = new Handler();

	@Override
	public void doInit() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.fragment_single, container, false);
		initChildren();
		initEventListener();
		// Restores the selected circle and locked slider when the view is recreated while this
		// mode's task is still running.
		if (EGlobal.isRunning
				&& EGlobal.currentAppMode == 0) {
			m_circle.setCircleSelected(true);
			m_slider.setDragable(false);
		}
		return m_view;
	}

	@Override
	public int getAppMode() {
		return 0;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.m_controller = (ESubController) activity;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (EGlobal.currentTaskLeftTime == 0) {
			taskCompleteHandler();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (EGlobal.currentTaskLeftTime == 0) {
			taskCompleteHandler();
		}
	}

	private void initChildren() {
		m_circle = (ViewCircle) m_view.findViewById(R.id.single_circle);
		m_circle.delegate = this;
		m_slider = (ViewSlider) m_view.findViewById(R.id.single_slider);
		m_slider.delegate = this;
		m_sliderInput = (ViewSliderTimeInput) m_view
				.findViewById(R.id.single_slider_input);
		m_sliderInput.delegate = this;
		// The custom input starts hidden; showCustomePanel toggles it.
		m_sliderInput.setVisibility(View.INVISIBLE);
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

	private List<EActionNode> getActions() {
		List<EActionNode> nodes = new ArrayList<EActionNode>();
		// With a delay the list has five nodes, including the formatted delay time; without one it
		// has four; both end with the mode node and the final node.
		int delayTime = m_slider.getCurrentValue();
		if (delayTime > 0) {
			nodes.add(new EActionNode(
					"0000fff2-0000-1000-8000-00805f9b34fb",
					new byte[] { 0x03 }));
			nodes.add(new EActionNode(
					"0000fff6-0000-1000-8000-00805f9b34fb",
					new byte[] { 0x1, 0x00 }));
			nodes.add(new EActionNode("0000fff5-0000-1000-8000-00805f9b34fb",
					ETool.formatTime(delayTime)));
		} else {
			nodes.add(new EActionNode("0000fff3-0000-1000-8000-00805f9b34fb",
					new byte[] { (byte) 0xFE }));
			nodes.add(new EActionNode(
					"0000fff2-0000-1000-8000-00805f9b34fb",
					new byte[] { 0x01 }));
		}
		nodes.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb",
				ETool.adaptorAppModeWithNoParam(getAppMode())));
		nodes.add(new EActionNode(
				"0000fff1-0000-1000-8000-00805f9b34fb",
				new byte[] { 0x01 }));
		return nodes;
	}

	@Override
	public void circleUpHandler() {
		// Without auto-focus, the press has already triggered the action, so release only acts
		// when auto-focus is on.
		if (EGlobal.useAutoFocus)
			triggerAction();
	}

	@Override
	public void circlePressed() {
		if (EGlobal.isPreviewMode) {
			m_circle.flushShutter();
			m_controller.showPopMessage(
					getString(R.string.pop_msg_preview),
					getString(R.string.pop_msg_rescan), 0);
		} else {
			// The empty branch skips the focus node unless the device is idle, the delay is zero
			// and auto-focus is on.
			if (EGlobal.isRunning
					|| m_slider.getCurrentValue() != 0
					|| !EGlobal.useAutoFocus) {
			} else {
				EActionNode action = new EActionNode(
						"0000fff3-0000-1000-8000-00805f9b34fb",
						new byte[] { (byte) 0xFF });
				List<EActionNode> nodes = new ArrayList<EActionNode>();
				nodes.add(action);
				m_controller.triggerAction(nodes);
			}
			if (!EGlobal.useAutoFocus) {
				triggerAction();
			}
		}
	}

	@Override
	public void circleClickCancel() {
		if (EGlobal.isPreviewMode) {
			m_circle.flushShutter();
			m_controller.showPopMessage(
					getString(R.string.pop_msg_preview),
					getString(R.string.pop_msg_rescan), 0);
		} else {
			// Same conditions as circlePressed, but a different value is sent when the press is
			// cancelled.
			if (EGlobal.isRunning
					|| m_slider.getCurrentValue() != 0
					|| !EGlobal.useAutoFocus) {
			} else {
				EActionNode action = new EActionNode(
						"0000fff3-0000-1000-8000-00805f9b34fb",
						new byte[] { (byte) 0xFD });
				List<EActionNode> nodes = new ArrayList<EActionNode>();
				nodes.add(action);
				m_controller.triggerAction(nodes);
			}
		}
	}

	public void triggerAction() {

		// Preview mode only flashes and shows a message; if another mode's task is running, it
		// refuses with a message.
		if (EGlobal.isPreviewMode) {
			m_circle.flushShutter();
			m_controller.showPopMessage(
					getString(R.string.pop_msg_preview),
					getString(R.string.pop_msg_rescan), 0);
		} else if (EGlobal.isRunning
				&& EGlobal.currentAppMode != getAppMode()) {
			m_controller.showPopMessage(
					getString(R.string.pop_msg_other_task_running),
					getString(R.string.pop_msg_check), 1);
		} else {
			if (!EGlobal.isRunning) {
				// Commits any value typed in the custom panel to the slider before getActions
				// reads it.
				setFocusOut();
				EGlobal.isRunning = true;
				EGlobal.currentAppMode = getAppMode();
				List<EActionNode> nodes = getActions();
				m_circle.setCircleSelected(true);
				m_controller.triggerAction(nodes);
				m_slider.startCountDown();
				m_slider.setDragable(false);
			} else {
				// A second trigger while this mode's own task runs stops it and unlocks the
				// slider.
				m_circle.setCircleSelected(false);
				m_controller.triggerStopAction();
				m_slider.stopCountDown();
				m_slider.setDragable(true);
			}
			// The custom panel is hidden after both starting and stopping.
			showCustomePanel(false);
		}
	}

	@Override
	public void taskLeftTimeUpdateHandler() {

	}

	@Override
	public void shotTimesUpdateHandler() {
		// Flashes the shutter once for each shot-count update.
		m_circle.flushShutter();
	}

	@Override
	public void taskCompleteHandler() {
		// Null checks allow a call before onCreateView has found the views.
		if (m_circle != null) {
			m_circle.setCircleSelected(false);
		}
		if (m_slider != null) {
			m_slider.stopCountDown();
			m_slider.setDragable(true);
		}
	}

	@Override
	public void setFocusOut() {
		// Only a visible panel has a value worth committing.
		if (m_sliderInput.getVisibility() == View.VISIBLE) {
			m_sliderInput.setFocusOut();
			m_slider.setCustomValue(m_sliderInput.getValue());
		}
	}

	@Override
	public void gloablTimerStepHandler() {

	}

	@Override
	public void hideKeyBoard() {

	}

	@Override
	public void timeChangedHandler(int id) {
		// Copies the input value to the slider whatever id is passed.
		m_slider.setCustomValue(m_sliderInput.getValue());
	}

	@Override
	public void showCustomePanel(boolean isShow) {
		if (isShow) {
			if (m_sliderInput.getVisibility() != View.VISIBLE) {
				m_sliderInput.setVisibility(View.VISIBLE);
				// When the panel appears, the slider takes its current value, so the two show the
				// same time.
				m_slider.setCustomValue(m_sliderInput.getValue());
			}
		} else {
			if (m_sliderInput.getVisibility() != View.INVISIBLE) {
				m_sliderInput.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void sliderActionEnd() {
		// After a drag ends on the custom position, the slider is reset to the panel's value.
		if (m_slider.getIsDisplayCustom()) {
			m_slider.setCustomValue(m_sliderInput.getValue());
		}
	}

	@Override
	public void sliderCountDownEnd() {

	}
}
