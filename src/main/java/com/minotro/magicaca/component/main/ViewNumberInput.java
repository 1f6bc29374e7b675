/*
 * A titled numeric field whose text is kept within 1 to maxNumber as the user types. A TextWatcher
 * rewrites out-of-range or unparseable text in place, which triggers the watcher again until the
 * text settles. When focus leaves an empty field, the focus listener sets it to 0, and the watcher
 * then raises that to 1. m_hasFocus is set when the field gains focus and is cleared only by
 * setFocusOut, which also reports to the delegate. getValue parses the current text, so it expects
 * the field to hold digits.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.protocol.ETimeInputDelegate;

public class ViewNumberInput extends EBaseView
{
    public ETimeInputDelegate delegate = null;
    public int id = 0;

    /**
     * Upper bound enforced by the watcher; its digit count also caps the text length, so 9999
     * allows at most four characters for an in-range number.
     */
    public int maxNumber = 9999;

    protected boolean hasInit = false;
    /**
     * Only the focus listener sets this and only setFocusOut clears it, so losing focus any other
     * way leaves it true; hasFocus reports this flag, not the view's real focus.
     */
    protected boolean m_hasFocus = false;

    private View m_empty_focus = null;
    private TextView m_title = null;
    private LinearLayout m_container = null;//内容区域
    private EditText m_input = null;

    private boolean m_editable = true;

    //画笔相关
    private Paint p = new Paint();
    private int m_lineColor = Color.LTGRAY;

    private Paint pClear = new Paint();
    private Bitmap bitmapClear = null;

    public ViewNumberInput(Context context)
    {
        super(context);
        doInit();
    }

    public ViewNumberInput(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        doInit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        doLayout();
    }

    //是否拥有焦点
    @Override
    public boolean hasFocus()
    {
        return m_hasFocus;
    }

    public void setFocusOut()
    {
        // hasFocus here is the overridden flag, so clearFocus is asked for only while the flag is
        // set.
        if(hasFocus()) m_input.clearFocus();

        m_hasFocus = false;

        // The delegate is notified on every call, even if the field never had focus.
        if(delegate != null) delegate.timeChangedHandler(4);
    }

    //自定义初始化
    private void doInit()
    {
        if(hasInit == false)
        {
            hasInit = true;
            setWillNotDraw(false);

            initChildren();
        }
    }

    public int getValue()
    {
        // Throws NumberFormatException if the text is empty or not a number, for example while the
        // user has cleared the field.
        return Integer.parseInt(m_input.getText().toString());
    }

    public void setValue(int val)
    {
        m_input.setText("" + val);
    }

    //控件初始化

    private void initChildren()
    {
        // An empty view that can take focus, even in touch mode, added ahead of the inflated
        // layout so it is the first child.
        m_empty_focus = new View(ctx);
        m_empty_focus.setFocusable(true);
        m_empty_focus.setFocusableInTouchMode(true);

        addView(m_empty_focus);

        View rootView = LayoutInflater.from(ctx).inflate(R.layout.comp_input_number, null);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        rootView.setLayoutParams(param);

        addView(rootView);

        m_title = (TextView) rootView.findViewById(R.id.input_number_title);
        m_container = (LinearLayout) rootView.findViewById(R.id.input_number_container);
        m_input = (EditText) rootView.findViewById(R.id.input_number_hour);

        m_input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    String txt = editable.toString();
                    //防止""时输入报错
                    if(!txt.trim().isEmpty())
                    {
                        // Text too long for an int, such as 99999999999, makes parseInt throw and
                        // falls to the catch below.
                        int num = Integer.parseInt(txt);

                        String val = txt;
                        String maxStr = "" + maxNumber;

                        boolean needReplace = false;

                        // With maxNumber 9999: 12000 becomes 9999, 0 becomes 1, and 00012 (value
                        // 12 but five characters) loses its second-last character and becomes
                        // 0002.
                        if(num > maxNumber)
                        {
                            val = "" + maxNumber;
                            needReplace = true;
                        }
                        else if(num < 1)
                        {
                            val = "1";
                            needReplace = true;
                        }
                        else if(txt.length() > maxStr.length())
                        {
                            //当前数字比最大的数多长度，就删掉倒数第二个字符
                            editable.delete(editable.length() - 2, editable.length() - 1);
                        }

                        if(needReplace)
                        {
                            // Clearing and replacing fires this watcher again with the new text;
                            // that pass finds it in range and leaves it alone.
                            editable.clear();
                            editable.replace(0, 0, val);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Unparseable text becomes 00; the watcher runs again, reads that as 0 and
                    // replaces it with 1.
                    editable.clear();
                    editable.replace(0, 0, "00");
                }
            }
        });

        m_input.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                EditText t = (EditText) view;

                if(hasFocus) m_hasFocus = true;
                else
                {
                    String str = t.getText().toString();
                    // An emptied field becomes 0 on blur, and the watcher then turns that into 1.
                    if (str.isEmpty())
                    {
                        str = "0";
                    }
                    t.setText(str);
                }
            }
        });
    }

    public void setTitle(String title)
    {
        m_title.setText(title);
    }

    public void setEditable(boolean editable)
    {
        m_editable = editable;

        m_input.setEnabled(editable);
    }

    public void doLayout()
    {
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }
}
