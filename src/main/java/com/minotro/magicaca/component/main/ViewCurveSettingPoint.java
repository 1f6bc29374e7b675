/*
 * Panel for editing the points of a fitted curve one at a time, and for adding or deleting points.
 * The owner calls setValue with a point and the point count; this fills the base panel and records
 * m_currentPoint and m_totalPoint. Prev, Next and Delete only report an index to the delegate, so
 * the shown point changes only when setValue is called again. Add switches to a second panel,
 * prefilled with the midpoint of two neighbouring points read from curve, and Submit sends those
 * values on. Edits in the base inputs arrive through timeChangedHandler and go out with the
 * current index.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.entry.EntryCurvePoint;
import com.minotro.magicaca.protocol.ECurvePointDelegate;
import com.minotro.magicaca.protocol.ETimeInputDelegate;

import java.util.List;

// 曲线节点配置View
public class ViewCurveSettingPoint extends EBaseView implements ETimeInputDelegate {
    /**
     * Prev, Next, Delete, Submit and value edits do nothing while it is null; Add still works.
     */
    public ECurvePointDelegate delegate = null;
    /**
     * Must be set by the owner before Add is pressed, because Add reads its point values.
     */
    public ViewCurve2 curve = null;

    private LinearLayout m_groupBase = null;
    private LinearLayout m_groupAdd = null;
    private TextView m_lblPoint = null;
    private Button m_btnPrev = null;
    private Button m_btnNext = null;
    private Button m_btnAdd = null;
    private Button m_btnDelete = null;
    private Button m_btnSubmit = null;
    private Button m_btnBack = null;

    private ViewTimeInput m_inputBaseX = null, m_inputAddX = null;
    private ViewTimeBuildInput m_inputBaseY = null, m_inputAddY = null;

    /**
     * Zero-based index of the shown point and the total point count, both set only by setValue.
     */
    private int m_currentPoint = 0, m_totalPoint = 0;

    /**
     * Ids given to the two base inputs; timeChangedHandler reads both inputs whatever id arrives.
     */
    private final int id_basex = 0;
    private final int id_basey = 1;

    public ViewCurveSettingPoint(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initChildren();
        this.initEventListener();
    }

    private void initChildren() {
        View v = LayoutInflater.from(ctx).inflate(R.layout.com_curve_point, null);

        m_groupBase = v.findViewById(R.id.curve_point_base_panel);
        m_groupAdd = v.findViewById(R.id.curve_point_add_panel);
        m_lblPoint = v.findViewById(R.id.curve_point_label_point);
        m_btnPrev = v.findViewById(R.id.curve_point_btn_prev);
        m_btnNext = v.findViewById(R.id.curve_point_btn_next);
        m_btnAdd = v.findViewById(R.id.curve_point_btn_add);
        m_btnDelete = v.findViewById(R.id.curve_point_btn_delete);
        m_btnSubmit = v.findViewById(R.id.curve_point_btn_submit);
        m_btnBack = v.findViewById(R.id.curve_point_btn_back);

        // panel group base
        m_inputBaseX = v.findViewById(R.id.curve_point_inputX);
        // Only the base inputs report edits to this view; the add inputs have no delegate, so
        // typing in them sends nothing until Submit.
        m_inputBaseX.delegate = this;
        m_inputBaseX.id = id_basex;
        m_inputBaseX.setTitle(getString(R.string.curve_point_input_title_time));

        m_inputBaseY = v.findViewById(R.id.curve_point_inputY);
        m_inputBaseY.delegate = this;
        m_inputBaseY.id = id_basey;
        m_inputBaseY.setTitle(getString(R.string.input_title_curve_build));

        // panel group add
        m_inputAddX = v.findViewById(R.id.curve_point_input_addX);
        m_inputAddX.setTitle(getString(R.string.curve_point_input_title_time));

        m_inputAddY = v.findViewById(R.id.curve_point_input_addY);
        m_inputAddY.setTitle(getString(R.string.input_title_build));

        this.addView(v);
    }

    private void initEventListener() {
        m_btnPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the first point, so Prev at index 0 asks for 0 again.
                int i = (m_currentPoint - 1) < 0 ? 0 : m_currentPoint - 1;
                if (delegate != null)
                    delegate.onCurveSettingPointChanged(i);
            }
        });

        m_btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the last point: with 4 points, Next from index 3 asks for 3.
                int i = (m_currentPoint + 1) > (m_totalPoint - 1) ? (m_totalPoint - 1) : (m_currentPoint + 1);
                if (delegate != null)
                    delegate.onCurveSettingPointChanged(i);
            }
        });

        m_btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check stops Add above 6 points, and setValue already hides the button from
                // 6 points on.
                if (m_totalPoint > 6)
                    return;

                int index1 = m_currentPoint;
                int index2 = m_currentPoint + 1;

                // On the last point the pair shifts to the previous and the current point, so the
                // new point still lies between two neighbours.
                if (index2 > m_totalPoint - 1) {
                    index1 = m_currentPoint - 1;
                    index2 = m_currentPoint;
                }

                List<EntryCurvePoint> values = curve.getPointValues();
                EntryCurvePoint v1 = values.get(index1);
                EntryCurvePoint v2 = values.get(index2);

                // 计算中点
                int xVal = (v1.xVal + v2.xVal) / 2;
                int yVal = (v1.yVal + v2.yVal) / 2;

                m_inputAddX.setValue(xVal);
                m_inputAddY.setValue(yVal);

                // This only prefills and shows the add panel; nothing is added until Submit.
                setAddPanelVisible(true);
            }
        });

        m_btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    // Sends the current index. The button is hidden at 2 or fewer points, so the
                    // panel offers Delete only from 3 points up.
                    delegate.onCurveSettingPointDeleted(m_currentPoint);
                }
            }
        });

        m_btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the base panel without adding; the next Add overwrites the prefilled
                // values.
                ViewCurveSettingPoint.this.setAddPanelVisible(false);
            }
        });

        m_btnSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    int xVal = m_inputAddX.getValue();
                    int yVal = m_inputAddY.getValue();

                    // The add panel closes only when a delegate exists.
                    delegate.onCurveSettingPointAdded(xVal, yVal);
                    ViewCurveSettingPoint.this.setAddPanelVisible(false);
                }
            }
        });
    }

    public void setValue(EntryCurvePoint value, int totalCount) {
        // pointIndex is zero-based, so index 2 of 5 points shows as 3/5.
        m_lblPoint.setText(String.valueOf(value.pointIndex + 1) + "/" + String.valueOf(totalCount));
        m_inputBaseX.setValue(value.xVal);
        m_inputBaseY.setValue(value.yVal);

        m_currentPoint = value.pointIndex;
        m_totalPoint = totalCount;

        // 根据拟合曲线节点个数判断是否显示删除和追加按钮
        if (m_totalPoint <= 2)
            m_btnDelete.setVisibility(GONE);
        else
            m_btnDelete.setVisibility(VISIBLE);

        // Add is hidden from 6 points on and Delete at 2 or fewer, so both buttons show only for 3
        // to 5 points.
        if (m_totalPoint >= 6)
            m_btnAdd.setVisibility(GONE);
        else
            m_btnAdd.setVisibility(VISIBLE);
    }

    /**
     * Exactly one of the two panels is visible at a time.
     */
    private void setAddPanelVisible(boolean visible) {
        if (visible) {
            m_groupAdd.setVisibility(VISIBLE);
            m_groupBase.setVisibility(GONE);
        } else {
            m_groupAdd.setVisibility(GONE);
            m_groupBase.setVisibility(VISIBLE);
        }
    }

    @Override
    public void timeChangedHandler(int id) {
        if (delegate != null) {
            int xVal = m_inputBaseX.getValue();
            int yVal = m_inputBaseY.getValue();
            delegate.onCurveSettingPointValueChanged(m_currentPoint, xVal, yVal);
        }
    }
}
