/*
 * Shows one scanned Bluetooth device as a fixed-size tile inflated from a layout holding a signal
 * icon, its background, a name label and a ViewConnectingProgress. updateData stores the device,
 * picks the signal icon from its rssi band and sets the name; a click sends EMSG_DEVICE_CLICKED
 * with that device. startConneting and stopConnecting swap the signal images for the running
 * progress animation and back, and setCenterX/setCenterY place the tile by its centre.
 */
package com.minotro.magicaca.component.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.entry.EBluetoothDevice;

public class ViewScanDeviceNode extends EBaseView {

	private EBluetoothDevice device = null;
	private ImageView imgSignalBG = null;
	private ImageView imgSignal = null;
	private TextView lblName = null;
	private ViewConnectingProgress progress = null;
	
	// rssi ranges {upper, lower} for each signal level
	private int single_best[] = { 0, -50 };
	private int single_good[] = { -51, -70 };
	private int single_normal[] = { -71, -85 };
	private int single_worse[] = { -86, -200 };
	
	public ViewScanDeviceNode(Context ctx) {
		super(ctx);
		doInit();
	}
	
	public ViewScanDeviceNode(Context ctx, AttributeSet attrs) {
		super(ctx,attrs);
		doInit();
	}	
	
	private void doInit()
	{
		// Same size that getBgWidth and getBgHeight report, which the centring setters depend on.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getRawSize(120), (int) getRawSize(145));
		this.setLayoutParams(layoutParams);
		
		initChildren();
		initEventListener();
	}
	
	protected void initChildren() {
		// Inflated without a parent, so the layout root's own params are not applied and
		// MATCH_PARENT is set by hand.
		View root = LayoutInflater.from(ctx).inflate(R.layout.comp_device_node, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(layoutParams);
		this.addView(root);
		
		imgSignal = (ImageView) root.findViewById(R.id.device_node_signal);
		imgSignalBG = (ImageView) root.findViewById(R.id.device_signal_bg);
		lblName = (TextView) root.findViewById(R.id.device_node_name);
		progress = (ViewConnectingProgress) root.findViewById(R.id.device_progress);
	}
	
	private void initEventListener()
	{
		this.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// device is read at click time, so it is whatever updateData last set, or null
				// before the first call.
				sendMsg("EMSG_DEVICE_CLICKED", device);			
			}
			
		});
	}

	public int getBgWidth()
	{
		return (int) getRawSize(120);
	}
	
	public int getBgHeight()
	{
		return (int) getRawSize(145);
	}
	
	public void doLayout()
	{
		
	}
	
	@Override
	public void setCenterX(int x)
	{
		// With getBgWidth() of 240, setCenterX(500) puts the left edge at 380.
		this.setX(x-getBgWidth()/2);
	}
	
	@Override
	public void setCenterY(int y)
	{
		this.setY(y-getBgHeight()/2);
	}
	
	public void updateData(EBluetoothDevice deviceNode)
	{
		device = deviceNode;
		int value = device.rssi;
		// An rssi of -60 lands in the good band and shows signal_3; a value above 0 or below -200
		// matches no band and leaves the previous icon.
		if (value<=single_best[0]&&value>=single_best[1])
			imgSignal.setImageResource(R.drawable.signal_4);
		else if (value<=single_good[0]&&value>=single_good[1])
			imgSignal.setImageResource(R.drawable.signal_3);
		else if (value<=single_normal[0]&&value>=single_normal[1])
			imgSignal.setImageResource(R.drawable.signal_2);
		else if (value<=single_worse[0]&&value>=single_worse[1])
			imgSignal.setImageResource(R.drawable.signal_1);
		
		lblName.setText(device.name);
		
	}
	
	
	public void startConneting()
	{
		imgSignal.setVisibility(View.GONE);
		imgSignalBG.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		progress.startAnimate();
	}
	
	public void stopConnecting()
	{
		imgSignal.setVisibility(View.VISIBLE);
		imgSignalBG.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		progress.stopAnimate();
	}
}
