/*
 * Shows a time curve and a circle button that starts or stops a mode-15 curve task through the
 * host activity. On every resume, initCurveParam either rebuilds EGlobal.globalCurve from the
 * EGlobal fields of a running mode-15 task or keeps it, creating a default when it is null. It
 * then pushes the curve's points and range into the curve view and fills the labels. Releasing the
 * circle runs triggerAction, which on start clips the curve to the current time, rewrites
 * EGlobal.globalCurve and hands an ordered EActionNode list to the controller, and on stop asks
 * the controller to stop. Controller callbacks then refresh the labels from EGlobal.
 */
package com.minotro.magicaca.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.CurveActivity;
import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.component.main.ViewCurve2;
import com.minotro.magicaca.component.main.ViewSimpleInfo;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.entry.EntryCurve;
import com.minotro.magicaca.entry.EntryCurvePoint;
import com.minotro.magicaca.entry.EntryShotParam;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.List;

public class FragmentCurve extends Fragment implements EFragmentController, ECircleDelegate {

	private View m_view = null;
	/**
	 * Set in onAttach; everything that calls the controller relies on the fragment being attached
	 * first.
	 */
	private ESubController m_controller = null;
	private RelativeLayout m_curveContainer = null;
	private ViewCircle m_circle = null;
	private ViewCurve2 m_curve = null;
	private ViewSimpleInfo m_infoBuild = null;
	private ViewSimpleInfo m_infoShotTimes = null;
	private ViewSimpleInfo m_infoLeftTime = null;
	private TextView m_lblStart = null;
	private TextView m_lblEnd = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initChildren must run before initEventListener, because the listener is attached to
		// m_curveContainer, which initChildren looks up.
		m_view = inflater.inflate(R.layout.fragment_curve, container, false);
		initChildren();
		this.initEventListener();
		return m_view;
	}

	/**
	 * Builds a one-hour curve from now with a cycle time of 1 and two points rising from 0 to
	 * 60000. For example, now = 1000 gives rangeEnd 4600 and points (1000, 0, 0) and (4600, 60000,
	 * 1).
	 */
	private EntryCurve createDefaultCurve() {
		EntryCurve c = new EntryCurve();
		c.rangeStart = ETool.getCurrentTimeSec();
		c.rangeEnd = c.rangeStart + 3600;
		c.cycleTime = 1;
		c.firstPointX = c.rangeStart;
		c.points.add(new EntryCurvePoint(c.rangeStart, 0, 0));
		c.points.add(new EntryCurvePoint(c.rangeEnd, 60000, 1));

		return c;
	}

	@Override
	public void doInit() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement ESubController.
		m_controller = (ESubController) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-run on each resume so the curve and labels match whatever task state EGlobal holds
		// now.
		this.initCurveParam();
	}

	// 初始化曲线参数
	private void initCurveParam() {
		// While a mode-15 task runs, the curve is rebuilt from the EGlobal values that task was
		// started with, rather than from the current global curve.
		if (this.isRunning()) {
			m_circle.setCircleSelected(true);
			EntryCurve c = new EntryCurve();
			c.cycleTime = EGlobal.currentCircleTime;
			c.rangeStart = EGlobal.currentCurveStartTime;
			c.rangeEnd = EGlobal.currentCurveEndTime;
			c.firstPointX = EGlobal.currentCurveFirstPointTime;
			int count = EGlobal.currentCurvePointCount;
			List<Integer> pointArray = new ArrayList<Integer>();
			List<Integer> intervalArray = new ArrayList<Integer>();
			// Copies count point values and count-1 segment intervals; count must be at least 1
			// and the EGlobal lists at least that long, or get(0) below throws.
			for (int i = 0; i < count; i++) {
				pointArray.add(EGlobal.currentCurvePoints.get(i));
				if (i < (count - 1)) {
					intervalArray.add(EGlobal.currentCurveInterval.get(i));
				}
			}
			c.pointArray = pointArray;
			c.intervalArray = intervalArray;

			List<EntryCurvePoint> points = new ArrayList<>();
			int lastTime = c.firstPointX;

			EntryCurvePoint firstNode = new EntryCurvePoint(lastTime, c.pointArray.get(0), 0);

			points.add(firstNode);
			for (int i = 1; i < c.pointArray.size(); i++) {
				int startBuild = c.pointArray.get(i - 1);
				int endBuild = c.pointArray.get(i);
				int number = c.intervalArray.get(i - 1);

				// Integer arithmetic, with the division by 1000 truncating first. For example,
				// start 2000, end 4000, number 10 and cycleTime 1 give 6000/1000 = 6, then 6*10/2
				// = 30, then 30 + 1*9 = 39.
				int duration = (startBuild + endBuild) / 1000 * number / 2 + c.cycleTime * (number - 1);

				EntryCurvePoint node = new EntryCurvePoint(lastTime + duration, c.pointArray.get(i), i);
				// X values accumulate, so each node starts where the previous segment ended,
				// beginning at firstPointX.
				lastTime = node.xVal;
				points.add(node);
			}
			c.points = points;
			EGlobal.globalCurve = c;
		} else {
			// When idle, an existing curve is kept as is; a default is made only when none exists.
			// Both branches therefore leave globalCurve non-null for the calls below.
			if (EGlobal.globalCurve == null) {
				EGlobal.globalCurve = this.createDefaultCurve();
			}
		}

		m_curve.setPointValues(EGlobal.globalCurve.points);
		m_curve.updateRange(EGlobal.globalCurve.rangeStart, EGlobal.globalCurve.rangeEnd);

		// Shows zero progress, with the left time counted from now to rangeEnd.
		this.setDefaultInfo();
	}

	private void initChildren() {
		m_circle = (ViewCircle) m_view.findViewById(R.id.curve_graphics_circle);
		m_circle.delegate = this;

		m_curveContainer = (RelativeLayout) m_view.findViewById(R.id.curve_graphics_curve_container);
		// The container is clickable while the curve view is not, so taps on the curve reach the
		// container's listener.
		m_curveContainer.setClickable(true);
		m_curve = (ViewCurve2) m_view.findViewById(R.id.curve_graphics_simple);
		m_curve.setClickable(false);
		m_curve.setShowAxis(false);
		m_curve.setShowTips(false);
		m_curve.setPointSize(20);

		m_infoBuild = (ViewSimpleInfo) m_view.findViewById(R.id.curve_graphics_info_build_time);
		m_infoBuild.setData(getString(R.string.info_build_time), "00:00:00");

		m_infoLeftTime = (ViewSimpleInfo) m_view.findViewById(R.id.curve_graphics_info_left_time);
		m_infoLeftTime.setData(getString(R.string.info_left_time), "00:00:00");

		m_infoShotTimes = (ViewSimpleInfo) m_view.findViewById(R.id.curve_graphics_info_shot_times);
		m_infoShotTimes.setData(getString(R.string.info_shot_times), "0/0");

		m_lblStart = (TextView) m_view.findViewById(R.id.curve_graphics_starttime);
		m_lblEnd = (TextView) m_view.findViewById(R.id.curve_graphics_endtime);
	}

	private void initEventListener() {
		m_curveContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor page opens unless a mode-15 task is running; a task in another mode
				// does not block it.
				if (!isRunning()) {
					jumpToCurvePage();
				}
			}
		});
	}

	// 跳转到曲线页面
	private void jumpToCurvePage() {
		m_controller.jumpToPage(CurveActivity.class);
	}

	private boolean isRunning() {
		// True only when a task is running and its mode is 15.
		return EGlobal.isRunning && (EGlobal.currentAppMode == 15);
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

	// 响应circle上的事件
	private void triggerAction() {
		// Checks run in order: preview mode first, then a task of another mode, then start or stop
		// of this one.
		if (EGlobal.isPreviewMode) {
			m_circle.flushShutter();
			m_controller.showPopMessage(getString(R.string.pop_msg_preview), getString(R.string.pop_msg_rescan), 0);
		} else if (EGlobal.isRunning && (EGlobal.currentAppMode != 15)) {
			m_controller.showPopMessage(getString(R.string.pop_msg_other_task_running), getString(R.string.pop_msg_check), 1);
		} else {
			if (!EGlobal.isRunning) {// 未启动任务
				int now = ETool.getCurrentTimeSec();
				// A curve that ends at or before now cannot be started, so the circle is reset and
				// an error is shown.
				if (EGlobal.globalCurve.rangeEnd <= now) {
					m_circle.setCircleSelected(false);
					m_controller.showPopMessage(getString(R.string.curve_error_time_passed), getString(R.string.pop_msg_ok), -1);
				} else {
					EGlobal.currentAppMode = 15;

					List<EActionNode> actions = this.getActions();
					if (actions.size() == 0) {
						m_controller.showPopMessage(getString(R.string.curve_error_time_no_task), getString(R.string.pop_msg_ok), -1);
						m_circle.setCircleSelected(false);
						return;
					}
					// isRunning is set only after a non-empty action list, so a clip that leaves
					// no points starts nothing.
					EGlobal.isRunning = true;
					m_controller.triggerAction(actions);
					m_circle.setCircleSelected(true);
				}

			} else {// 已经启动任务
				// On stop, the labels keep the last progress values from EGlobal instead of being
				// reset to defaults.
				m_circle.setCircleSelected(false);
				m_controller.triggerStopAction();

				this.updateParamDisplay();
			}
		}
	}

	/**
	 * Clips the curve at now and mutates EGlobal.globalCurve in place (range, firstPointX, points,
	 * point and interval arrays), then redraws it. Returns eight action nodes in a fixed order, or
	 * an empty list when the clip yields no points.
	 */
	private List<EActionNode> getActions() {
		List<EActionNode> result = new ArrayList<EActionNode>();
		EntryCurve node = EGlobal.globalCurve;

		int now = ETool.getCurrentTimeSec();
		List<EntryCurvePoint> fixPoints = m_curve.clipCurve(now);

		if (fixPoints.size() != 0) {
			node.rangeStart = fixPoints.get(0).xVal;
			node.rangeEnd = fixPoints.get(fixPoints.size() - 1).xVal;
			node.firstPointX = node.rangeStart;
			node.points = new ArrayList<EntryCurvePoint>(fixPoints);
			m_curve.setPointValues(node.points);
			m_curve.updateRange(node.rangeStart, node.rangeEnd);

			// Point and interval arrays are derived from the clipped curve using the current cycle
			// time.
			EntryShotParam sp = m_curve.getShotParamValues(node.cycleTime);
			node.pointArray = sp.pointArray;
			node.intervalArray = sp.intervalArray;

			// Seconds until the first clipped point, or 0 when it is not in the future. For
			// example, now = 1000 and rangeStart = 1300 give 300.
			int delay = 0;
			if (now < node.rangeStart) {
				delay = node.rangeStart - now;
			}

			Log.w("magicaca", "开始拍摄前的delay: " + delay);
			// Each node pairs an identifier string with a byte payload. The controller receives
			// them in list order, ending with the start node.
			result.add(new EActionNode("0000fff5-0000-1000-8000-00805f9b34fb", ETool.formatTime(delay)));
			result.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb", new byte[] { 0x05 }));
			// 模式
			result.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb",
					ETool.adaptorAppMode((byte) 15, node.rangeStart, node.rangeEnd, node.firstPointX, node.points.size())));
			// 间隔
			result.add(new EActionNode("0000fff8-0000-1000-8000-00805f9b34fb", ETool.formatTime(node.cycleTime)));
			// 拍摄张数
			result.add(new EActionNode("0000fff6-0000-1000-8000-00805f9b34fb", ETool.intToLSBBytes(node.getPhotoNumber())));
			// 各点时长
			result.add(new EActionNode("0000fffb-0000-1000-8000-00805f9b34fb", ETool.formatCurveDuration(node.pointArray)));
			// 间隔
			result.add(new EActionNode("0000fffc-0000-1000-8000-00805f9b34fb", ETool.formatCurveIntervals(node.intervalArray)));
			// 开始
			result.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[] { 0x01 }));
		}

		return result;
	}

	// 更新参数显示
	private void updateParamDisplay() {
		// Unlike setDefaultInfo, shows live progress: elapsed time, shots taken and remaining time
		// from EGlobal.
		if (EGlobal.globalCurve != null) {
			EntryCurve node = EGlobal.globalCurve;
			m_lblStart.setText(ETool.formatTimeForDisplay(node.rangeStart));
			m_lblEnd.setText(ETool.formatTimeForDisplay(node.rangeEnd));

			m_infoBuild.setContent(ETool.formatStringByMillisec(EGlobal.currentDuration));
			m_infoShotTimes.setContent(EGlobal.currentShotTimes + "/" + node.getPhotoNumber());
			m_infoLeftTime.setContent(ETool.formatTimeForDisplay(EGlobal.currentTaskLeftTime));
		}
	}

	// 显示默认参数
	private void setDefaultInfo() {
		if (EGlobal.globalCurve != null) {
			EntryCurve node = EGlobal.globalCurve;
			m_lblStart.setText(ETool.formatTimeForDisplay(node.rangeStart));
			m_lblEnd.setText(ETool.formatTimeForDisplay(node.rangeEnd));

			m_infoBuild.setContent(ETool.formatStringByMillisec(0));
			m_infoShotTimes.setContent("0/" + node.getPhotoNumber());
			// Computed as rangeEnd minus now. For example, rangeEnd 4600 and now 1000 give 3600; a
			// curve already past its end gives a negative value.
			m_infoLeftTime.setContent(ETool.formatTimeForDisplay(node.rangeEnd - ETool.getCurrentTimeSec()));
		}
	}

	@Override
	public int getAppMode() {
		// Matches the mode value checked in isRunning and set in triggerAction.
		return 15;
	}

	@Override
	public void taskLeftTimeUpdateHandler() {
		// Each left-time tick refreshes the labels and advances the progress drawn on the curve.
		this.updateParamDisplay();
		m_curve.updateProgress();
	}

	@Override
	public void setFocusOut() {

	}

	@Override
	public void shotTimesUpdateHandler() {
		// A count of zero is skipped, so no shutter flash or label update happens on a reset.
		if (EGlobal.currentShotTimes != 0) {
			m_circle.flushShutter();
			this.updateParamDisplay();
		}
	}

	@Override
	public void taskCompleteHandler() {
		// Only the circle is reset; the labels keep their last values.
		m_circle.setCircleSelected(false);
	}

	@Override
	public void gloablTimerStepHandler() {
		
	}

	@Override
	public void hideKeyBoard() {
		
	}
}
