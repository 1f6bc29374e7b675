/*
 * Offers a fixed list of ND choices, each an ENDListItem pairing a number with a title, in a
 * ListView with a back button. initProperties fills two parallel lists, the items and their
 * titles. The adapter shows the titles, so a tapped row's position indexes straight back into the
 * items. Selecting a row or pressing back hides the view; on a selection the delegate hears the
 * chosen item first and then the visibility change.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.entry.ENDListItem;
import com.minotro.magicaca.protocol.ENDListDelegate;

import java.util.ArrayList;
import java.util.List;

public class ViewNDList extends EBaseView
{
    public ENDListDelegate delegate = null;

    /**
     * Same order and length as m_dataString; onItemClick relies on that to map a row position back
     * to its item.
     */
    private List<ENDListItem> m_data = new ArrayList<ENDListItem>();
    private List<String> m_dataString = new ArrayList<String>();

    private Button m_btnBack = null;
    private ListView m_list = null;

    public ViewNDList(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initProperties();
        initChildren();
        initEventListener();
    }

    private void initProperties()
    {
        // Value 1 takes a localised title instead of an ND label.
        m_data.add(new ENDListItem(1, getString(R.string.nd_device_no_use)));
        m_data.add(new ENDListItem(2, "ND2"));
        m_data.add(new ENDListItem(8, "ND8"));
        m_data.add(new ENDListItem(16, "ND16"));
        m_data.add(new ENDListItem(32, "ND32"));
        m_data.add(new ENDListItem(64, "ND64"));
        m_data.add(new ENDListItem(128, "ND128"));
        m_data.add(new ENDListItem(400, "ND400"));
        m_data.add(new ENDListItem(500, "ND500"));
        m_data.add(new ENDListItem(1000, "ND1000"));
        m_data.add(new ENDListItem(2000, "ND2000"));
        m_data.add(new ENDListItem(4000, "ND4000"));
        m_data.add(new ENDListItem(12000, "ND12000"));

        for(int i=0; i<m_data.size(); i++)
        {
            m_dataString.add(m_data.get(i).title);
        }
    }

    private void initChildren()
    {
        // Passing this as the root attaches the layout directly and returns this view, so the
        // lookups search the whole subtree.
        View rootView = LayoutInflater.from(ctx).inflate(R.layout.comp_nd_list, this);

        m_btnBack = (Button)rootView.findViewById(R.id.nd_btn_back);
        m_list = (ListView) rootView.findViewById(R.id.nd_list_view);
        m_list.setDividerHeight(20);

        //提前实例化一个ArrayAdapter并设置新的数据集
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.comp_nd_list_item, R.id.nd_list_item, m_dataString);

        //一切就绪之后再调用ListView的setAdapter方法
        m_list.setAdapter(adapter);
    }

    private void initEventListener()
    {
        m_btnBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hide();
            }
        });

        m_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // For a tap on the third row, i is 2 and the item is the ND8 entry with value 8.
                ENDListItem item = m_data.get(i);
                d("选中的项目是: "+item.title);

                if(delegate != null) delegate.onNDItemSelected(item);

                hide();
            }
        });
    }

    /**
     * hide and show both notify the delegate even when the visibility did not actually change.
     */
    public void hide()
    {
        setVisibility(View.GONE);

        if(delegate != null)
            delegate.onNDVisibleChanged(false);
    }

    public void show()
    {
        setVisibility(View.VISIBLE);

        if(delegate != null)
            delegate.onNDVisibleChanged(true);
    }
}
