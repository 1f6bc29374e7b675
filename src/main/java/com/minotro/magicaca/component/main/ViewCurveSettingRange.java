/*
 * A settings panel for a curve's range: it inflates a layout holding three time inputs (cycle,
 * start, end) and two labels for shot count and video length. setValue pushes an EntryCurve into
 * the inputs and recomputes the labels. When an input reports a change, timeChangedHandler reads
 * all three inputs and forwards them to the delegate.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.entry.EntryCurve;
import com.minotro.magicaca.protocol.ECurveRangeDelegate;
import com.minotro.magicaca.protocol.ETimeInputDelegate;
import com.minotro.magicaca.tool.ETool;

public class ViewCurveSettingRange extends EBaseView implements ETimeInputDelegate
{
    /**
     * Receives every range change; it may stay null, and then edits go unreported.
     */
    public ECurveRangeDelegate delegate = null;

    private ViewTimeInput m_inputCycleTime = null;
    private ViewTimeInput m_inputStartTime = null;
    private ViewTimeInput m_inputEndTime = null;

    private TextView m_lblShotTimes = null;
    private TextView m_lblVideoLength = null;

    /**
     * Ids handed to each input and passed back to timeChangedHandler, which does not branch on
     * them.
     */
    private final int id_cycleTime = 0;
    private final int id_startTime = 1;
    private final int id_endTime = 1;

    public ViewCurveSettingRange(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initChildren();
        initEventListener();
    }

    private void initChildren()
    {
        // Inflated with a null parent, so the layout's root layout_ attributes are dropped and
        // addView gives the child this view's default params instead.
        View rootView = LayoutInflater.from(ctx).inflate(R.layout.comp_curve_setting_range, null);

        m_inputCycleTime = (ViewTimeInput) rootView.findViewById(R.id.curve_setting_circletime);
        m_inputCycleTime.setTitle(getString(R.string.input_title_circle));
        m_inputCycleTime.id = id_cycleTime;
        // Each input calls back into this view, so all three share one handler.
        m_inputCycleTime.delegate = this;

        m_inputStartTime = (ViewTimeInput) rootView.findViewById(R.id.curve_setting_starttime);
        m_inputStartTime.setTitle(getString(R.string.curve_setting_input_title_start));
        m_inputStartTime.id = id_startTime;
        m_inputStartTime.delegate = this;

        m_inputEndTime = (ViewTimeInput) rootView.findViewById(R.id.curve_setting_endtime);
        m_inputEndTime.setTitle(getString(R.string.curve_setting_input_end));
        m_inputEndTime.id = id_endTime;
        m_inputEndTime.delegate = this;

        m_lblShotTimes = (TextView)rootView.findViewById(R.id.curve_setting_shotTimes);
        m_lblVideoLength = (TextView)rootView.findViewById(R.id.curve_setting_videolength);

        addView(rootView);
    }

    private void initEventListener()
    {

    }

    public void setValue(EntryCurve val)
    {
        m_inputCycleTime.setValue(val.cycleTime);
        m_inputStartTime.setValue(val.rangeStart);
        m_inputEndTime.setValue(val.rangeEnd);

        int photoNumber = val.getPhotoNumber();
        // Integer division truncates: 100 photos give 4, and 23 give 0.
        int videoLength = photoNumber/24;

        m_lblShotTimes.setText(getString(R.string.info_shot_times)+":"+photoNumber);
        m_lblVideoLength.setText(getString(R.string.info_video_length)+":"+ETool.formatTimeForDisplay(videoLength));
    }

    @Override
    public void timeChangedHandler(int id)
    {
        // The id argument is ignored; all three current values are read and sent together, so the
        // delegate gets a full set on each change.
        int cycleTime = m_inputCycleTime.getValue();
        int startTime = m_inputStartTime.getValue();
        int endTime = m_inputEndTime.getValue();

        if (delegate != null)
        {
            delegate.onCurveRangeParamChanged(cycleTime, startTime, endTime);
        }
    }
}
