/*
 * Caps the integer typed into one EditText. After each edit, a value above maxNum (59 by default)
 * is replaced by maxNum and the cursor moves to the end, and text that does not parse as an int is
 * cleared. maxNum is read on every edit, so changing it after attaching takes effect from the next
 * keystroke.
 */
package com.minotro.magicaca.component.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 限制输入框中的数字不超过 maxNum
 */
public class EEditTextWatcher implements TextWatcher {
    public int maxNum = 59;
    private EditText m_input;

    public EEditTextWatcher(EditText input) {
        m_input = input;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String txt = editable.toString().trim();
        if (txt.isEmpty()) {
            return;
        }
        try {
            if (Integer.parseInt(txt) > maxNum) {
                // Replacing the text fires afterTextChanged again, but the new value equals
                // maxNum, so the second pass stops. For example, typing 75 ends as 59.
                editable.replace(0, editable.length(), "" + maxNum);
                m_input.setSelection(m_input.getText().length());
            }
        } catch (NumberFormatException e) {
            // This covers input such as a lone "-" and digit strings too long for an int, which
            // are cleared rather than capped.
            editable.clear();
        }
    }
}
