/*
 * Computes an adjusted time from a base time and up to three selected factors. The base comes from
 * a ViewTimeBuildInput, and each of three menu items can be given an ENDListItem picked from a
 * ViewNDList. Tapping a menu item records it in m_currentItem and opens the list, and the list's
 * selection callback stores the pick against that item and recomputes. calc multiplies the base by
 * each chosen val and splits the product into minutes, seconds and milliseconds. The list's
 * visibility callback hides or shows the host MainActivity's menus, and the menu state in turn
 * decides whether the list may open.
 */
package com.minotro.magicaca.view;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.minotro.magicaca.MainActivity;
import com.minotro.magicaca.R;
import com.minotro.magicaca.component.main.ViewNDList;
import com.minotro.magicaca.component.main.ViewTimeBuildInput;
import com.minotro.magicaca.component.menu.ViewMenuItem;
import com.minotro.magicaca.entry.ENDListItem;
import com.minotro.magicaca.protocol.ENDListDelegate;
import com.minotro.magicaca.protocol.ETimeInputDelegate;

import java.util.HashMap;
import java.util.Map;

public class FragmentND extends Fragment implements ENDListDelegate, ETimeInputDelegate {

    private View m_view = null;

    private ViewTimeBuildInput m_inputOldTime = null;

    private ViewMenuItem m_item1 = null;
    private ViewMenuItem m_item2 = null;
    private ViewMenuItem m_item3 = null;

    private TextView m_txtMin = null;
    private TextView m_txtSec = null;
    private TextView m_txtMMSec = null;

    private Button m_btnClear = null;
    private ViewNDList m_list = null;

    /**
     * Maps each menu item to its chosen factor; a missing key means that item is unused and adds
     * no factor.
     */
    private Map<ViewMenuItem, ENDListItem> m_calcResult = new HashMap<>();
    /**
     * The menu item last tapped; onNDItemSelected assigns the selection to it, so a tap must come
     * before any selection.
     */
    private ViewMenuItem m_currentItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        m_view = inflater.inflate(R.layout.fragment_nd, container, false);

        initChildren();
        initEventListener();

        return m_view;
    }

    private void initChildren() {

        m_inputOldTime = (ViewTimeBuildInput)m_view.findViewById(R.id.nd_old_time);
        m_inputOldTime.delegate = this;
        m_inputOldTime.setTitle(getString(R.string.input_title_org_time));
        m_inputOldTime.setBgColor(Color.TRANSPARENT);
        m_inputOldTime.setLineColor(Color.LTGRAY);

        m_item1 = (ViewMenuItem)m_view.findViewById(R.id.nd_device_1);
        m_item2 = (ViewMenuItem)m_view.findViewById(R.id.nd_device_2);
        m_item3 = (ViewMenuItem)m_view.findViewById(R.id.nd_device_3);

        m_txtMin = (TextView) m_view.findViewById(R.id.nd_result_min);
        m_txtSec = (TextView) m_view.findViewById(R.id.nd_result_sec);
        m_txtMMSec = (TextView) m_view.findViewById(R.id.nd_result_mmsec);

        m_btnClear = (Button)m_view.findViewById(R.id.nd_btn_clear);
        m_list = (ViewNDList) m_view.findViewById(R.id.nd_nd_list);
        m_list.delegate = this;
    }

    private void initEventListener() {

        // Touching the background clears focus from the time input; returning false leaves the
        // touch for other handlers.
        m_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                m_inputOldTime.setFocusOut();
                return false;
            }
        });

        m_btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClear();
            }
        });

        m_item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_currentItem = m_item1;
                showNDList();
            }
        });

        m_item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_currentItem = m_item2;
                showNDList();
            }
        });

        m_item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_currentItem = m_item3;
                showNDList();
            }
        });
    }

    private void showNDList() {

        // The list opens only while the activity's menu is not visible.
        if (!((MainActivity) this.getActivity()).getMenuVisible()) {
            m_list.show();
        }
    }

//region 类内动作

    private void doClear() {

        // Resets the base time and every factor, then recalculates so all three results show 0.
        m_inputOldTime.updateInputValues(new int[] {0, 0, 0});
        m_calcResult.clear();

        String none = this.getString(R.string.nd_device_not_use);

        m_item1.setValue(none);
        m_item2.setValue(none);
        m_item3.setValue(none);

        calc();
    }
//endregion

//region 委托

    @Override
    public void onNDItemSelected(ENDListItem item) {

        // Picking again for the same menu item replaces its earlier factor, since the map holds
        // one entry per key.
        m_calcResult.put(m_currentItem, item);

        m_currentItem.setValue(item.title);

        calc();
    }

    @Override
    public void onNDVisibleChanged(boolean visible) {

        if (visible) {
            ((MainActivity)this.getActivity()).hideAllMenu();
        }
        else {
            ((MainActivity)this.getActivity()).showAllMenu();
        }

    }

    @Override
    public void timeChangedHandler(int id) {
        calc();
    }

//endregion

    private void calc() {

        // The base is treated as milliseconds by the split below; for example, 1500 with factors 2
        // and 4 becomes 12000, showing 0 min, 12 sec, 0 ms.
        long baseVal = m_inputOldTime.getValue();



        ENDListItem nd1 = m_calcResult.get(m_item1);
        if (nd1 != null) {
            baseVal *= nd1.val;
        }

        ENDListItem nd2 = m_calcResult.get(m_item2);
        if (nd2 != null) {
            baseVal *= nd2.val;
        }

        ENDListItem nd3 = m_calcResult.get(m_item3);
        if (nd3 != null) {
            baseVal *= nd3.val;
        }

        // Splits the product into parts; for example, 125500 gives 2 min, 5 sec and 500 ms.
        int resultMin = (int)(baseVal / (60 * 1000));
        int resultSec = ((int)(baseVal / 1000) % 60);
        int resultMMSec = (int)(baseVal % 1000);

        m_txtMin.setText("" + resultMin);
        m_txtSec.setText("" + resultSec);
        m_txtMMSec.setText("" + resultMMSec);
    }
}
