/*
 * A settings row built from XML attributes: a left title plus either a value label or a toggle,
 * chosen by menu_mode. Toggle changes reach the delegate through the checked listener. setSwitch
 * also calls the delegate directly, while setSwitchWithoutEvent mutes it during the change. A mask
 * over the row takes all touches while setSelecteable(false) is in effect.
 */
package com.minotro.magicaca.component.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.protocol.EMenuItemDelegate;

public class ViewMenuItem extends EBaseView {

	public EMenuItemDelegate delegate = null;

	private View m_view = null;

	private TextView m_labelTitle = null;
	private TextView m_labelValue = null;

	private ToggleButton m_switcher = null;

	// 左侧文本
	private String m_title = "";
	// 右侧显示数据值
	private String m_value = "";

	// 开关的状态
	private boolean m_on = false;

	// 失效的蒙版
	private RelativeLayout m_mask = null;

	/**
	 * Only the attribute constructor exists, so the row is meant to be inflated from XML.
	 */
	public ViewMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 父容器
		m_view = LayoutInflater.from(ctx).inflate(R.layout.comp_setting_item, null);

		// 取出所有的子视图依赖
		m_mask = (RelativeLayout) m_view.findViewById(R.id.setting_disable_mask);

		m_labelTitle = (TextView) m_view.findViewById(R.id.setting_item_left_label);
		m_labelValue = (TextView) m_view.findViewById(R.id.setting_item_right_label);

		m_switcher = (ToggleButton) m_view.findViewById(R.id.setting_item_switch);

		// 蒙版拦截触摸响应
		m_mask.setFocusable(true);
		// Focusable and clickable, so while visible the mask consumes taps before the row's
		// controls get them.
		m_mask.setClickable(true);

		// Inside the anonymous listener, this would be the listener, so the row is captured here.
		final ViewMenuItem item = this;
		m_switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (delegate != null) {
					delegate.onMenuItemSwitchChanged(item, isChecked);
				}
			}
		});

		addView(m_view);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.menu_item);

		// 读取类型
		int type = typedArray.getInt(R.styleable.menu_item_menu_mode, 0);
		// A missing attribute reads as 0, so the value label is the default; any other number
		// shows the toggle.
		if (type == 0) {
			// 值展示
			m_switcher.setVisibility(GONE);

			// 数值可见
			m_labelValue.setVisibility(VISIBLE);
		} else {
			// 开关
			m_switcher.setVisibility(VISIBLE);

			// 数值隐藏
			m_labelValue.setVisibility(GONE);
		}

		// 左侧显示的文字
		final String title = typedArray.getString(R.styleable.menu_item_menu_caption);

		// 右侧显示的数值
		final String val = typedArray.getString(R.styleable.menu_item_menu_content);

		// 开关的初始状态
		final boolean on = typedArray.getBoolean(R.styleable.menu_item_menu_on, true);
		// The default is true. No delegate is set yet during construction, so this initial state
		// reaches no one.
		m_switcher.setChecked(on);

		// Missing attributes leave the empty-string defaults in place.
		if (title != null) {
			setTitle(title);
		}
		if (val != null) {
			setValue(val);
		}

		// The TypedArray must not be read after this.
		typedArray.recycle();
	}

	public void setSelecteable(boolean on) {
		d("设置为不可用: " + m_title);
		// true hides the mask so the row responds; false shows it and blocks input.
		if (on) {
			m_mask.setVisibility(GONE);
		} else {
			m_mask.setVisibility(VISIBLE);
		}
	}

	// 设置标题
	public void setTitle(String val) {
		m_title = val;
		m_labelTitle.setText(m_title);
	}

	// 设置右侧显示的数据值
	public void setValue(String val) {
		m_value = val;
		m_labelValue.setText(val);
	}

	/**
	 * Calls the delegate once, whether or not the state changes.
	 */
	public void setSwitch(boolean on) {
		setSwitchWithoutEvent(on);

		if (delegate != null) {
			delegate.onMenuItemSwitchChanged(this, on);
		}
	}

	/**
	 * The delegate is held back while the switch changes, so the checked listener reports nothing.
	 */
	public void setSwitchWithoutEvent(boolean on) {
		m_on = on;
		EMenuItemDelegate d = delegate;
		delegate = null;
		// setChecked runs the checked listener synchronously, and only when the state actually
		// changes. Because delegate is null during the call, the listener's null check skips it.
		// The saved delegate is put back right after.
		m_switcher.setChecked(on);
		delegate = d;
	}
}
