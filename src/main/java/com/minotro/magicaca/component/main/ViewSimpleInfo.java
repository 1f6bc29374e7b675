/*
 * Inflates a panel with a title and a content text into this view at construction, whichever
 * constructor is used; setData fills both texts and setContent replaces only the content, leaving
 * the title as it was.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;

public class ViewSimpleInfo extends EBaseView
{

	private View m_view;

	private TextView m_txtTitle;

	private TextView m_txtContent;

	public ViewSimpleInfo ( Context context )
	{
		super( context );
		doInit();
	}

	public ViewSimpleInfo ( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		doInit();
	}

	private void doInit ()
	{
		m_view = LayoutInflater.from( ctx ).inflate( R.layout.comp_simple_info, null );
		m_txtTitle = (TextView)m_view.findViewById( R.id.simple_info_title );
		m_txtContent = (TextView)m_view.findViewById( R.id.simple_info_content );

		addView( m_view );
	}

	public void setData ( String title, String content )
	{
		m_txtTitle.setText( title );
		m_txtContent.setText( content );
	}

	public void setContent ( String content )
	{
		m_txtContent.setText( content );
	}
}
