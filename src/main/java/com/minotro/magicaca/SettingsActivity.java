/*
 * Runs the settings screen. It shows the signed-in user, the shutter name, autofocus and LED
 * switches and version labels, and sends changed settings to the device as one-node lists through
 * m_root.writeCharValues. m_settingMenu holds menu items under fixed keys filled in initChildren
 * (0 user, 1 shutter name, 3 autofocus, 4 LED, 7 hardware, 8 software); the other methods look
 * items up by these keys. Switch changes come in through onMenuItemSwitchChanged and name edits
 * through onShutterNameChanged from ViewShutterModify. In preview mode a write is refused with a
 * popup.
 */
package com.minotro.magicaca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewPopupWindow;
import com.minotro.magicaca.component.main.ViewShutterModify;
import com.minotro.magicaca.component.menu.ViewMenuItem;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.protocol.EMenuItemDelegate;
import com.minotro.magicaca.protocol.EPopupwindowDelegate;
import com.minotro.magicaca.protocol.EShutterModifyDelegate;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends BaseActivity implements EMenuItemDelegate, EPopupwindowDelegate,EShutterModifyDelegate{
	//界面控件
	/* 按钮 */
    private Button m_btnLogin=null;
    private Button m_btnLogout=null;
    private Button m_btnSettingBack=null;
    /* 弹出视图 */
    private ViewPopupWindow m_popup=null;
    /* 自定义名称 */
    private ViewShutterModify m_modifyPanel=null;
    /* 菜单列表 */
	private Map<Integer,ViewMenuItem> m_settingMenu=new HashMap<Integer,ViewMenuItem>();
	
	@Override
    protected void setLayout(){
		super.setLayout();
        setContentView(R.layout.activity_settings);
	}
    @Override
    protected void initProperties() {
        super.initProperties();
    }
	@Override
	protected void onResume() {
		super.onResume();
		this.resetUserInfo();
		m_settingMenu.get(3).setSwitchWithoutEvent(EGlobal.useAutoFocus);
		// LED state is bit 0 of EGlobal.currentLed, the bit switchLED changes. Example: 0x03 shows
		// on and 0x02 shows off.
		m_settingMenu.get(4).setSwitchWithoutEvent((EGlobal.currentLed & 0x01)==1);
		m_settingMenu.get(1).setValue(EGlobal.customDeviceName);
	}
	private void resetUserInfo() {
		// A signed-in user shows the logout button and the user's name; otherwise login shows and
		// the name is empty.
		if(EGlobal.currentUser!=null){
			m_btnLogin.setVisibility(View.GONE);
			m_btnLogout.setVisibility(View.VISIBLE);
			m_settingMenu.get(0).setValue(EGlobal.currentUser.name);
		}else{
			m_btnLogin.setVisibility(View.VISIBLE);
			m_btnLogout.setVisibility(View.GONE);
			m_settingMenu.get(0).setValue("");
		}
		
	}
	@Override
    protected void initChildren() {
		super.initChildren();
		
		m_btnLogin=(Button)findViewById(R.id.menu_setting_login);
		m_btnLogout=(Button)findViewById(R.id.menu_setting_logout);
		m_btnSettingBack = (Button) findViewById(R.id.menu_setting_btn_back);
		m_popup=(ViewPopupWindow)findViewById(R.id.setting_pop_panel);
		m_popup.delegate=this;
		m_modifyPanel=(ViewShutterModify)findViewById(R.id.setting_shutter_modify);
		m_modifyPanel.delegate=this;
		
		m_settingMenu.put(0, (ViewMenuItem) findViewById(R.id.menu_setting_user));
		m_settingMenu.put(1, (ViewMenuItem) findViewById(R.id.menu_setting_shutter));
		m_settingMenu.put(3, (ViewMenuItem) findViewById(R.id.menu_setting_autofocus));
		m_settingMenu.put(4, (ViewMenuItem) findViewById(R.id.menu_setting_shutter_light));
		m_settingMenu.put(7, (ViewMenuItem) findViewById(R.id.menu_setting_version_hardware));
		m_settingMenu.put(8, (ViewMenuItem) findViewById(R.id.menu_setting_version_software));
		
		//硬件版本
		String s=EGlobal.versionHardware=="NA"?"NA":"v"+EGlobal.versionHardware;
		m_settingMenu.get(7).setValue(s);
		m_settingMenu.get(8).setValue("v"+this.getVersion());
		
		// Only the autofocus and LED items report switch changes back to this activity.
		m_settingMenu.get(3).delegate=this;
		m_settingMenu.get(4).delegate=this;
    }
	@Override 
	protected void initEventListener(){
		super.initEventListener();
		m_btnSettingBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToMainPage();
			}
		});
		m_btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToLoginPage();
			}
		});
		m_btnLogout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				showLogoutAlert();
			}			
		});
		//自定义拍摄器名称
		m_settingMenu.get(1).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Renaming needs a real device and a signed-in user; otherwise a popup explains
				// why, with response id −1.
				if(EGlobal.isPreviewMode){
					showPopMessage(getString(R.string.pop_msg_preview),getString(R.string.pop_msg_ok),-1);
				}else if (EGlobal.currentUser==null){
					showPopMessage(getString(R.string.pop_msg_need_login),getString(R.string.pop_msg_ok),-1);
				}else{
					m_modifyPanel.show();
				}
				
			}
			
		});
	}
	public void showPopMessage(String msg,String buttonName,int responseId){
		m_popup.showPopup(msg, buttonName, responseId);
	}
	@Override
	public void popupClickHandler(int id){
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touches that reach the activity close an open popup before normal handling.
		if(m_popup.isPop()){
			m_popup.closePopup();
		}
		return super.onTouchEvent(event);
	}
	/**
	 * 跳转至升级页面
	 */
	private void jumpToUpdatePage(){
		Intent i = new Intent(SettingsActivity.this, UpdateHardwareActivity.class);
		this.startActivity(i);
	}
	private void jumpToMainPage(){
		// Finishes this activity instead of starting a new one.
		this.finish();
	}
	/**
     * 跳转到登录页面
     */
    private void jumpToLoginPage(){
		Intent intent=new Intent(this,LoginActivity.class);
		startActivity(intent);
	}
    private void showLogoutAlert(){
    	new AlertDialog.Builder(this)  
	        .setTitle(R.string.logout_title)  
	        .setMessage(R.string.logout_message)  
	        .setPositiveButton(R.string.logout_confirm, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Logging out clears the user and the stored name and password, then swaps the
					// buttons back.
					EGlobal.currentUser=null;
					saveProperties("prop_user_name", "");
					saveProperties("prop_user_pwd", "");
					resetUserInfo();
				} 
		    })
	        .setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
		    })
	        .show();
    }

	@Override
	public void onMenuItemSwitchChanged(ViewMenuItem item,boolean on) {
		// Items are matched by identity against the map entries.
		if(item==m_settingMenu.get(4)){
			//打开或隐藏LED
			switchLED(on);
		}else if(item==m_settingMenu.get(3)){
			//打开或隐藏自动对焦
			switchAutoFocus(on);
		}
	}
	/**
	 * 要求闭环
	 * @param on
	 */
	private void switchLED(boolean on){
		// The new value comes from currentLed through ETool at position 0, the bit onResume reads.
		byte led=(byte)EGlobal.currentLed;
		if(on){
			led=ETool.bitTo1(led, (byte)0);
		}else{
			led=ETool.bitTo0(led, (byte)0);
		}
		//写入操作节点
		byte[] val={led};		
		// Characteristic UUIDs use the standard Bluetooth base form, with the short id in the
		// first group.
		EActionNode node=new EActionNode("0000fffe-0000-1000-8000-00805f9b34fb",val);
		// If the write is refused, the switch goes back without an event and EGlobal keeps its
		// value; otherwise the local value changes once the write is handed to the controller.
		if(!writeValues(node)){
			m_settingMenu.get(4).setSwitchWithoutEvent(!on);
		}else{
			//本地属性修改
			EGlobal.currentLed=led;
		}
	}
	/**
	 * 要求闭环
	 * @param on
	 */
	private void switchAutoFocus(boolean on){
		//蓝牙属性修改
		byte val=(byte) (on?0x02:0x00);
		// Autofocus is sent as one byte, 0x02 for on and 0x00 for off.
		EActionNode node=new EActionNode("0000fff3-0000-1000-8000-00805f9b34fb",new byte[]{val});
		if(!writeValues(node)){
			m_settingMenu.get(3).setSwitchWithoutEvent(!on);
		}else{
			//本地属性修改
			EGlobal.useAutoFocus=on;
		}
	}
	private boolean writeValues(EActionNode node){
		// Returns true once the node is handed to the controller, not when the device confirms it.
		if(EGlobal.isPreviewMode){
			showPopMessage(getString(R.string.pop_msg_preview),getString(R.string.pop_msg_ok),-1);
			return false;
		}
		List<EActionNode> list=new ArrayList<EActionNode>();
		list.add(node);
		m_root.writeCharValues(list);
		return true;
	}
	@Override
	public void onShutterNameChanged(String newName) {
		// The global name and the label are updated whatever writeValues returns.
		EGlobal.customDeviceName=newName;
		// The name is sent as exactly 20 bytes in the default charset (UTF-8 on Android). Example:
		// "Cam1" gives 4 bytes then 16 zeros; a longer name is cut at byte 20.
		byte[] val=new byte[20];
		byte[] strBytes=newName.getBytes();
		for(int i=0;i<val.length;i++){
			if(i<strBytes.length){
				val[i]=strBytes[i];
			}else{
				val[i]=0;
			}
		}	
		EActionNode node=new EActionNode("0000fffd-0000-1000-8000-00805f9b34fb",val);
		writeValues(node);
		m_settingMenu.get(1).setValue(newName);
		m_modifyPanel.hide();
	}
}
