/*
 * A fragment that watches the accelerometer while shown and starts this screen's task through the
 * hosting activity when a shake is detected; it also plays a short hand-wiggle animation. Sensor
 * registration follows visibility: it is opened in onResume when the view is visible and when the
 * fragment is shown, and closed on hide, pause and destroy. The animation captures the laid-out
 * hand position, then chains five short AnimatorSets, each one starting the next from its end
 * callback. Task state is shared with other screens through EGlobal, and the activity must
 * implement ESubController.
 */
package com.minotro.magicaca.view;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;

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

public class FragmentShake extends Fragment implements EFragmentController,
		ECircleDelegate, OnGlobalLayoutListener {

	private View m_view = null;
	private ImageView m_shakeHand = null;
	private ESubController m_controller = null;
	private ViewCircle m_circle = null;

	/**
	 * Index of the animation step to play next in the three parallel arrays; it is reset to 0
	 * after the last step so a later chain starts from the beginning.
	 */
	private int animationCount = 0;
	/**
	 * Parallel arrays of five entries each, filled by initAnimationProperties; runAnimation needs
	 * them set first.
	 */
	private int[] animationDelay = null;
	private int[] animationXOffset = null;
	private int[] animationYOffset = null;
	/**
	 * Holds the set for the current or most recent step; onHiddenChanged checks isStarted on it so
	 * a second chain is not started on top of a running one.
	 */
	private AnimatorSet m_animationSet = null;
	/**
	 * Ensures the layout-triggered first animation in onResume runs at most once per fragment
	 * instance.
	 */
	private boolean isRunInitAni = false;

	private SensorManager m_sensorManager = null;
	private Vibrator m_vibrator = null;
	/**
	 * Compared against the absolute value of each acceleration component in m/s², which includes
	 * gravity, so a device at rest reads about 9.8 on one axis and stays below it.
	 */
	private static final int shakeThreshold = 15;

	private Handler m_initHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.fragment_shake, container, false);
		initChildren();
		initEventListener();
		return m_view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast to ESubController throws ClassCastException if the hosting activity does not
		// implement it.
		m_sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);
		m_vibrator = (Vibrator) activity
				.getSystemService(Service.VIBRATOR_SERVICE);
		this.m_controller = (ESubController) activity;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			closeSensor();
		} else {
			openSensor();
			// Positions are re-read on every show that starts a chain, so the hand must already be
			// laid out here. A chain still running from an earlier show is left to finish.
			if (m_animationSet == null || !m_animationSet.isStarted()) {
				initAnimationProperties();
				runAnimation();
			}
		}
		// When the shared remaining time has reached zero, the circle is deselected on every show
		// and hide.
		if (EGlobal.currentTaskLeftTime == 0) {
			taskCompleteHandler();
		}
	}

	@Override
	public void doInit() {

	}

	private void initAnimationProperties() {
		// Rest position is read from the laid-out view; with a density of 2 the 20dp offset is
		// 40px, so a hand at (100,200) moves to (60,160), (140,240), (60,160), (140,240) and back
		// to (100,200).
		int oldXpos = (int) m_shakeHand.getX();
		int oldYpos = (int) m_shakeHand.getY();
		int offset = (int) getRawSize(20);
		// Only the first step waits a second; the others follow immediately, so a chain lasts
		// about 1000 + 5 × 100 = 1500 ms.
		animationDelay = new int[] { 1000, 0, 0, 0, 0 };
		animationXOffset = new int[] { oldXpos - offset, oldXpos + offset,
				oldXpos - offset, oldXpos + offset, oldXpos };
		animationYOffset = new int[] { oldYpos - offset, oldYpos + offset,
				oldYpos - offset, oldYpos + offset, oldYpos };
	}

	private void runAnimation() {
		// Once all five steps have played, the counter resets and no new set is started, which
		// ends the chain.
		if (animationCount >= animationDelay.length) {
			animationCount = 0;
		} else {
			final int delay = animationDelay[animationCount];
			final int xPos = animationXOffset[animationCount];
			final int yPos = animationYOffset[animationCount];
			AnimatorSet set = new AnimatorSet();
			m_animationSet = set;
			// With a single value, each animator runs from the property's current value to the
			// target.
			ObjectAnimator xAni = ObjectAnimator.ofFloat(m_shakeHand, "x", xPos);
			ObjectAnimator yAni = ObjectAnimator.ofFloat(m_shakeHand, "y", yPos);
			set.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Each finished step advances the index and starts the next, recursively
					// through this callback.
					animationCount++;
					runAnimation();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			set.setDuration(100);
			set.setStartDelay(delay);
			set.playTogether(xAni, yAni);
			set.start();
		}
	}

	/**
	 * Converts dp to pixels with the display density; getResources needs the fragment to be
	 * attached.
	 */
	public float getRawSize(float size) {

		Resources res = getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
				res.getDisplayMetrics());

	}

	@Override
	public void onPause() {
		super.onPause();
		closeSensor();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fragment hidden by a transaction has a gone view, so it registers no sensor here until
		// onHiddenChanged shows it.
		if (getView().getVisibility() == View.VISIBLE) {
			openSensor();
			// Waits for layout so getX/getY return the final position. The listener removes itself
			// after the first pass, and the flag limits the initial animation to once per instance.
			ViewTreeObserver ob = m_shakeHand.getViewTreeObserver();
			ob.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					m_shakeHand.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (!isRunInitAni) {
						isRunInitAni = true;
						initAnimationProperties();
						runAnimation();
					}
				}
			});
		}
		if (EGlobal.currentTaskLeftTime == 0) {
			taskCompleteHandler();
		}

	}

	@Override
	public void onDestroy() {
		Log.d("magicaca", "FragmentShake on destory");
		closeSensor();
		// Nulling the sensor manager turns any later openSensor or closeSensor call into a no-op.
		m_vibrator.cancel();
		m_vibrator = null;
		m_sensorManager = null;
		super.onDestroy();
	}

	private void openSensor() {
		// The null check covers calls made before onAttach or after onDestroy.
		if (m_sensorManager != null) {
			// 注册监听器
			m_sensorManager.registerListener(mListener, m_sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void closeSensor() {
		if (m_sensorManager != null) {
			// 取消监听器
			m_sensorManager.unregisterListener(mListener);
		}
	}

	// 重力感应器监听
	private SensorEventListener mListener = new SensorEventListener() {

		// 重力感应器感应获得变化数据
		@Override
		public void onSensorChanged(SensorEvent event) {
			int type = event.sensor.getType();
			if (type == Sensor.TYPE_ACCELEROMETER) {
				// 获得x,y,z坐标
				float[] values = event.values;
				// Example: values (3, 16.2, 4) trigger on y; every event above the threshold calls
				// the handler again.
				float x = Math.abs(values[0]);
				float y = Math.abs(values[1]);
				float z = Math.abs(values[2]);
				// 横向摇晃和竖直方向摇晃任一条件达到要求，即可开始摇晃后的处理
				if (x > shakeThreshold || y > shakeThreshold
						|| z > shakeThreshold)
					shakeTriggerHandler();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	};

	private void initChildren() {
		m_circle = (ViewCircle) m_view.findViewById(R.id.shake_circle);
		m_circle.delegate = this;
		m_shakeHand = (ImageView) m_view.findViewById(R.id.shake_hand);
		// Lays the circle out 100 ms after the view is created, through the handler created on the
		// fragment's thread.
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

	/**
	 * Builds three nodes in the order the controller receives them; the middle one carries this
	 * screen's mode id.
	 */
	public List<EActionNode> getActions() {
		List<EActionNode> nodes = new ArrayList<EActionNode>();
		nodes.add(new EActionNode(
				"0000fff2-0000-1000-8000-00805f9b34fb",
				new byte[] { 0x01 }));
		nodes.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb",
				ETool.adaptorAppModeWithNoParam(getAppMode())));
		nodes.add(new EActionNode(
				"0000fff1-0000-1000-8000-00805f9b34fb",
				new byte[] { 0x01 }));
		return nodes;
	}

	@Override
	public int getAppMode() {
		// Mode id stored in EGlobal.currentAppMode to tell this task from those of other screens.
		return 6;
	}

	private void shakeTriggerHandler() {
		// Preview mode only flashes and shows a message; if another screen's task is running, a
		// message is shown instead of starting.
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
			// A shake while this screen's own task runs does nothing, so shaking cannot stop it.
			if (!EGlobal.isRunning) {
				EGlobal.isRunning = true;
				EGlobal.currentAppMode = getAppMode();
				List<EActionNode> nodes = getActions();
				m_circle.setCircleSelected(true);
				m_controller.triggerAction(nodes);
				m_vibrator.vibrate(200);
			}
		}
	}

	@Override
	public void circleUpHandler() {

	}

	@Override
	public void circlePressed() {

	}

	@Override
	public void circleClickCancel() {

	}

	@Override
	public void taskCompleteHandler() {
		// Guarded because show/resume can call this before onCreateView has found the circle.
		if (m_circle != null) {
			m_circle.setCircleSelected(false);
		}
	}

	@Override
	public void taskLeftTimeUpdateHandler() {

	}

	@Override
	public void shotTimesUpdateHandler() {

	}

	@Override
	public void setFocusOut() {

	}

	@Override
	public void gloablTimerStepHandler() {

	}

	@Override
	public void hideKeyBoard() {
	}

	@Override
	public void onGlobalLayout() {

	}
}
