/*
 * Shows one EInfoBlock as a tile: an inflated layout that fills the tile holds date, time and
 * title labels, over a rounded background with a radius of 30 and the block_bg color. Constructors
 * build the children, and setData then copies a node's three fields into them.
 */
package com.minotro.magicaca.component.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.component.style.ERoundRectDrawable;
import com.minotro.magicaca.entry.EInfoBlock;

/**
 * 小组件
 */
public class ViewInfoBlock extends EBaseView {

	private boolean hasInit = false;

	private TextView m_date;
	private TextView m_time;
	private TextView m_title;

	public ViewInfoBlock(Context context) {
		super(context);
		doInit();
	}

	public ViewInfoBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit();
	}

	/**
	 * Public, but the flag makes repeat calls do nothing, so the children and background are built
	 * once.
	 */
	public void doInit() {
		if (!hasInit) {
			hasInit = true;

			initChildren();

			// 设置圆角背景
			ERoundRectDrawable bg = new ERoundRectDrawable(30.f,
					getColor(R.color.block_bg));
			setBackground(bg);
		}
	}

	private void initChildren() {
		final View v = LayoutInflater
				.from(ctx)
				.inflate(R.layout.comp_info_block, null);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(p);

		// The labels are looked up from the inflated root, which must already be inflated; its
		// order relative to addView does not matter.
		addView(v);

		// 视图
		m_date = (TextView) v.findViewById(R.id.info_block_date);
		m_time = (TextView) v.findViewById(R.id.info_block_time);
		m_title = (TextView) v.findViewById(R.id.info_block_title);
	}

	// 数据
	public void setData(final EInfoBlock node) {
		// 设置文本
		m_date.setText(node.date);
		// Expects a non-null node; the labels exist once any constructor has run.
		m_time.setText(node.time);
		m_title.setText(node.title);
	}
}
