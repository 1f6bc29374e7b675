/*
 * Runs the Bluetooth scan screen. It asks the application-level ERootController to scan, puts one
 * ViewScanDeviceNode per found device on a panel, and connects either when a node-click broadcast
 * arrives or on its own when the device whose UUID was saved earlier shows up again. The activity
 * registers itself as the controller's current subview so the controller can call its handlers.
 * onResume registers the receiver and subview and restarts the scan, and onPause undoes both,
 * clears the nodes and stops scanning. A successful connection saves the UUID and opens
 * MainActivity; the skip button opens MainActivity in preview mode instead.
 */
package com.minotro.magicaca;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.core.EBle;
import com.minotro.magicaca.component.scan.ViewScanDeviceNode;
import com.minotro.magicaca.component.scan.ViewScanProgress;
import com.minotro.magicaca.entry.EBluetoothDevice;
import com.minotro.magicaca.protocol.ERootController;
import com.minotro.magicaca.protocol.ESubViewController;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ScanActivity extends BaseActivity implements ESubViewController{
	/**
	 * Maps a device UUID to its node so repeated reports refresh one node; it is always cleared
	 * together with the panel's child views.
	 */
	private Map<String,ViewScanDeviceNode> allDeviceView=new HashMap<String,ViewScanDeviceNode>();
	//界面控件
	private RelativeLayout panelDeviceNodes=null;
	private TextView lblTitle=null;
	private RelativeLayout btnRescan=null;
	private LinearLayout btnSkip=null;
	private ViewScanProgress viewProgress=null;
	
	private TextView m_debugInfo=null;
	/**
	 * Set when the controller accepts a connect attempt and cleared by the connected and failed
	 * handlers; while it is true the rescan and skip buttons do nothing.
	 */
	private boolean m_isConnecting=false;
	//广播
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A device click connects only when the controller reports it is connectable; the
			// "data" extra carries an EBluetoothDevice whose UUID is the node map key.
			String action=intent.getAction();
			if(action.equals("EMSG_DEVICE_CLICKED")){
				if(m_root.isConnectable()){
					EBluetoothDevice device=(EBluetoothDevice)intent.getSerializableExtra("data");
					connectDevice(device.UUID);
				}			
			}else if(action.equalsIgnoreCase("EMSG_NEED_SWITCH_TO_UPDATE")){
				jumpToUpdatePage();
			}else if(action.equalsIgnoreCase("EMSG_NEED_REBOOT_BLE")){
				// Confirming this dialog exits through the controller rather than just closing the
				// activity.
				new AlertDialog.Builder(context)
				.setTitle("蓝牙状态异常")
				.setMessage("请重新打开App搜索并连接快门")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						exit();
				}}).show();
			}
		}
	};
    /**
     * backCount and backTime drive the double-back exit in onKeyDown.
     */
    private int backCount=0;
    private long backTime=0;
    private String key_lastDevice="last_device";
    /**
     * UUID of the attempt in progress, read by the connected and failed handlers to find its node
     * and by the connected handler to save it.
     */
    private String connectUUID="";
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		d("Scan Activity on create");
    	super.onCreate(savedInstanceState);
    	// Loads the saved UUID into EGlobal so deviceFindedHandler can auto-connect when that
    	// device reappears.
    	readLastConnectDeviceID();
    	m_root.registerCurrentSubview(this);
    }
	@Override
    protected void setLayout(){
		super.setLayout();
        setContentView(R.layout.activity_scan);
	}
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// Lays out again when focus returns, because layoutNodes works from the panel's width
			// and height, which are zero until it has been laid out.
			layoutNodes();
		}
	}
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than cancel for the enable-Bluetooth request started in
		// blePowerOffHandler starts a scan.
		if(resultCode!=RESULT_CANCELED){
			switch(requestCode){//提示开启蓝牙的回调 
			case EBle.REQUEST_OPEN_BT:
				startScan();
				break;
			default:
				break;
			}
		}
	}
    @Override
    protected void onResume() {
    	onResumeHandler();
    	   	
        super.onResume();
        d("on resume");
    }
    @Override
    protected void onPause() {
    	onPauseHandler();
    	
        super.onPause();
        d("on pause");
    }
 
     
    /*---方法区域 开始---*/
    @Override
    protected void initProperties() {
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        float hpx=dm.heightPixels;
        // Scale is the screen height in dp, plus 0.5, over 655, capped at 1. Example: 1920 px at
        // density 3 is 640 dp, so the scale is 640.5/655 ≈ 0.978.
        EGlobal.scale=((hpx/density+0.5f)/655.0f);
        if(EGlobal.scale>1)EGlobal.scale=1.0f;
        // Height minus 200 dp scaled minus 120 dp, in pixels. With the example above this is 1920
        // − 586.8 − 360 = 973.2.
        EGlobal.sliderYPos=hpx-getRawSize(200)*EGlobal.scale-getRawSize(120);
        EGlobal.panelCenterYpos=getRawSize(50)*EGlobal.scale;
	}
     /**
      * Converts dp to pixels with the current display metrics; at density 3, 200 dp becomes 600.
      */
     public float getRawSize(float dp){   
         DisplayMetrics dm = getResources().getDisplayMetrics();
         return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, dm);
     }  
    protected void initChildren() {    
    	panelDeviceNodes=(RelativeLayout)findViewById(R.id.scan_panel_device_nodes);
    	lblTitle=(TextView)findViewById(R.id.lblScanTips);

    	viewProgress=(ViewScanProgress)findViewById(R.id.scan_scan_progress);
    	m_debugInfo=(TextView)findViewById(R.id.scan_debug_info);
    	//重新搜索
    	btnRescan=(RelativeLayout)findViewById(R.id.scan_btn_rescan);
    	btnRescan.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(!m_isConnecting){
					reScan();
				}
			}});
    	//跳过预览
    	btnSkip=(LinearLayout)findViewById(R.id.scan_btn_skip);
    	btnSkip.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(!m_isConnecting){
					skip();
				}
			}});
	}
    protected void initEventListener() {
    	// BaseActivity.onCreate and onResumeHandler both call this on the first showing; one
    	// registration is kept.
    	removeEventListener();
    	// Receiver failures are only printed, so the screen still opens without broadcast
    	// handling.
    	try {			
			//广播的接收
			IntentFilter filter=new IntentFilter();
			filter.addAction("EMSG_DEVICE_CLICKED");
			filter.addAction("EMSG_NEED_SWITCH_TO_UPDATE");
			filter.addAction("EMSG_NEED_REBOOT_BLE");
			// From API 33 a flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from other
			// apps out of this receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, filter);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    private void removeEventListener(){
    	try {
    		// unregisterReceiver throws when nothing is registered; swallowing that lets pause,
    		// resume and the page jump call this freely.
    		unregisterReceiver(receiver);
		} catch (Exception ex) {
		}
    }
    
    private void jumpToUpdatePage(){
		Intent i = new Intent(ScanActivity.this, UpdateHardwareActivity.class);
		this.startActivity(i);
    }
    
    /**
	 * 按两次退出app
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press, or one more than 2 s after the last, shows the exit toast and sets
		// backCount; a second press within 2 s exits. Example: presses at 0 s and 1.5 s exit,
		// while presses at 0 s and 3 s show the toast twice.
		if(keyCode==KeyEvent.KEYCODE_BACK&& event.getAction()==KeyEvent.ACTION_DOWN){
	        long now=new Date().getTime();
	    	if(now-backTime>2*1000){
	    		backCount=0;
	    	}
	    	backTime=now;
			if(backCount==0){
				backCount=1;
				showToast(getString(R.string.exit_confirm));
				d("提示即将退出");
			}else{
				exit();
			}
		}
		return false;
	}
	
	public void exit(){
		d("退出App");
		m_root.exit();
	}
	public void clear(){
		this.allDeviceView.clear();
		this.panelDeviceNodes.removeAllViews();
	}
	/**
     * 跳转到主页面
     */
    private void jumpToMainPage(){
    	// Releases the receiver and subview and stops scanning before MainActivity starts.
    	onPauseHandler();
		Intent intent=new Intent(this,MainActivity.class);
		startActivity(intent);
	}
    /**
     * 控制器事件
     */
    private void onPauseHandler(){
    	removeEventListener();
    	// A null m_root skips only the unregistering; the view clearing and scan stop still run.
    	if(m_root!=null){
    		m_root.registerCurrentSubview(null);
    	}
    	allDeviceView.clear();
    	panelDeviceNodes.removeAllViews();
    	this.setTips("");
    	this.stopScan();
    }
    private void onResumeHandler(){
    	initEventListener();
    	// Re-reads the controller from the application before registering this screen as the
    	// current subview.
    	m_root=(ERootController)getApplication();
    	m_root.registerCurrentSubview(this);
    	//binding BLE service success will trigger startscan function.
    	this.reScan();
    }
    /**
     * 跳过蓝牙直接预览
     */
    private void skip(){
    	EGlobal.isPreviewMode=true;
    	this.jumpToMainPage();
    }
	/**
	 * 重新搜索
	 */
	private void reScan() {
		// Drops any current connection before clearing the nodes and scanning.
		m_root.disconnectDevice();	
    	allDeviceView.clear();
    	panelDeviceNodes.removeAllViews();
    	this.startScan();
	}
    private void startScan() {
    	// When the controller does not start a scan, nothing on screen changes;
    	// bleServiceBindingSuccess and the enable-Bluetooth result call this again.
    	if(m_root.startScan()){
    		viewProgress.startAnimate();
    		setTips(getString(R.string.scan_title_scanning));
    	}
	}
    private void stopScan() {
    	m_root.stopScan();
    	viewProgress.stopAnimate();
    	setTips("");
	}
    private void readLastConnectDeviceID(){
    	final SharedPreferences p=this.getSharedPreferences();
    	EGlobal.lastConnectedDeviceID=p.getString(key_lastDevice, "");
    }
    private void saveLastConnectedDeviceID(String id){
    	SharedPreferences.Editor e=this.getSharedPreferences().edit();
    	e.putString(key_lastDevice, id);
    	// commit writes synchronously before the page jump that follows in deviceConnectedHandler.
    	e.commit();
    }
    public SharedPreferences getSharedPreferences(){
    	return this.getSharedPreferences("magicaca",Context.MODE_PRIVATE);
    }
    private void setTips(String title){
    	lblTitle.setText(title);
    }
    private void connectDevice(String uuid){
		// Stored once the attempt is accepted, so the connected and failed handlers find the node
		// for this device; a refused attempt leaves the one in progress.
		if(m_root.connectDevice(uuid)){
			connectUUID=uuid;
			d("从Scan页面链接设备");
			m_isConnecting=true;
			EGlobal.isPreviewMode=false;
			setTips(getString(R.string.scan_title_connecting));
			// Marks the device's node as connecting; the handlers call stopConnecting on it once
			// the result arrives.
			allDeviceView.get(uuid).startConneting();
		}
    }
    /*---方法区域 结束---*/
       
	@Override
	public void deviceFindedHandler(EBluetoothDevice d){
		d("搜索到设备: "+d.name);
		// Only a new UUID adds a node and lays out all nodes again; later reports of the same UUID
		// just update its data.
		if(!allDeviceView.containsKey(d.UUID)){	
			ViewScanDeviceNode view=new ViewScanDeviceNode(this);
			panelDeviceNodes.addView(view);
			allDeviceView.put(d.UUID, view);
            view.doLayout();
            layoutNodes();
		}
		ViewScanDeviceNode view=allDeviceView.get(d.UUID);
		view.updateData(d);
		// Checked on every report, case-insensitively, so whether a repeat attempt starts is left
		// to the controller's connectDevice result.
		if(d.UUID.equalsIgnoreCase(EGlobal.lastConnectedDeviceID)){
			connectDevice(d.UUID);
		}
	}
	
	private void layoutNodes(){
		// An empty panel is skipped, since the node height comes from child 0.
		if(panelDeviceNodes.getChildCount()!=0){
			ViewScanDeviceNode firstNode=(ViewScanDeviceNode)panelDeviceNodes.getChildAt(0);
			int h=firstNode.getBgHeight();
			float marginHeight=h*0.8f;
			int count=panelDeviceNodes.getChildCount();			
			int centerX=panelDeviceNodes.getWidth()/2;
			int centerY=panelDeviceNodes.getHeight()/2;
			float maxHeight=0;
			float halfWidth=centerX;
			float leftX=centerX-halfWidth/2;
			float rightX=centerX+halfWidth/2;			
			
			int rowIndex=-1;
			int tempIndex=0;
			
			// In each group of three, the first node sits centred on its own row and the next two
			// sit at a quarter and three quarters of the width on the row below. rowIndex is
			// advanced twice for the first node, once here and once below, which makes that
			// spacing. Example: panel 600×800, h=100 gives (300,400), (150,480), (450,480).
			for(int i=0;i<count;i++){
				if(i%3==0){
					tempIndex=0;
					rowIndex++;
				}
				float xPos=centerX;
				float yPos=centerY+rowIndex*marginHeight;
				if(tempIndex==0){
					xPos=centerX;
					rowIndex++;
				}else if(tempIndex==1){
					xPos=leftX;
				}else if(tempIndex==2){
					xPos=rightX;
				}
				tempIndex++;
				if(yPos>maxHeight){
	            	maxHeight=yPos;
	            }
				ViewScanDeviceNode v=(ViewScanDeviceNode)panelDeviceNodes.getChildAt(i);			
                Point p=new Point();
                p.x=(int) xPos;
                p.y=(int) yPos;
                v.setCenter(p);	
			}
			// Shifts every node up by half of this offset. In the example the offset is
			// (480−400)/2+100 = 140, so all nodes move up 70 px to y 330 and 410.
			float offsetHeight=(maxHeight-centerY)/2+h;
			for(int i=0;i<count;i++){
				ViewScanDeviceNode v=(ViewScanDeviceNode)panelDeviceNodes.getChildAt(i);
				int yPos=(int) (v.getCenter().y-offsetHeight/2);
				v.setCenterY(yPos);
				Log.d("magicaca","x: "+v.getX()+"  y: "+v.getY());
			}
		}
	}
	@Override
	public void deviceConnectedHandler(){
		// The node can be missing if the map was cleared by a rescan or pause meanwhile, hence the
		// null check.
		m_isConnecting=false;
		ViewScanDeviceNode v=allDeviceView.get(connectUUID);
		if(v!=null){
			v.stopConnecting();
		}
		// The saved UUID lets the next launch auto-connect through readLastConnectDeviceID and
		// deviceFindedHandler.
		this.saveLastConnectedDeviceID(connectUUID);
		jumpToMainPage();
	}
	@Override
	public void deviceConnectFailedHandler(){
		// Clearing the flag makes the rescan and skip buttons work again; the screen stays on
		// scan.
		m_isConnecting=false;
		ViewScanDeviceNode v=allDeviceView.get(connectUUID);
		if(v!=null){
			v.stopConnecting();
		}
		setTips(getString(R.string.scan_title_connect_failed));
	}
	@Override
	public void taskCompleteHandler() {
	}
	@Override
	public void shotTimesUpdateHandler() {
		
	}
	@Override
	public void battaryUpdateHandler() {
		
	}

	@Override
	public void bleServiceBindingSuccess() {
		this.startScan();
	}
	@Override
	public void blePowerOffHandler() {
		
		//提示开启
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); 
		// The result comes back through onActivityResult under REQUEST_OPEN_BT.
		this.startActivityForResult(intent, EBle.REQUEST_OPEN_BT);
    }
	@Override
	public void taskLeftTimeUpdateHandler() {
		
	}
	@Override
	public void bleDebugInfoUpdate(String info) {
		String t=this.m_debugInfo.getText().toString();
		// Each update is appended after a CRLF, so the text keeps growing for the whole session.
		m_debugInfo.setText(t+"\r\n"+info);
	}

}
