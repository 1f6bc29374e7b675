package com.minotro.magicaca.component.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.entry.EInfoBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态生成小组件的容器
 */
public class ViewInfoContainer extends EBaseView {

	// 私有数据
	private boolean m_hasInit = false;

	// 数据
	private List<EInfoBlock> m_data = new ArrayList<>();

	public ViewInfoContainer(Context context) {
		super(context);
		doInit();
	}

	public ViewInfoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit();
	}

	private void doInit() {
		if (!m_hasInit) {
			m_hasInit = true;
		}
	}

	// 数据设置
	public void setData(List<EInfoBlock> data) {
		m_data.clear();
		// The blocks are copied, so the caller's list is left as it is.
		m_data.addAll(data);
		// Block size comes from getWidth() at call time, so call after the view has been measured.
		doLayout();
	}

	// 根据数据进行定位
	public void doLayout() {
		final int w = getWidth();

		// 间距
		final int gap = (int) getRawSize(10.f);

		// 单个大小
		final int size = (w - gap * 2) / 3;

		// remove 一下
		removeAllViews();

		// 排版
		int maxXCount = 3;

		int xIndex = 0;
		int yIndex = 0;

		for (int i = 0; i < m_data.size(); ++i) {
			// 1.取出数据
			EInfoBlock node = m_data.get(i);

			// 2.生成视图
			final ViewInfoBlock block = new ViewInfoBlock(ctx);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(size, size);
			block.setLayoutParams(param);
			// 3.加入容器
			addView(block);

			// 4.定位
			block.setX((size + gap) * xIndex);
			// Example with size 100 and gap 10: item 4 is at column 1, row 1, position (110, 110).
			block.setY((size + gap) * yIndex);

			// 5.设置数据
			block.setData(node);

			// 6.当前下标加1
			if (++xIndex >= maxXCount) {
				// 换行 Y添加
				xIndex = 0;
				++yIndex;
			}
		}

		// 刷新布局
		requestLayout();
	}
}
