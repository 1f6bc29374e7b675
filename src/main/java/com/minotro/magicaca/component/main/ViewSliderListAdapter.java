/*
 * Feeds a swipeable list of stored curves from the list given to the constructor, kept by
 * reference, so changes the caller makes to that list show once the adapter is notified.
 * generateView inflates each row and fillValues writes its title and date and wires its delete
 * button. A delete press closes the row's swipe layout and passes the entry to the delegate,
 * leaving removal from the list to it.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.minotro.magicaca.R;
import com.minotro.magicaca.entry.EntryCurveStore;
import com.minotro.magicaca.protocol.ECurveDelete;

import java.util.List;

public class ViewSliderListAdapter extends BaseSwipeAdapter
{

	private int pos;

	private Context m_ctx;

	private List<EntryCurveStore> m_data;

	public ViewSliderListAdapter ( Context context, List<EntryCurveStore> data )
	{
		m_ctx = context;
		m_data = data;
	}

	public ECurveDelete m_delegate = null;

	@Override
	public int getSwipeLayoutResourceId ( int i )
	{
		return R.id.curve_swipe_item;
	}

	@Override
	public View generateView ( int position, ViewGroup viewGroup )
	{
		View v = LayoutInflater.from( m_ctx ).inflate( R.layout.comp_curve_list_item, null );
		pos = position;
		return v;
	}

	@Override
	public void fillValues ( final int position, final View convertView )
	{
		TextView title = (TextView)convertView.findViewById( R.id.curve_list_item_title );
		TextView date = (TextView)convertView.findViewById( R.id.curve_list_item_date );
		final EntryCurveStore data = m_data.get( position );
		title.setText( data.title );
		date.setText( data.date );
		final SwipeLayout sl = (SwipeLayout)convertView.findViewById( getSwipeLayoutResourceId( position ) );
		final Button btnDel = (Button)convertView.findViewById( R.id.curve_list_item_delete );
		// The row's position is kept in the button's tag and read back at click time, so the entry
		// passed on is the one bound at this row's latest fill.
		btnDel.setTag( position );
		btnDel.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				int pos = (Integer)btnDel.getTag();
				EntryCurveStore item = m_data.get( pos );
				sl.close();
				if ( m_delegate != null )
				{
					m_delegate.onCurveDelete( item );
				}
			}
		} );

	}

	@Override
	public int getCount ()
	{
		return m_data.size();
	}

	@Override
	public Object getItem ( int position )
	{
		return m_data.get( position );
	}

	@Override
	public long getItemId ( int position )
	{
		return position;
	}
}
