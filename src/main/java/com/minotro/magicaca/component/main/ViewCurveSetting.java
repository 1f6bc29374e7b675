/*
 * Hosts a settings panel for a shutter curve, inflated once from a layout: a
 * minute/second/millisecond input, a curve view, a horizontally scrolled slider, three info
 * readouts and an OK button. The shot count and per-shot cycle time are set from outside. Both
 * feed the end-time label and the curve's maximum time, and the shot count also sizes the slider
 * whenever it is rendered on show or resize. Scrolling the slider maps its offset to a photo
 * number for the curve. The curve reports back through curveInfoChange to refresh the readouts
 * and, when asked, scroll the slider, while the input's value becomes the curve's maximum build
 * time.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.protocol.ECurveDelegate;
import com.minotro.magicaca.protocol.EDelayAdvanceDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.ETool;

import java.util.List;

/**
 * 快门弧线设置界面
 * 
 */
public class ViewCurveSetting extends EBaseView implements ECurveDelegate, ETimeInputDelegate {

	/**
	 * Receives hideKeyBoard when a touch on the panel is released; may stay null.
	 */
	public EFragmentController delegate = null;
	
	/**
	 * Told to hide its menu when the panel shows and to show it again when the panel hides; null
	 * skips both calls.
	 */
	public EDelayAdvanceDelegate m_delayAdvanceDelegate = null;
	
	/**
	 * 是否已经进行了初始化
	 */
	private boolean hasInit = false;
	
	/**
	 * Three-slot input for minutes, seconds and milliseconds; its combined value becomes the
	 * curve's maximum build time.
	 */
	private ViewTimeInput m_input = null;
	
	/**
	 * 滑动容器
	 */
	private HorizontalScrollView m_scroller = null;
	
	/**
	 * 弧线显示控件
	 */
	private ViewCurve m_curve = null;
	
	/**
	 * 滑动控件
	 */
	private ViewCurveSlider m_slider = null;
	
	/**
	 * 完成按钮
	 */
	private Button m_button = null;
	
	/**
	 * 照片数量信息
	 */
	private ViewSimpleInfo m_infoPhotoNumbers = null;
	
	/**
	 * 拍摄时间信息
	 */
	private ViewSimpleInfo m_infoTime = null;
	
	/**
	 * 延时信息
	 */
	private ViewSimpleInfo m_infoBuild = null;
	
	/**
	 * 开始时间
	 */
	private TextView m_txtStart = null;
	
	/**
	 * 结束时间
	 */
	private TextView m_txtEnd = null;
	
	/**
	 * 拍摄总张数
	 */
	private int m_shotNumber = 0;
	
	/**
	 * 每个动作所需要的时间(单位：ms)
	 */
	private int m_circleTime = 0;
	
	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public ViewCurveSetting(Context context) {
		super(context);
		doInit();
	}

	public ViewCurveSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit();
	}

	/**
	 * 进行初始化
	 */
	private void doInit() {
		// The flag keeps the layout from being inflated and the listeners from being bound more
		// than once.
		if(!hasInit) {
			hasInit = true;
			initChildren();
			initEventListener();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Re-renders the slider whenever this view's size changes, so its side padding follows the
		// new width.
		renderSlider(w, h);
	}

	/**
	 * 初始化子元素
	 */
	private void initChildren() {
		View v = LayoutInflater.from(ctx).inflate(R.layout.comp_curve_setting, null);
		// 设置布局
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.setMargins(0, 10, 0, 0);
		v.setLayoutParams(params);
		addView(v);
		m_scroller = (HorizontalScrollView)v.findViewById(R.id.curve_slider_container);
		
		// 曲线设置
		m_input = (ViewTimeInput) v.findViewById(R.id.curve_input_build);
		m_input.setTitle(getString(R.string.curve_title));
		m_input.setBgColor(Color.TRANSPARENT);
		m_input.setLineColor(Color.LTGRAY);
		m_input.updateSplitText(new String[] {
			getString(R.string.input_unit_min), 
			getString(R.string.input_unit_sec),
			getString(R.string.input_unit_mmsec)
		});
		m_input.updateInputFontSize(new float[] {24, 24, 18});
		m_input.updateSplitFontSize(new float[] {14, 14, 10});
		// Per-slot values in minute, second, millisecond order; setCircleTime later replaces the
		// minute slot with the whole minutes of the cycle time.
		m_input.updateWatcher(new int[] {255, 59, 999});
		m_input.delegate = this;
		
		// 曲线坐标
		m_txtEnd = (TextView)v.findViewById(R.id.curve_end_time);
		m_txtStart = (TextView)v.findViewById(R.id.curve_start_time);
		
		m_curve = (ViewCurve) v.findViewById(R.id.curve_curve);
		m_curve.delegate = this;
		
		m_scroller = (HorizontalScrollView)v.findViewById(R.id.curve_slider_container);
		m_slider= (ViewCurveSlider) v.findViewById(R.id.curve_slider);
		
		m_infoPhotoNumbers = (ViewSimpleInfo) v.findViewById(R.id.curve_info_photo_number);
		m_infoPhotoNumbers.setData(getString(R.string.curve_info_photo_number), "0/0");
		
		m_infoBuild = (ViewSimpleInfo) v.findViewById(R.id.curve_info_build);
		m_infoBuild.setData(getString(R.string.curve_info_build), "00:00:00");
		
		m_infoTime = (ViewSimpleInfo) v.findViewById(R.id.curve_info_time);
		m_infoTime.setData(getString(R.string.curve_info_time), "00:00:00");
		
		m_button = (Button)v.findViewById(R.id.curve_btn_ok);
	}
	
	/**
	 * 初始化事件绑定信息
	 */
	private void initEventListener() {
		// 补获容器事件，隐藏键盘
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the release of a touch clears the input's focus and asks the controller to
				// hide the keyboard. Returning true consumes every touch on the panel.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(delegate != null) {
						delegate.hideKeyBoard();
					}
					
					m_input.setFocusOut();
				}
				return true;
			}
		});
		
		// OK按钮
		m_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		// 滚动事件
		m_scroller.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
	}
	
	/**
	 * 显示弧线设置界面
	 */
	public void show() {
		setVisibility(View.VISIBLE);		
		// Width may still be 0 before the first layout, in which case renderSlider uses the screen
		// width; invalidate and requestLayout make the new slider layout params apply.
		renderSlider(getWidth(), getHeight());
		invalidate();
		requestLayout();
		// 回调
		if(m_delayAdvanceDelegate != null) {
			m_delayAdvanceDelegate.hideMenu();
			m_delayAdvanceDelegate.onCurveShow();
		}
	}
	
	/**
	 * 取消选择，将其移除视线
	 */
	public void hide() {
		setVisibility(View.GONE);
		// 回调
		if(m_delayAdvanceDelegate != null) {
			m_delayAdvanceDelegate.showMenu();
			m_delayAdvanceDelegate.onCurveHide();
		}
	}
	/**
	 * 获取滑动块的最大可滚动值
	 * 
	 * @return
	 */
	public int getCurveMaxNumber() {
		return m_curve.getMaxNumber();
	}
	

	/**
	 * 获取曲线中Y轴的最大值(单位：ms)
	 * 
	 * @return
	 */
	public int getCurveMaxBuildTime() {
		return m_curve.getMaxBuildTime();
	}
	
	/**
	 * 获取曲线框宽度
	 * @return
	 */
	public int getCurveWidth() {
		return m_curve.getWidth();
	}

	public int getCurveHeight() {
		return m_curve.getHeight();
	}

	/**
	 * 获取曲线的中点坐标信息
	 * 
	 * @return
	 */
	public List<Point> getCurvePoints() {
		return m_curve.getPoints();
	}
	
	/**
	 * 获取起始值
	 * 
	 * @return
	 */
	public byte[] getStartValue() {
		return m_curve.getStartValue();
	}
	
	/**
	 * 获取间隔时间数组
	 * 
	 * @return
	 */
	public int[] getIntervalTimes() {
		return m_curve.getIntervalTimes();
	}
	
	/**
	 * 根据中点的位置渲染界面
	 * 
	 * @param list
	 */
	public void setCurvePoints(List<Point> list, float scaleX, float scaleY) {
		m_curve.setPoints(list, scaleX, scaleY);
	}
	
	/**
	 * 滑动块滚动监听事件
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			int x = Math.abs(m_scroller.getScrollX());
			// 获取两边留白区域的宽度
			int margin = getWidth() / 2;
			// 获取滑块当前的宽度
			int w = m_slider.getWidth();
			// Waits until the slider is laid out and a shot count exists, which avoids dividing by
			// zero. Unit is the width per shot once both paddings are removed. Example: 100 shots
			// and a 1720 px slider in a 720 px view give unit (1720 - 720) / 100 = 10, so scrollX
			// 250 selects photo 25.
			if(w != 0 && m_shotNumber > 0) {
				int unit = (w - margin * 2) / m_shotNumber;
				if(unit > 0) {
					int number = x / unit;
					m_curve.updateInfoByPhotoNumber(number, false);
				}
			}
		}
	};

	/**
	 * 设置快门总张数
	 * 
	 * @param number
	 */
	public void setShotNumber(int number) {
		// Stores the count and updates the curve and labels only; the slider's width follows on
		// the next show or size change through renderSlider.
		m_shotNumber = number;
		// 设置最大拍摄张数
		m_curve.setMaxNumber(m_shotNumber);
		// 设置拍摄相关信息
		m_infoPhotoNumbers.setContent("0/" + m_shotNumber);
		updateDisplayParam();
	}

	/**
	 * 计算一些参数，并更新到对应的界面中
	 */
	private void updateDisplayParam() {
		// Total shooting time in ms is cycle time times shot count, e.g. 2000 ms × 300 shots =
		// 600000 ms. It is shown as the end time and becomes the curve's maximum time.
		long shotTime = m_circleTime * m_shotNumber;
		String timeStr = ETool.formatTimeToString(shotTime);
		m_txtEnd.setText(timeStr);
		m_curve.setMaxTime(shotTime);
	}
	
	/**
	 * 根据拍摄数量更新滑动器宽度
	 * 
	 * @param w 如果传过来的参数值为0，则使用屏幕宽度
	 */
	private void renderSlider(int w, int h) {
		// A width of 0, as before layout, falls back to the screen width.
		int viewWidth = (w == 0 ? getResources().getDisplayMetrics().widthPixels : w);
		int gap = m_slider.getGap();
		int margin = viewWidth / 2;
		
		// One gap per shot plus half the view width on each side. Example: 50 shots, gap 8 and
		// width 1080 give 50 × 8 + 540 × 2 = 1480 px.
		int width = m_shotNumber * gap + margin * 2;
		String timeStr = ETool.formatTimeToString(m_circleTime * m_shotNumber);
		m_txtEnd.setText(timeStr);
		ViewGroup.LayoutParams param = m_slider.getLayoutParams();
		param.width = width;
		// 设置SLider的高度为容器高度
		param.height = LayoutParams.MATCH_PARENT;
		m_slider.setLayoutParams(param);
		m_slider.setNumber(m_shotNumber);
		m_slider.setMargin(margin);
		// 重新渲染
		m_slider.invalidate();
	}

	/**
	 * 设置每个动作的时间，单位：ms
	 * 
	 * @param time
	 */
	public void setCircleTime(int time) {
		m_circleTime = time;
		// Integer division gives whole minutes, e.g. 150000 ms gives 2, while seconds and
		// milliseconds keep 59 and 999.
		int min = time/60000;
		int sec = 59;
		int mmSec = 999;
		m_input.updateWatcher(new int[] {min, sec, mmSec});
		updateDisplayParam();
	}

	@Override
	public void curveInfoChange(int photoNumber, long time, int buildTime, boolean triggerDelegate) {
		// Photo position is shown as n/total against the stored shot count.
		m_infoPhotoNumbers.setContent(photoNumber + "/" + m_shotNumber);
		m_infoTime.setContent(ETool.formatTimeToString(time));
		m_infoBuild.setContent(ETool.formatStringByMillisec(buildTime));
		// 拖动曲线点，滚动滑块
		if(triggerDelegate) {
			// Inverse of the scroll listener's mapping: photo n sits n gaps from the start, so
			// photo 25 with gap 10 scrolls to 250 px.
			int x = photoNumber * m_slider.getGap();
			m_scroller.scrollTo(x, 0);
		}
	}

	/**
	 * 输入框值改变回调处理
	 */
	@Override
	public void timeChangedHandler(int id) {
		int[] vals = m_input.getValues();
		// Converts the three slots to milliseconds, e.g. 1 min, 30 s, 500 ms gives 60000 + 30000 +
		// 500 = 90500.
		int fixedVal = vals[0] * 1000 * 60 + vals[1] * 1000 + vals[2];
		m_curve.setMaxBuildTime(fixedVal);
	}

	/**
	 * Build time of the last photo, as computed by the curve.
	 */
	public int getLastBuildTime() {
		return m_curve.getLastPhotoBuildTime();
	}
	
}
