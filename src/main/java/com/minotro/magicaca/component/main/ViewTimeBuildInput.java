/*
 * Turns the inherited three-field time input into a minutes-and-seconds entry with a hidden
 * milliseconds part. The second field cannot be typed into. A tap opens a wheel-picker dialog of
 * preset durations, and the picked item's label is shown while its millisecond value is kept in
 * the field's tag. getValue and updateInputValues exchange values through that tag rather than the
 * visible text, so presets like "1/100" round-trip exactly.
 */
package com.minotro.magicaca.component.main;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.minotro.magicaca.R;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;

public class ViewTimeBuildInput extends ViewTimeInput{

    // Dialog
    private Dialog m_dialog = null;
    private Button m_btnDialogOK = null;
    private Button m_btnDialogCancel = null;
    private WheelPicker m_picker = null;

    /**
     * Preset list shown in the picker. The OK handler indexes the list captured in doInit, so the
     * picker and the lookup share one list.
     */
    private ArrayList<PickerItem> m_data = null;

    public ViewTimeBuildInput(Context context) {
        super(context);
    }

    public ViewTimeBuildInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void doInit(){

        // The presets are built before the superclass setup, which may already call
        // updateInputValues.
        initData();

        super.doInit();

        updateSplitText(new String[]{getString(R.string.input_unit_min), getString(R.string.input_unit_sec), getString(R.string.input_unit_mmsec)});
        updateVisible(new int[]{View.VISIBLE, View.VISIBLE, View.GONE});
        updateInputFontSize(new float[]{24, 24, 18});
        updateSplitFontSize(new float[]{14, 14, 10});
        // Upper limits for the three fields: 255 minutes, 59 seconds, 999 milliseconds.
        updateWatcher(new int[]{255, 59, 999});

        // Tag 0 is the starting millisecond value, so getValue can cast it before any pick.
        m_inputMin.setTag(0);
        m_inputMin.setFocusable(false);
        m_inputMin.setFocusableInTouchMode(false);
        // The picker writes text into this field, so its text watcher is removed here.
        m_inputMin.removeTextChangedListener(m_watcher_min);
        m_inputMin.setKeyListener(new KeyListener() {
            @Override
            public int getInputType() {
                // An input type of 0 shows no soft keyboard. The key methods return false and
                // handle no keys, so this field is set only by the picker.
                return 0;
            }

            @Override
            public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                return false;
            }

            @Override
            public void clearMetaKeyState(View view, Editable content, int states) {

            }
        });
        final ArrayList<PickerItem> data = m_data;
        m_inputMin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View input) {
                // The dialog is built on the first tap and then reused, so the picker keeps its
                // last position between openings.
                if (m_dialog == null){

                    int w =  getDisplay().getWidth();
                    int h = getDisplay().getHeight();

                    View v = LayoutInflater.from(getContext()).inflate(R.layout.comp_sec_picker, null);
                    // The dialog is sized to five-sixths of the display width and half its height.
                    v.setMinimumWidth(w - w / 6);
                    v.setMinimumHeight(h / 2);

                    // Create
                    m_dialog = new Dialog(getContext(), R.style.SecPickerDialog);
                    m_dialog.setContentView(v);

                    m_picker = (WheelPicker) v.findViewById(R.id.picker);

                    m_btnDialogOK = (Button) v.findViewById(R.id.btnok);
                    m_btnDialogOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The wheel position indexes the same list that was given to setData,
                            // so position and item match.
                            int index = m_picker.getCurrentItemPosition();
                            PickerItem item = data.get(index);
                            m_inputMin.setText(item.key);
                            m_inputMin.setTag(item.val);
                            m_dialog.dismiss();
                            // The delegate is notified only on OK. Cancel leaves the text, the tag
                            // and the listeners untouched.
                            if (delegate != null) delegate.timeChangedHandler(id);
                        }
                    });

                    m_btnDialogCancel= (Button) v.findViewById(R.id.btncancel);
                    m_btnDialogCancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            m_dialog.dismiss();
                        }
                    });

                    m_picker.setData(data);
                }
                m_dialog.show();
            }
        });

    }

    /**
     * Presets run from 0 to 1/100 of a second, then up to 3.2 s, then whole seconds 4 through 59
     * (4000 to 59000 ms). Each value is in milliseconds.
     */
    public void initData() {
        m_data = new ArrayList<PickerItem>();
        m_data.add(new PickerItem("0",0));
        m_data.add(new PickerItem("1/100",10));
        m_data.add(new PickerItem("1/80",13));
        m_data.add(new PickerItem("1/60",17));
        m_data.add(new PickerItem("1/50",20));
        m_data.add(new PickerItem("1/40",25));
        m_data.add(new PickerItem("1/30",33));
        m_data.add(new PickerItem("1/25",40));
        m_data.add(new PickerItem("1/15",67));
        m_data.add(new PickerItem("1/13",76));
        m_data.add(new PickerItem("1/10",100));
        m_data.add(new PickerItem("1/8",125));
        m_data.add(new PickerItem("1/6",166));
        m_data.add(new PickerItem("1/5",200));
        m_data.add(new PickerItem("1/4",250));
        m_data.add(new PickerItem("1/2",500));
        m_data.add(new PickerItem("1",1000));
        m_data.add(new PickerItem("1.3",1300));
        m_data.add(new PickerItem("1.6",1600));
        m_data.add(new PickerItem("2",2000));
        m_data.add(new PickerItem("2.5",2500));
        m_data.add(new PickerItem("3.2",3200));
        for (int i = 4; i < 60; i++)
        {
            m_data.add(new PickerItem("" + i,i * 1000));
        }
    }

    @Override
    protected void initChildren(){
        super.initChildren();
    }

    @Override
    public int getValue() {
        // Field m_inputHour holds the minutes here, and an empty field counts as 0.
        String hourString = m_inputHour.getText().toString();
        if (hourString.isEmpty()) hourString = "0";
        // The tag, not the text, holds the second field's value in milliseconds.
        int millSec = (int)m_inputMin.getTag();

        return ETool.timeToMillSeconds(Integer.parseInt(hourString), 0,
                millSec);
    }

    /**
     * Example: 65250 gives calcSec 65, millSec 250, sec 5, min 1, so {1, 5, 250}.
     */
    @Override
    public void setValue(int val) {
        // Mill Second
        int calcSec = val / 1000;
        // val should be non-negative. Minutes are not wrapped, so values of an hour or more give
        // minutes above 59.
        int millSec = val % 1000;

        // Seconds
        int sec = calcSec % 60;

        // Minutes
        int min = calcSec / 60;

        updateInputValues(new int[]{min, sec, millSec});
    }



    @Override
    public void updateInputValues(int[] vals) {
        // If doInit ran during the superclass constructor, the explicit null initializer of m_data
        // runs afterwards and clears the list. The list is rebuilt here on demand.
        if (m_data == null) initData();

        // Arrays shorter than three are ignored and the fields are left as they were.
        if (vals.length >= 3)
        {
            // Pad minute with zero
            String min = vals[0] < 10 ? "0" + vals[0] : "" + vals[0];

            // Convert to seconde
            String sec = vals[1] < 10 ? "0" + vals[1]: "" + vals[1];

            // Convert to milseccecond
            int fixSec = vals[1] * 1000 + vals[2];

            PickerItem matchItem = null;
            for (int i = 0; i < m_data.size(); i++){
                PickerItem item = m_data.get(i);
                if (item.val == fixSec)
                {
                    matchItem = item;
                    break;
                }
            }

            m_inputHour.setText(min, TextView.BufferType.EDITABLE);
            if (matchItem != null)
            {
                m_inputMin.setText(matchItem.key, TextView.BufferType.EDITABLE);
            }
            else
            {
                m_inputMin.setText(sec, TextView.BufferType.EDITABLE);
            }
            // The tag always keeps the exact milliseconds, even when only rounded seconds are
            // shown, so getValue returns what was set.
            m_inputMin.setTag(fixSec);
        }
    }

    protected void addInputEvent(EditText input){

        // Focus change event , for focus lost
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText t = (EditText) v;
                if (hasFocus){
                    // 保持焦点
                    m_focusEditText = t;
                }
                else
                {
                    // 校验输入并修复
                    validateInputValue(t);
                }
            }
        });

        // Finish edit event, for keyboard
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_PREVIOUS){
                    // Focus is cleared first, then the field is validated. Returning false lets
                    // the keyboard carry out its default action too.
                    setFocusOut();
                    // 校验输入并修复
                    validateInputValue(v);
                }
                return false;
            }
        });

    }

    private void validateInputValue(TextView t) {
        String str = t.getText().toString();
        if (t == m_inputSec)
        {
            // 强转到10的倍数, 然后转让字符串
            int valueInt = Integer.parseInt(str);

            // 未满10的值全部归0
            valueInt = valueInt / 10 * 10;

            if (valueInt == 0)
            {
                str = "00";
            }
            else
            {
                str = "" + valueInt;
            }
        }
        else
        {
            // Other fields are left-padded to two characters, for example "5" becomes "05". Text
            // already two or more characters long is unchanged.
            int count = 2 - str.length();
            for (int i = 0; i < count; i++){
                str = "0" + str;
            }
        }
        t.setText(str);
    }


    /**
     * One picker entry: key is the label written into the field, val is its duration in
     * milliseconds.
     */
    class PickerItem{
        public PickerItem(String key, int val){
            this.key = key;
            this.val = val;
        }

        public int val = 0;
        public String key = "";

        public String toString(){
            // Uses getString from the enclosing view, which is why this is an inner class and not
            // a static one.
            return key + getString(R.string.input_unit_sec);
        }
    }
}
