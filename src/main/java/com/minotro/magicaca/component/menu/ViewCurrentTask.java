/*
 * Shows the running task's name and remaining time, the battery percentage and a stop button, all
 * read from EGlobal's static state. Taps go to the delegate: the stop button asks it to stop the
 * task, and a tap anywhere else on the panel asks it to switch to the task. updateInfo fills the
 * text once at init and again each time the view becomes visible; it does nothing while the view
 * is hidden.
 */
package com.minotro.magicaca.component.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.protocol.EMenuDelegate;
import com.minotro.magicaca.tool.ETool;

/**
 * 当前任务的组件
 */
public class ViewCurrentTask extends EBaseView {

	/**
	 * May stay null; both click handlers then ignore taps.
	 */
	public EMenuDelegate delegate = null;

	private boolean hasInit = false;

	private TextView m_title = null;

	private TextView m_battery_title = null;
	private TextView m_task_desc = null;

	private TextView m_stop_button = null;

	public ViewCurrentTask(Context context) {
		super(context);
		doInit();
	}

	public ViewCurrentTask(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit();
	}

	private void doInit() {
		if (!hasInit) {
			hasInit = true;

			initChildren();

			initEventListener();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (visibility == View.VISIBLE) {
			// 显示更新
			updateInfo();
		}
	}

	private void initChildren() {
		// 加载布局
		View root = LayoutInflater.from(ctx)
				.inflate(R.layout.comp_menu_task, null);

		// LayoutParams
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(param);

		// Children
		m_title = (TextView) root.findViewById(R.id.task_title);

		m_battery_title = (TextView) root.findViewById(R.id.task_battery);

		m_task_desc = (TextView) root.findViewById(R.id.task_detail);

		m_stop_button = (TextView) root.findViewById(R.id.task_btn_stop);

		// In slider mode the battery line is hidden, but updateInfo still writes its text.
		if (EGlobal.isSlider) {
			m_battery_title.setVisibility(GONE);
		}

		addView(root);
	}

	private void initEventListener() {
		// 停止按钮
		m_stop_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.menuStopCurrentTask();
				}
			}
		});

		// 点击容器跳转
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转
				if (delegate != null) {
					delegate.menuSwitchToCurrentTask();
				}
			}
		});

		// Runs after the children exist, because updateInfo writes to them.
		updateInfo();
	}

	// 更新当前任务信息
	public void updateInfo() {
		// Only this view's own visibility is checked; a hidden view keeps stale text until
		// onVisibilityChanged reports VISIBLE.
		if (getVisibility() != View.VISIBLE) {
			return;
		}

		// 任务剩余时间
		if (!EGlobal.isRunning) {
			// 没有任务进行
			// 隐藏停止按钮
			m_task_desc.setText(R.string.task_empty);
			// INVISIBLE rather than GONE, so the row keeps its space when no task runs.
			m_stop_button.setVisibility(INVISIBLE);
		} else {
			// The mode is mapped to a string resource id for the title. The label reads like
			// "name: time", with the time formatted by ETool.
			final String taskName = getString(
					ETool.getMenuTitle(EGlobal.currentAppMode));
			final String leftTime = ETool.formatTimeToString(
					EGlobal.currentTaskLeftTime);

			// 任务详情
			final String taskInfo = taskName + ": " + leftTime;
			m_task_desc.setText(taskInfo);

			// 停止按钮可见
			m_stop_button.setVisibility(VISIBLE);
		}

		// 电池信息
		final String batteryTitle = getString(R.string.task_battery);
		// For a battery of 80 this shows the resource text followed by "80%".
		m_battery_title.setText(batteryTitle + EGlobal.currentBattery + "%");
	}
}
