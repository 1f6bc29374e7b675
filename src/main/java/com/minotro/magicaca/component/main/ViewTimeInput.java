/*
 * Builds a time entry box with hour, minute and second EditText fields, their separators and a
 * title, all inflated from a layout onto a rounded background. Callers write values through
 * setValue or updateInputValues, which put two-digit text into the fields, and read them back
 * through getValues and getValue, which parse that text. Focus listeners record which field is
 * being edited and pad a field to two digits when it loses focus. An IME done, next or previous
 * action calls setFocusOut, which clears that focus and then notifies the delegate with id.
 * updateWatcher sets the per-field limits held by the text watchers.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.component.style.ERoundRectDrawable;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.ETool;

/**
 * 时间数据输入控件
 */
public class ViewTimeInput extends EBaseView
{
/**************************** Field Definitions **********************************/
    public ETimeInputDelegate delegate = null;
    /**
     * Handed unchanged to delegate.timeChangedHandler when setFocusOut ends an edit.
     */
    public int id = 0;

    //是否已初始化?
    protected boolean hasInit = false;
    //外部焦点
    protected View m_empty_focus = null;
    //标题名称
    protected TextView m_title = null;
    //时间输入框容器
    protected LinearLayout m_container = null;
    //时输入框
    protected EditText m_inputHour = null;
    //分输入框
    protected EditText m_inputMin = null;
    //秒输入框
    protected EditText m_inputSec = null;
    //时、分、秒 -> 结束(":")分隔符
    protected TextView m_hourToMin = null, m_minToSec = null, m_secToEnd = null;
    //监听
    protected EEditTextWatcher m_watcher_hour = null, m_watcher_min = null, m_watcher_sec = null;

    //文本大小
    protected int textSizeInput = 20, textSizeTitle = 16;
    //最大输入值
    protected int m_maxNumbers[] = {59, 59, 59};
    //分隔线颜色
    protected int m_lineColor = Color.BLACK;
    //是否可输入
    protected boolean m_editable = true;
    //当前获取焦点的输入框
    protected EditText m_focusEditText = null;

    //背景画笔
    protected Paint p = new Paint();
    protected Paint pClear = new Paint();
	protected Bitmap bitmapClear = null;

/**************************** Constructors ***************************************/
    /**
     * 构造函数
     */
    public ViewTimeInput(Context context)
    {
        super(context);
        doInit();
    }

    /**
     * 构造函数
     */
    public ViewTimeInput(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        doInit();
    }

/**************************** Primary Functions **********************************/
    /**
     * 初始化
     */
    protected void doInit()
    {
        // The flag makes a repeated call a no-op, so the child views and watchers are created only
        // once.
        if(hasInit == false)
        {
            hasInit = true;
            // This marks the view as drawing no content of its own; the posted invalidate below
            // runs on the UI thread after construction has returned.
            setWillNotDraw(true);
            initChildren();

            //延迟刷新绘制
            post(new Runnable() {
                @Override
                public void run()
                {
                    invalidate();
                }
            });
        }
    }

    /**
     * 初始化子View
     */
    protected void initChildren()
    {
        //背景图片
        ERoundRectDrawable bg = new ERoundRectDrawable(30, getColor(R.color.slider_bg));
        setBackground(bg);

        //外部焦点
        m_empty_focus = new View(ctx);
        // A blank focusable view, added before the inflated layout, so the container holds a focus
        // target besides the three fields.
        m_empty_focus.setFocusable(true);
        m_empty_focus.setFocusableInTouchMode(true);
        addView(m_empty_focus);

        //布局文件
        View view = LayoutInflater.from(ctx).inflate(R.layout.comp_input_time, null);

        //标题
        m_title = (TextView)view.findViewById(R.id.input_time_title);

        //时间容器
        m_container = (LinearLayout)view.findViewById(R.id.input_time_container);

        //时输入框
        m_inputHour = (EditText)view.findViewById(R.id.input_time_hour);
        // Each field gets its own watcher, whose maxNum updateWatcher sets later, and
        // addInputEvent adds the focus and editor-action handling; minutes and seconds are wired
        // the same way.
        m_watcher_hour = new EEditTextWatcher(m_inputHour);
        m_inputHour.addTextChangedListener(m_watcher_hour);
        addInputEvent(m_inputHour);

        //分输入框
        m_inputMin = (EditText)view.findViewById(R.id.input_time_min);
        m_watcher_min = new EEditTextWatcher(m_inputMin);
        m_inputMin.addTextChangedListener(m_watcher_min);
        addInputEvent(m_inputMin);

        //秒输入框
        m_inputSec = (EditText)view.findViewById(R.id.input_time_sec);
        m_watcher_sec = new EEditTextWatcher(m_inputSec);
        m_inputSec.addTextChangedListener(m_watcher_sec);
        addInputEvent(m_inputSec);

        //时、分、秒 -> 结束(":")分隔符
        m_hourToMin = (TextView)view.findViewById(R.id.input_time_hourtomin);
        m_minToSec = (TextView)view.findViewById(R.id.input_time_mintosec);
        m_secToEnd = (TextView)view.findViewById(R.id.input_time_sectoend);

        // The layout was inflated with no parent, so it is attached here as the child after the
        // focus view.
        addView(view);
    }


    /**
     * 更新输入限制
     * @param maxNums : [时，分，秒]最大数字限制
     */
    public void updateWatcher(int[] maxNums)
    {
        // Arrays with fewer than three entries are ignored. The caller's array itself is kept in
        // m_maxNumbers, so changing it later alters m_maxNumbers but not the watchers' maxNum.
        if(maxNums.length >= 3)
        {
            m_maxNumbers = maxNums;
            m_watcher_hour.maxNum = maxNums[0];
            m_watcher_min.maxNum = maxNums[1];
            m_watcher_sec.maxNum = maxNums[2];
        }
    }


    /**
     * 更新显示可见性
     * @param vals : [时，分，秒]可见性值
     */
    public void updateVisible(int[] vals)
    {
        // Expects at least three View visibility constants, with no length check. Each value also
        // covers the separator after its field, so hiding seconds also hides the trailing
        // separator.
        m_inputHour.setVisibility(vals[0]);
        m_hourToMin.setVisibility(vals[0]);
        m_inputMin.setVisibility(vals[1]);
        m_minToSec.setVisibility(vals[1]);
        m_inputSec.setVisibility(vals[2]);
        m_secToEnd.setVisibility(vals[2]);
    }

    /**
     * 设置时间
     */
    public void setValue(int val)
    {
        //更新显示
        int[] result = new int[3];
        // Example: 3725 gives 1 h, 2 min, 5 s. Hours are not wrapped at 24, so 90000 shows hour
        // 25.
        //时
        result[0] = val / 3600;
        //分
        result[1] = val / 60 % 60;
        //秒
        result[2] = val % 60;
        // The array is in hour, minute, second order, and updateInputValues does the zero padding.
        updateInputValues(result);
    }


    /**
     * 更新数字
     * @param vals : [时，分，秒]数字
     */
    public void updateInputValues(int[] vals)
    {
        // Arrays shorter than three are ignored and the fields keep their text.
        if(vals.length >= 3)
        {
            //小于10时，前面需要添加'0'
            final String h = vals[0] < 10 ? "0" + vals[0] : ("" + vals[0]);
            final String m = vals[1] < 10 ? "0" + vals[1] : ("" + vals[1]);
            final String s = vals[2] < 10 ? "0" + vals[2] : ("" + vals[2]);

            // Only values below 10 are padded: {1, 2, 35} shows "01", "02", "35", and an hour of
            // 125 stays "125". setText also fires each field's text watcher.
            m_inputHour.setText(h);
            m_inputMin.setText(m);
            m_inputSec.setText(s);
        }
    }

    /**
     * 更新分隔字符（"时"to"分"(:)"秒"to"结束" (:)）的字符串
     * @param vals : [时to分，分to秒，秒to结束]文字
     */
    public void updateSplitText(String[] vals)
    {
        if(vals.length >= 3)
        {
            //更新显示
            m_hourToMin.setText(vals[0]);
            m_minToSec.setText(vals[1]);
            m_secToEnd.setText(vals[2]);
        }
    }

    /**
     * 更新数字文本大小
     */
    public void updateInputFontSize(float[] vals)
    {
        // Needs three entries and has no length check. TextView.setTextSize(float) takes
        // scaled-pixel (sp) units.
        m_inputHour.setTextSize(vals[0]);
        m_inputMin.setTextSize(vals[1]);
        m_inputSec.setTextSize(vals[2]);
    }

    /**
     * 更新分隔字符（"时"to"分"(:)"秒"to"结束" (:)）文本大小
     */
    public void updateSplitFontSize(float[] vals)
    {
        m_hourToMin.setTextSize(vals[0]);
        m_minToSec.setTextSize(vals[1]);
        m_secToEnd.setTextSize(vals[2]);
    }

    /**
     * 添加输入框事件触发
     */
    protected void addInputEvent(EditText input)
    {
        //输入框获取焦点事件触发
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // The listener is only registered on the three EditText fields, so the cast holds.
                EditText t = (EditText)view;
                // Losing focus does not clear this record; only setFocusOut clears it, which is
                // what hasFocus reports.
                if(hasFocus) m_focusEditText = t;
                else
                {
                    //设定输入框是两位数，不足则在最前面添加'0'
                    String str = t.getText().toString();
                    // "7" gives count 1 and becomes "07", and "" becomes "00". For "123" the count
                    // is negative, so the loop does nothing and the text is kept.
                    int count = 2 - str.length();
                    for(int i=0; i<count; ++i)
                    {
                        str = "0" + str;
                    }
                    t.setText(str);
                }
            }
        });

        //输入框"Done"事件触发
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // All three actions end editing the same way. Returning false leaves the action
                // unconsumed, so the editor's default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE 
                        || actionId == EditorInfo.IME_ACTION_NEXT 
                        || actionId == EditorInfo.IME_ACTION_PREVIOUS)
                {
                    setFocusOut();
                }
                return false;
            }
        });
    }


    /**
     * 设置标题名称
     */
    public void setTitle(String title)
    {
        m_title.setText(title);
    }


    /**
     * 设置背景颜色
     */
    public void setBgColor(int val)
    {
        setBackgroundColor(val);
        invalidate();
    }


    /**
     * 设置时间分隔线颜色
     */
    public void setLineColor(int val)
    {
        // Only the three separators use this color here.
        m_lineColor = val;

        //更新线颜色 
        m_hourToMin.setTextColor(val);
        m_minToSec.setTextColor(val);
        m_secToEnd.setTextColor(val);

        invalidate();
    }

    /**
     * 设置数字是否可编辑
     */
    public void setEditable(boolean enable)
    {
        m_editable = enable;
        // Disabling the fields leaves m_focusEditText as it is.
        m_inputHour.setEnabled(m_editable);
        m_inputMin.setEnabled(m_editable);
        m_inputSec.setEnabled(m_editable);
    }


    /**
     * 设置控件失去焦点
     */
    public void setFocusOut()
    {
        // With no recorded field nothing happens and the delegate is not called, so a second call
        // right after the first does not notify again.
        if(m_focusEditText != null)
        {
            // clearFocus runs the focus listener, which pads the field's text before the delegate
            // is told, so the delegate reads padded values.
            m_focusEditText.clearFocus();
            m_focusEditText = null;

            //执行"输入改变"接口
            if(delegate != null)
            {
                delegate.timeChangedHandler(id);
            }
        }
    }


    /**
     * 判断是否有焦点
     * @Return : true = 有焦点; false = 失去焦点;
     */
    @Override
    public boolean hasFocus()
    {
        // Reports the recorded field, not the framework's focus state. It stays true after a field
        // loses focus by other means, until setFocusOut runs.
        return m_focusEditText != null;
    }



    /**
     * 获取当前显示值
     */
    public int[] getValues()
    {
        String hourString = m_inputHour.getText().toString();
        // An empty field counts as 0. Each of the three fields gets the same fallback.
        if(hourString.isEmpty()) hourString = "0";
        
        String minString = m_inputMin.getText().toString();
        if(minString.isEmpty()) minString = "0";
        
        String secString = m_inputSec.getText().toString();
        if(secString.isEmpty()) secString = "0";

        // Integer.parseInt throws NumberFormatException for text that is not a whole number.
        final int sec = Integer.parseInt(secString);
        final int min = Integer.parseInt(minString);
        final int hour = Integer.parseInt(hourString);
        // The order is seconds, minutes, hours, the reverse of the hour-first arrays used
        // elsewhere here: 01:02:05 gives {5, 2, 1}.
        return new int[] {sec, min, hour};
    }

    public int getValue()
    {
        // Passes the seconds-first array from getValues to ETool.formatTime and returns its
        // result.
        return ETool.formatTime(getValues());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }
}
