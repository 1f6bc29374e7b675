/*
 * Panel for picking a stored curve from a list, previewing it and handing it back as an
 * EntryCurve. setData fills the list and makes this view the adapter's delete handler. Tapping a
 * row previews that curve in m_curve, remembers it and highlights the row. Load converts the
 * remembered curve, asks the preview for shot parameters at the stored gap, hides the panel and
 * passes the result to the delegate. Deletes coming from the adapter are only forwarded.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.entry.EntryCurve;
import com.minotro.magicaca.entry.EntryCurveStore;
import com.minotro.magicaca.entry.EntryShotParam;
import com.minotro.magicaca.protocol.ECurveDelete;
import com.minotro.magicaca.protocol.ECurveLoadDelegate;

import java.util.ArrayList;
import java.util.List;

public class ViewCurveLoad extends EBaseView implements ECurveDelete {
    /**
     * Gets onCurveLoadSuccess and onCurveDelete; both calls are skipped while it is null.
     */
    public ECurveLoadDelegate delegate = null;

    private ViewSliderListAdapter m_adapter;
    private ListView m_list = null;
    private ViewCurve2 m_curve = null;
    private TextView m_lblDetail = null;
    private Button m_btnLoad = null;
    private Button m_btnBack = null;
    /**
     * Holds the last tapped curve and stays null until a row is tapped, which blocks Load.
     */
    private EntryCurveStore m_selectedCurve = null;
    /**
     * setData replaces this reference, and row positions index into it.
     */
    private List<EntryCurveStore> m_data = new ArrayList<>();

    public ViewCurveLoad(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initChildren();
        this.initEventListener();
    }

    private void initChildren() {
        View v = LayoutInflater.from(this.ctx).inflate(R.layout.comp_curve_load, null);

        m_list = v.findViewById(R.id.curve_load_list);
        m_btnLoad = v.findViewById(R.id.curve_load_btn_load);
        m_btnBack = v.findViewById(R.id.curve_load_btn_back);
        m_curve = v.findViewById(R.id.curve_load_curve);
        m_curve.setClipCurve(false);
        m_curve.setShowAxis(false);
        m_curve.setShowTips(false);
        m_curve.setClickable(false);
        m_curve.setPointSize(30);

        m_lblDetail = v.findViewById(R.id.curve_load_lbl_detail);

        this.addView(v);
    }

    private void initEventListener() {
        m_btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE removes the panel from layout; the selection and list are left as they are.
                ViewCurveLoad.this.setVisibility(GONE);
            }
        });

        m_btnLoad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_selectedCurve == null) {
                    // Without a selection, Load only shows a toast.
                    showToast("请选取要加载的曲线");
                } else {
                    EntryCurve node = new EntryCurve();
                    node.cycleTime = m_selectedCurve.gap;
                    node.rangeStart = m_selectedCurve.startTiem;
                    node.rangeEnd = m_selectedCurve.endTime;
                    node.points = m_selectedCurve.points;
                    // This reads the first point's x, so a stored curve needs at least one point.
                    node.firstPointX = node.points.get(0).xVal;

                    // 计算得出内部曲线所需参数
                    EntryShotParam p = m_curve.getShotParamValues(node.cycleTime);
                    node.pointArray = p.pointArray;
                    node.intervalArray = p.intervalArray;

                    // The panel is hidden before the delegate is called.
                    ViewCurveLoad.this.setVisibility(GONE);

                    if (delegate != null)
                        delegate.onCurveLoadSuccess(node);
                }
            }
        });

        m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is an adapter index, which matches m_data because the adapter is built
                // on that list.
                EntryCurveStore node = m_data.get(position);
                ViewCurveLoad.this.setCurveData(node);
                m_selectedCurve = node;

                // Child views exist only for on-screen rows, and child i shows position
                // firstVisible + i. With rows from 5 on visible, tapping position 7 colors child 2
                // and resets the other children.
                for (int i = 0; i < m_list.getChildCount(); i++) {
                    if (position == m_list.getFirstVisiblePosition() + i) {
                        m_list.getChildAt(i).setBackgroundColor(ViewCurveLoad.this.getColor(R.color.shutter));
                    } else {
                        m_list.getChildAt(i).setBackgroundColor(ViewCurveLoad.this.getColor(R.color.list_view_bg));
                    }
                }
            }
        });
    }

    /**
     * A fresh adapter is built on each call, and any earlier selection is kept.
     */
    public void setData(List<EntryCurveStore> data) {
        m_data = data;
        m_adapter = new ViewSliderListAdapter(this.ctx, this.m_data);
        m_adapter.m_delegate = this;
        m_list.setAdapter(m_adapter);
    }

    /**
     * Points are set first, then the start and end of the time range.
     */
    public void setCurveData(EntryCurveStore data) {
        m_curve.setPointValues(data.points);
        m_curve.updateRange(data.startTiem, data.endTime);
    }

    @Override
    public void onCurveDelete(EntryCurveStore data) {
        if (delegate != null)
            delegate.onCurveDelete(data);
    }
}
