/*
 * Form for naming and describing a curve before it is saved. setValue shows the curve as a
 * read-only preview. Save reads both text fields and, when the name is not empty, passes the name
 * and description to the delegate; Back hides the form. The curve itself is not part of that call.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.entry.EntryCurve;
import com.minotro.magicaca.protocol.ECurveSaveDelegate;

public class ViewCurveSave extends EBaseView {
    /**
     * Receives onCurveSaveSubmit; while it is null, Save does nothing beyond the name check.
     */
    public ECurveSaveDelegate delegate = null;

    private EditText m_inputName = null;
    private EditText m_inputDesc = null;
    private ViewCurve2 m_curve = null;
    private Button m_btnSave = null;
    private Button m_btnBack = null;

    public ViewCurveSave(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initChildren();
        this.initEventListener();
    }

    private void initChildren() {
        View v = LayoutInflater.from(ctx).inflate(R.layout.comp_curve_save, null);

        m_inputName = v.findViewById(R.id.curve_save_input_name);
        m_inputDesc = v.findViewById(R.id.curve_save_input_desc);
        m_curve = v.findViewById(R.id.curve_save_curve);
        // Disabled so the preview cannot be edited here.
        m_curve.setEnabled(false);
        m_curve.setClipCurve(false);
        m_curve.setPointSize(20);
        m_curve.setShowAxis(false);
        m_curve.setShowTips(false);

        m_btnSave = v.findViewById(R.id.curve_save_btn_save);
        m_btnBack = v.findViewById(R.id.curve_save_btn_back);

        addView(v);
    }

    private void initEventListener() {
        m_btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The defaults keep name and desc non-null when a field returns no text.
                String name = "";
                String desc = "";
                if (m_inputName.getText() != null)
                    name = m_inputName.getText().toString();
                if (m_inputDesc.getText() != null)
                    desc = m_inputDesc.getText().toString();

                // Only the name is required, and an empty description is passed as an empty
                // string. isEmpty does not trim, so a name of only spaces is accepted.
                if (name.isEmpty()) {
                    showToast(getString(R.string.curve_save_tips_name_empty));
                } else {
                    saveCurve(name, desc);
                }
            }
        });

        m_btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE hides the form but keeps its space in the layout, and the typed text
                // stays.
                ViewCurveSave.this.setVisibility(INVISIBLE);
            }
        });
    }

    private void saveCurve(String name, String desc) {
        if (delegate != null)
            delegate.onCurveSaveSubmit(name, desc);
    }

    /**
     * Fills the preview from the curve's points and its rangeStart to rangeEnd.
     */
    public void setValue(EntryCurve val) {
        m_curve.setPointValues(val.points);
        m_curve.updateRange(val.rangeStart, val.rangeEnd);
    }
}
