/*
 * Shows a panel, inflated from a layout, for entering a new shutter name: show pre-fills the input
 * with EGlobal.customDeviceName and makes the panel visible, back hides it, and submit hands
 * non-empty text to the delegate. Submitting does not hide the panel, so hiding after a submit is
 * left to the caller.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.protocol.EShutterModifyDelegate;

public class ViewShutterModify extends EBaseView
{

	///////////////////////////////////////////////////////////////////////////
	// my component

	public EShutterModifyDelegate delegate = null;

	private View m_view = null;

	private Button m_btnBack = null;

	private Button m_btnSubmit = null;

	private ViewEditText m_input = null;

	///////////////////////////////////////////////////////////////////////////
	// main methods

	public ViewShutterModify ( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		doInit();
	}

	private void doInit ()
	{
		initChildren();
		initEventListener();
	}

	private void initChildren ()
	{
		// ctx comes from EBaseView; inflating with a null parent drops the layout root's own
		// layout parameters, and addView then gives it this view's default ones.
		m_view = LayoutInflater.from( ctx ).inflate( R.layout.comp_shutter_modify, null );

		m_btnBack = (Button)m_view.findViewById( R.id.modify_btn_back );
		m_btnSubmit = (Button)m_view.findViewById( R.id.modify_btn_submit );
		m_input = (ViewEditText)m_view.findViewById( R.id.modify_input_shutter );

		addView( m_view );
	}

	private void initEventListener ()
	{
		m_btnBack.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick ( View view )
			{
				hide();
			}
		} );

		m_btnSubmit.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick ( View view )
			{
				String name = m_input.getText().toString();

				// Empty text is ignored with no feedback, while text of only spaces is not empty
				// and is passed on; with no delegate set, submit does nothing.
				if ( name.isEmpty() )
				{
					return;
				}

				if ( delegate != null )
				{
					delegate.onShutterNameChanged( name );
				}
			}
		} );

	}

	public void show ()
	{
		m_input.setText( EGlobal.customDeviceName );
		setVisibility( View.VISIBLE );
	}

	public void hide ()
	{
		setVisibility( View.GONE );
	}
}
