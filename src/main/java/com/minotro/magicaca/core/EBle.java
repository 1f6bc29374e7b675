/*
 * Runs as a bound Android service that scans for BLE devices with one of two accepted names,
 * connects to one, and copies its characteristic values into static EGlobal fields while
 * announcing changes as broadcast intents. After a connection, service discovery builds the
 * characteristic map. Then a chain of descriptor writes turns on notifications, and a FIFO read
 * queue fetches the initial values. Each chain issues its next request from the GATT callback of
 * the previous one. Writes use a similar queue and also copy the written values into EGlobal.
 * Setting readStatus to the update value makes discovery enable a single notification, and after
 * the queued writes finish the service power-cycles the adapter and reconnects.
 */
package com.minotro.magicaca.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.entry.EBleNotify;
import com.minotro.magicaca.entry.EBluetoothDevice;
import com.minotro.magicaca.tool.ETool;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EBle extends Service
{
	/**
	 * Callers in the same process bind to the service and cast this binder to LocalBinder to reach
	 * the instance directly.
	 */
	public IBinder binder = new LocalBinder();

	/**
	 * getService returns the running EBle instance itself, so callers share its fields and queues
	 * with the GATT callbacks.
	 */
	public class LocalBinder extends Binder
	{
		public EBle getService()
		{
			return EBle.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	public static final int REQUEST_OPEN_BT = 1;

	private BluetoothAdapter adapter = null;
	private BluetoothGatt currentGatt = null;

	/**
	 * Holds one of the state_* values below. startScan only begins a scan from state_free, and
	 * isAvailable reports true only for state_connected.
	 */
	public int currentState = 0;
	public static final int state_free = 0;
	public static final int state_scanning = 1;
	public static final int state_connecting = 2;
	public static final int state_connected = 3;
	public static final int state_power_off = 4;
	public static final int state_unsupport = 5;

	public static final int read_status_init = 0;
	public static final int read_status_resume = 1;
	public static final int read_status_normal = 2;
	public static final int read_status_switch_to_update = 3;

	/**
	 * Selects the discovery and read flow. The update value limits notification setup to one
	 * characteristic and skips the enter-info read. disconnectCurrentDevice resets it to
	 * read_status_init, but reconnects through reboot keep it.
	 */
	public int readStatus = read_status_init;
	public String currentDeviceUUID = "";

	/**
	 * Keyed by UUID.toString(), which gives lowercase text. The lowercase string constants above
	 * therefore match these keys directly in getChar.
	 */
	public Map<String, BluetoothGattService> allService = new HashMap<String, BluetoothGattService>();
	/**
	 * Filled only from the services collected into sortServices during discovery, so
	 * characteristics of other services are not reachable through getChar.
	 */
	public Map<String, BluetoothGattCharacteristic> allChar = new HashMap<String, BluetoothGattCharacteristic>();

	// ========================================================================
	// define ble command
	// =============================================================================
	public static final UUID uuid_service_shutter = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID uuid_service_battary = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID uuid_service_infomartion = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID CC_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");


	public static final String uuid_char_action = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_appmode = "0000fff9-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_mode = "0000fff2-0000-1000-8000-00805f9b34fb";

	public static final String uuid_char_battary = "00002a19-0000-1000-8000-00805f9b34fb";

	public static final String uuid_char_cycletime = "0000fff8-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_delay = "0000fff5-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_duration = "0000fff7-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_times = "0000fff6-0000-1000-8000-00805f9b34fb";

	public static final String uuid_char_finish = "0000fff4-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_focustime = "0000fff3-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_tasklefttime = "0000fffa-0000-1000-8000-00805f9b34fb";

	public static final String uuid_char_customname = "0000fffd-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_led_switch = "0000fffe-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_start_duration = "0000fffb-0000-1000-8000-00805f9b34fb";
	public static final String uuid_char_interval_times = "0000fffc-0000-1000-8000-00805f9b34fb";

	public static final String uuid_char_hardware_version = "00002a26-0000-1000-8000-00805f9b34fb";

	public static final String uuid_char_oad_id = "f000ffc1-0451-4000-b000-000000000000";
	public static final String uuid_char_oad_block = "f000ffc2-0451-4000-b000-000000000000";

	public static final String uuid_enable_notify = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Pending reads, consumed front-first by excuteNextReadAction. connectDevice clears it, so
	 * reads queued for an earlier link are dropped.
	 */
	private List<EActionNode> readList = new ArrayList<EActionNode>();
	private List<EActionNode> writeList = new ArrayList<EActionNode>();
	/**
	 * Characteristics whose notification descriptor still needs writing. Discovery fills it, and
	 * excuteWriteNextDescValue drains it one entry per descriptor-write callback.
	 */
	private List<EActionNode> writeDescList = new ArrayList<EActionNode>();

	private BluetoothGattService m_OadService = null;
	private BluetoothGattService m_ConnControlService = null;
	private BluetoothGattService m_CustomService = null;
	private BluetoothGattService m_CommonService = null;
	private BluetoothGattService m_DeviceService = null;

	/**
	 * Only devices whose name matches one of the two accepted names, ignoring case, are cached and
	 * announced; devices reporting a null name are skipped.
	 */
	private BluetoothAdapter.LeScanCallback scanCallBack = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			String deviceName = device.getName();
			if (deviceName != null)
			{
				Log.d("magicaca", ("搜索到蓝牙设备: " + deviceName));
				boolean findDevice = false;
				boolean isSlider = false;
				if (deviceName.equalsIgnoreCase("iShutter"))
				{
					findDevice = true;
					isSlider = false;
				}
				else if (deviceName.equalsIgnoreCase("iSlider"))
				{
					findDevice = true;
					isSlider = true;
				}
				if (findDevice)
				{
					device.fetchUuidsWithSdp();
					// Skips the first 9 bytes of the scan record and reads the next 20 as the name
					// text with NUL padding removed. A record shorter than 29 bytes makes
					// ByteBuffer.get throw BufferUnderflowException.
					ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
					buffer.get(new byte[9]);
					byte[] bs = new byte[20];
					buffer.get(bs, 0, 20);
					String s = new String(bs);
					s = s.replaceAll("\0", "");
					EBluetoothDevice edevice = new EBluetoothDevice(rssi, device, s);
					edevice.isSlider = isSlider;
					// Keyed by the device address. onConnectionStateChange later looks the
					// connected device up here to set EGlobal.isSlider, so a device must have been
					// seen by this scan callback before it connects.
					m_cacheDevice.put(device.getAddress(), edevice);
					boardcastMsgWithParam("EMSG_DEVICE_FINDED", edevice);
				}
			}
		}
	};

	private Map<String, EBluetoothDevice> m_cacheDevice = new HashMap<String, EBluetoothDevice>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The adapter is fetched once here. Later methods use it without a null check, except
		// isBluetoothOpen, close and reboot.
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		this.adapter = manager.getAdapter();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		d("EBluetooth start service");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		d("蓝牙解除绑定");
		this.disconnectCurrentDevice();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy()
	{
		d("蓝牙销毁");
		super.onDestroy();
		this.disconnectCurrentDevice();
	}

	/**
	 * Every debug line is logged at warning level and also broadcast as "ble_debug_update",
	 * carrying an EBleNotify with an empty UUID and the message bytes.
	 */
	private void d(String msg)
	{
		Log.w("magicaca", msg);
		EBleNotify n = new EBleNotify("", msg.getBytes());
		boardcastMsgWithParam("ble_debug_update", n);
	}

	/**
	 * Prints each byte as a signed decimal followed by a space, so {0x01, 0xE0} becomes "1 -32 ".
	 */
	private String bytesToString(byte[] data)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			buffer.append(data[i] + " ");
		}
		return buffer.toString();
	}

	public BluetoothGattService getOadService()
	{
		return this.m_OadService;
	}

	public BluetoothGattService getCCService()
	{
		return this.m_ConnControlService;
	}

	public BluetoothGatt getGatt()
	{
		return currentGatt;
	}

	public void doUpdate()
	{

	}

	/**
	 * Marks the update flow before queuing the four writes. When the write queue empties,
	 * excuteNextWriteAction sees this status and schedules reboot two seconds later.
	 */
	public void switchToUpdateMode()
	{
		this.d("切换到更新模式");
		if (this.currentGatt == null)
		{
			this.d("切换更新模式失败");
		}
		else
		{
			readStatus = read_status_switch_to_update;
			List<EActionNode> switchActions = new ArrayList<EActionNode>();
			switchActions.add(new EActionNode(uuid_char_focustime, new byte[] { (byte)0xe0 }));
			switchActions.add(new EActionNode(uuid_char_times, new byte[] { (byte)0x8f }));
			switchActions.add(new EActionNode(uuid_char_action, new byte[] { (byte)0x80 }));
			switchActions.add(new EActionNode(uuid_char_mode, new byte[] { (byte)0x76 }));
			this.writeValues(switchActions);
		}
	}

	public void boardcastNormalMsg(String msg)
	{
		Intent intent = new Intent(msg);
		this.sendBroadcast(intent);
	}

	/**
	 * The Serializable param travels as the "data" extra, and the intent action is the message
	 * string itself.
	 */
	public void boardcastMsgWithParam(String msg, Serializable param)
	{
		Intent intent = new Intent(msg);
		intent.putExtra("data", param);
		this.sendBroadcast(intent);
	}

	private void notifyNeedUpdate()
	{
		this.boardcastNormalMsg("EMSG_NEED_SWITCH_TO_UPDATE");
	}

	/**
	 * Returns true only when the adapter is already enabled and the device reports the BLE
	 * feature. When the adapter is off it requests enable and returns false, so the first
	 * startScan on a disabled adapter does not scan.
	 */
	public boolean isSupport()
	{
		boolean supp = false;
		if (!this.adapter.isEnabled())
		{
			this.adapter.enable();
		}
		else if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			supp = true;
		}
		return supp;
	}

	public boolean isBluetoothOpen()
	{
		return this.adapter != null && this.adapter.isEnabled();
	}

	public boolean isAvailable()
	{
		return this.currentState == state_connected;
	}

	/**
	 * stopScan runs first so any earlier scan callback is unregistered. It resets the state to
	 * free before the state moves to scanning.
	 */
	public void startScan()
	{
		if (this.isSupport() && this.currentState == state_free)
		{
			this.stopScan();
			d("开始搜索设备");
			this.currentState = state_scanning;
			this.adapter.startLeScan(this.scanCallBack);
		}
	}

	/**
	 * Always sets state_free, which is why connectDevice sets state_connecting only after calling
	 * it.
	 */
	public void stopScan()
	{
		d("停止搜索设备");
		this.currentState = state_free;
		this.adapter.stopLeScan(this.scanCallBack);
	}

	public boolean isStillConnect()
	{
		return this.currentGatt != null;
	}

	/**
	 * The string is passed to getRemoteDevice as an address. Any previous gatt is disconnected and
	 * closed first so only one connection is held in currentGatt.
	 */
	public void connectDevice(String uuid)
	{
		// Reads left from a link that dropped are not answered; a new connection starts its own.
		this.isReading = false;
		this.readList.clear();
		if (this.currentGatt != null)
		{
			this.currentGatt.disconnect();
			this.currentGatt.close();
			this.currentState = state_free;
			Log.d("magicaca", "断开已有设备的连接状态");
		}
		BluetoothDevice d = this.adapter.getRemoteDevice(uuid);
		if (d == null)
		{
			Log.d("magicaca", "已处于连接/正在连接状态，不在重复连接设备 " + this.currentState);
		}
		else
		{
			// Stored before connecting so reconnectDevice and reboot can reuse it after a failed
			// or dropped link.
			this.currentDeviceUUID = uuid;
			d("开始连接设备,停止扫描");
			this.stopScan();
			this.currentState = state_connecting;
			// autoConnect is false, so a direct connection is attempted. The result arrives in
			// gattCallBack.onConnectionStateChange.
			this.currentGatt = d.connectGatt(this, false, this.gattCallBack);
			d(this.currentGatt.getDevice().getAddress() + " 连接完成");
		}
	}

	public void reconnectDevice()
	{
		d("##开始重连设备");
		this.connectDevice(this.currentDeviceUUID);
	}

	public void setReadStatus(int status)
	{
		this.readStatus = status;
	}

	public void close()
	{
		d("关闭蓝牙");
		this.disconnectCurrentDevice();
		if (this.adapter != null)
		{
			this.adapter.disable();
		}
	}

	private Handler m_rebootHandler = new Handler();
	private boolean m_isWaittingReboot = false;

	/**
	 * The adapter is disabled, then polled every 500 ms. enable is requested once per reboot,
	 * guarded by m_isWaittingReboot, and the device is reconnected once the adapter reports enabled.
	 */
	public void reboot()
	{
		if (this.currentGatt != null)
		{
			d("关闭gatt");
			this.currentGatt.disconnect();
			this.currentGatt.close();
		}
		if (this.adapter != null)
		{
			this.adapter.disable();
			d("禁用adapter");
			this.m_rebootHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The reconnect reuses currentDeviceUUID and leaves readStatus untouched, so
					// during the update flow the next discovery still runs in update mode.
					if (adapter.isEnabled())
					{
						d("Adapter 已启用，开始重连设备");
						m_isWaittingReboot = false;
						reconnectDevice();
					}
					else
					{
						if (!m_isWaittingReboot)
						{
							adapter.enable();
							m_isWaittingReboot = true;
						}
						m_rebootHandler.postDelayed(this, 500);
					}
					d("等待重启....");
				}
			}, 500);
		}
		else
		{
			d("Ble:: adapter为空，无法重启");
		}
	}

	/**
	 * This runs on unbind and on destroy as well as on explicit calls.
	 */
	public void disconnectCurrentDevice()
	{
		this.d("主动断开当前设备连接");
		// Clearing the flag stops the next read-queue drain from broadcasting
		// EMSG_DEVICE_CONNECTED until readEnterInfo sets it again.
		this.isDiscoverAllServices = false;
		this.readStatus = read_status_init;
		this.currentState = state_free;
		if (this.currentGatt != null)
		{
			this.currentGatt.disconnect();
			this.currentGatt.close();
		}
		this.currentGatt = null;
	}

	private BluetoothGattCharacteristic getChar(String gattUUID)
	{
		return this.allChar.get(gattUUID);
	}

	/**
	 * Appends rather than replaces. excuteNextReadAction starts a read only when none is in
	 * flight; otherwise the entries wait for onCharacteristicRead to continue the chain.
	 */
	public void readValues(List<EActionNode> vals)
	{
		this.readList.addAll(vals);
		this.excuteNextReadAction();
	}

	private EActionNode currentReadAction = null;
	private boolean isReading = false;
	private boolean isDiscoverAllServices = false;

	/**
	 * Reads run strictly one at a time through isReading, which onCharacteristicRead clears before
	 * calling back here.
	 */
	public void excuteNextReadAction()
	{
		if (this.isReading)
		{
			d("正在读取其他的特征值，暂时不做处理");
		}
		else
		{
			try
			{
				if (readList.size() > 0)
				{
					currentReadAction = readList.remove(0);
					d("开始读取特征值: " + currentReadAction.UUID);
					this.isReading = true;
					currentGatt.readCharacteristic(getChar(currentReadAction.UUID));
				}
				else
				{
					this.isReading = false;
					this.currentReadAction = null;
					// Only a drain after readEnterInfo announces the connection and switches
					// readStatus to normal. Drains from other read batches end silently.
					if (this.isDiscoverAllServices)
					{
						this.boardcastNormalMsg("EMSG_DEVICE_CONNECTED");
						readStatus = read_status_normal;
					}
				}
			}
			catch (Exception ex)
			{
				d("读取特征值失败，特征值不存在: " + this.currentReadAction.UUID);
				ex.printStackTrace();
				this.isReading = false;
				this.excuteNextReadAction();
			}
		}
	}

	private EActionNode currentWriteDescAction = null;
	private EActionNode currentWriteAction = null;

	public void writeDescValues()
	{
		this.excuteWriteNextDescValue();
	}

	/**
	 * One descriptor write is started per call. onDescriptorWrite calls back here on success, so
	 * the next write waits for the previous one to finish.
	 */
	private void excuteWriteNextDescValue()
	{
		if (this.writeDescList.size() > 0)
		{
			this.currentWriteDescAction = this.writeDescList.remove(0);
			BluetoothGattCharacteristic c = this.getChar(this.currentWriteDescAction.UUID);
			// A characteristic missing from allChar is skipped by recursing straight to the next
			// entry.
			if (c == null)
			{
				this.d("写入Descvalue 特征值为null: " + this.currentWriteDescAction.UUID);
				this.excuteWriteNextDescValue();
				return;
			}
			try
			{
				if (currentGatt.setCharacteristicNotification(c, true))
				{
					// The descriptor looked up is the notification-configuration one; writing
					// ENABLE_NOTIFICATION_VALUE there makes the device push changes to
					// onCharacteristicChanged.
					BluetoothGattDescriptor desc = c.getDescriptor(UUID.fromString(uuid_enable_notify));
					desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					currentGatt.writeDescriptor(desc);
					this.d("开启Notify: " + c.getUuid());
				}
				// Blocks the calling thread for one second after each descriptor request.
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			catch (Exception ex)
			{
				Log.e("magicaca", "写入Desc出错: " + c.getUuid().toString());
				ex.printStackTrace();
				this.excuteWriteNextDescValue();
			}
		}
		else
		{
			// An empty list means notification setup is done, so the initial reads start only
			// after all descriptors have been written.
			this.currentWriteDescAction = null;
			this.readInitActions();
		}
	}

	public void writeValues(List<EActionNode> vals)
	{
		this.writeList.addAll(vals);
		this.excuteNextWriteAction();
	}

	/**
	 * Each call writes the front entry. onCharacteristicWrite calls back here, so queued writes go
	 * out in list order.
	 */
	public void excuteNextWriteAction()
	{
		if (writeList.size() > 0)
		{
			currentWriteAction = writeList.remove(0);
			BluetoothGattCharacteristic c = this.getChar(this.currentWriteAction.UUID);
			if (c == null)
			{
				this.d("写入失败，特征值为null, 继续写入下一个 " + this.currentWriteAction.UUID);
				this.excuteNextWriteAction();
			}
			else
			{
				String uuid = c.getUuid().toString();
				c.setValue(this.currentWriteAction.values);
				d("开始写入特征值: " + uuid + "  value: " + bytesToString(c.getValue()));
				byte[] data = this.currentWriteAction.values;
				// The written value is copied into EGlobal at once, before the device confirms it.
				// For example, writing 0x01 to the action characteristic sets isRunning and
				// broadcasts EMSG_TASK_BEGIN.
				if (uuid.equalsIgnoreCase(uuid_char_action))
				{
					// 01 - 运行 04 - 滑轨 08 - 方向
					this.analysisRunningState(data[0]);
					if (EGlobal.isRunning) this.boardcastNormalMsg("EMSG_TASK_BEGIN");
				}
				else if (uuid.equalsIgnoreCase(uuid_char_delay))
				{
					EGlobal.currentDelay = ETool.formatTime(data);
				}
				else if (uuid.equalsIgnoreCase(uuid_char_cycletime))
				{
					EGlobal.currentCircleTime =  ETool.formatTime(data);
				}
				else if (uuid.equalsIgnoreCase(uuid_char_duration))
				{
					EGlobal.currentDuration = ETool.formatDuration(data);
				}
				else if (uuid.equalsIgnoreCase(uuid_char_times))
				{
					EGlobal.currentMaxShotTimes = ETool.getInt16LSB(data);
				}
				else if (uuid.equalsIgnoreCase(uuid_char_appmode))
				{
					this.analysisAppMode(data);
				}
				else if (uuid.equalsIgnoreCase(uuid_char_start_duration))
				{
					this.analysisCurveStartDuration(data);
				}
				else if (uuid.equalsIgnoreCase(uuid_char_interval_times))
				{
					this.analysisCurveInterval(data);
				}
				this.currentGatt.writeCharacteristic(c);
			}
		}
		else
		{
			this.currentWriteAction = null;
			// The update flow reboots only after the last queued write has been handed to the
			// stack; the two-second delay runs on m_switchHandler.
			if (this.readStatus == read_status_switch_to_update)
			{
				d("写入特征值完成，准备重连设备");
				this.m_switchHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						reboot();
					}
				}, 2000);
			}
		}
	}

	public void readDeviceInfo()
	{
		d("开始读取硬件版本信息");
		List<EActionNode> actions = new ArrayList<EActionNode>();
		actions.add(new EActionNode(uuid_char_hardware_version));
		this.readValues(actions);
	}

	public void readCommonInfo()
	{
		d("开始读取电池版本信息");
		List<EActionNode> actions = new ArrayList<EActionNode>();
		actions.add(new EActionNode(uuid_char_battary));
		this.readValues(actions);
	}

	public void readCustomInfo()
	{
		d("开始读取私有协议信息");
		List<EActionNode> actions = new ArrayList<EActionNode>();
		actions.add(new EActionNode(uuid_char_action));
		actions.add(new EActionNode(uuid_char_mode));
		actions.add(new EActionNode(uuid_char_appmode));
		actions.add(new EActionNode(uuid_char_cycletime));
		actions.add(new EActionNode(uuid_char_delay));
		actions.add(new EActionNode(uuid_char_duration));
		actions.add(new EActionNode(uuid_char_focustime));
		actions.add(new EActionNode(uuid_char_times));
		actions.add(new EActionNode(uuid_char_finish));
		actions.add(new EActionNode(uuid_char_tasklefttime));
		actions.add(new EActionNode(uuid_char_led_switch));
		actions.add(new EActionNode(uuid_char_customname));
		actions.add(new EActionNode(uuid_char_start_duration));
		actions.add(new EActionNode(uuid_char_interval_times));
		this.readValues(actions);
	}

	/**
	 * The flag is set before queuing, so this action char, read last after every earlier batch,
	 * triggers the connected broadcast when the queue empties.
	 */
	public void readEnterInfo()
	{
		this.d("开始读取标记信息");
		this.isDiscoverAllServices = true;
		List<EActionNode> actions = new ArrayList<EActionNode>();
		actions.add(new EActionNode(uuid_char_action));
		this.readValues(actions);
	}

	/**
	 * sortServices is ordered device information, OAD, battery, then custom. Reads are therefore
	 * queued in that order, with the version read first so handleReadData can stop the chain
	 * before the other reads.
	 */
	public void readInitActions()
	{
		d("开始read init actions, service count: " + sortServices.size());
		for (int i = 0; i < sortServices.size(); i++)
		{
			BluetoothGattService s = sortServices.get(i);
			if (s.getUuid().equals(uuid_service_battary))
			{
				this.readCommonInfo();
			}
			else if (s.getUuid().equals(uuid_service_shutter))
			{
				this.readCustomInfo();
			}
			else if (s.getUuid().equals(uuid_service_infomartion))
			{
				this.readDeviceInfo();
			}
		}
		// Four entries means all four known services were found. In update mode sortServices holds
		// only the device service, so this read is skipped there too.
		if (sortServices.size() == 4 && this.readStatus != read_status_switch_to_update)
		{
			d("读取进入app信息");
			this.readEnterInfo();
		}
	}

	/**
	 * Byte 0 is always stored. Only when it equals 0x0f and at least 11 bytes are present are
	 * bytes 1-3, 4-6 and 7-9 parsed as three times and byte 10 taken as the point count.
	 */
	private void analysisAppMode(byte[] values)
	{
		if (values == null || values.length < 1)
		{
			return;
		}
		EGlobal.currentAppMode = values[0];
		if (EGlobal.currentAppMode == 0x0f && values.length >= 11)
		{
			byte[] startTimes = {values[1], values[2], values[3]};
			byte[] endTimes = {values[4], values[5], values[6]};
			byte[] firstTimes = {values[7], values[8], values[9]};
			int pointCount = values[10];
			int startTime = ETool.formatTime(startTimes);
			int endTime  = ETool.formatTime(endTimes);
			int firstTime = ETool.formatTime(firstTimes);
			EGlobal.currentCurveStartTime = startTime;
			EGlobal.currentCurveEndTime = endTime;
			EGlobal.currentCurveFirstPointTime = firstTime;
			EGlobal.currentCurvePointCount = pointCount;
		}
	}

	/**
	 * Each 3-byte group is decoded as a time in ms. For example, [5, 2, 1] gives 5*10 + 2*1000 +
	 * 1*60000 = 62050. Trailing bytes that do not fill a group are ignored, so 7 bytes give two
	 * entries.
	 */
	private void analysisCurveStartDuration(byte[] values)
	{
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i + 2 < values.length; i += 3)
		{
			int mmsec = values[i] * 10;
			int sec = values[i + 1] * 1000;
			int min = values[i + 2] * 60 * 1000;
			int n = mmsec + sec + min;
			result.add(n);
		}
		EGlobal.currentCurvePoints = result;
	}

	/**
	 * Pairs of bytes become one value each through getInt16LSB. An odd final byte is ignored, so 5
	 * bytes give two entries.
	 */
	private void analysisCurveInterval(byte[] values)
	{
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i + 1 < values.length; i += 2)
		{
			result.add(ETool.getInt16LSB(new byte[]{values[i],values[i + 1]}));
		}
		EGlobal.currentCurveInterval = result;
	}

	/**
	 * The boolean result tells onCharacteristicRead whether to continue the read queue. Only the
	 * hardware-version branch can return false, and then the remaining queued reads stay queued.
	 */
	private boolean handleReadData(String uuid, byte[] data)
	{
		boolean isContinue = true;
		if (uuid.equalsIgnoreCase(uuid_char_action))
		{
			if (data.length > 0)
			{
				this.analysisRunningState(data[0]);
				this.boardcastNormalMsg("EMSG_ACTION_CHANGED");
			}
		}
		else if (uuid.equalsIgnoreCase(uuid_char_appmode))
		{
			this.analysisAppMode(data);
		}
		else if (uuid.equalsIgnoreCase(uuid_char_mode))
		{
			if (data.length > 0)
			{
				EGlobal.currentDeviceMode = data[0];
			}
		}
		else if (uuid.equalsIgnoreCase(uuid_char_battary))
		{
			if (data.length > 0)
			{
				EGlobal.currentBattery = data[0];
			}
		}
		else if (uuid.equalsIgnoreCase(uuid_char_cycletime))
		{
			EGlobal.currentCircleTime = ETool.formatTime(data);
		}
		else if (uuid.equalsIgnoreCase(uuid_char_delay))
		{
			EGlobal.currentDelay = ETool.formatTime(data);
		}
		else if (uuid.equalsIgnoreCase(uuid_char_duration))
		{
			EGlobal.currentDuration = ETool.formatDuration(data);
		}
		else if (uuid.equalsIgnoreCase(uuid_char_finish))
		{
			EGlobal.currentShotTimes = ETool.getInt16LSB(data);
		}
		else if (uuid.equalsIgnoreCase(uuid_char_focustime))
		{
			if (data.length > 0)
			{
				EGlobal.currentFocusTime = data[0];
				// Auto focus is on only when the focus byte is exactly 2.
				EGlobal.useAutoFocus = EGlobal.currentFocusTime == 2;
			}
		}
		else if (uuid.equalsIgnoreCase(uuid_char_tasklefttime))
		{
			EGlobal.currentTaskLeftTime = ETool.getInt32LSB(data);
		}
		else if (uuid.equalsIgnoreCase(uuid_char_times))
		{
			EGlobal.currentMaxShotTimes = ETool.getInt16LSB(data);
		}
		else if (uuid.equalsIgnoreCase(uuid_char_customname))
		{
			String name = new String(data);
			name = name.replaceAll("\0", "");
			EGlobal.customDeviceName = name;
		}
		else if (uuid.equalsIgnoreCase(uuid_char_led_switch))
		{
			if (data.length > 0)
			{
				EGlobal.currentLed = data[0];
			}
		}
		else if (uuid.equalsIgnoreCase(uuid_char_start_duration))
		{
			this.analysisCurveStartDuration(data);
		}
		else if (uuid.equalsIgnoreCase(uuid_char_interval_times))
		{
			this.analysisCurveInterval(data);
		}
		else if (uuid.equalsIgnoreCase(uuid_char_hardware_version))
		{
			// The version must contain only digits and dots. Any other character is treated as
			// garbled text and requests an adapter reboot instead of storing the version.
			try
			{
				String version = new String(data).replaceAll("\0", "");
				for (int i = 0; i < version.length(); i++)
				{
					char c = version.charAt(i);
					if ((c != '.') && (!Character.isDigit(c)))
					{
						isContinue = false;
						break;
					}
				}
				if (isContinue)
				{
					EGlobal.versionHardware = version;
					d("当前固件版本: " + EGlobal.versionHardware);
					if (EGlobal.isSlider)
					{
						// The threshold depends on the device type: iSlider uses 2.4.25 and
						// iShutter uses 1.3.4, compared part by part as numbers.
						if ((EGlobal.versionHardware.indexOf("0.0.2") >= 0) || (ETool.compareVersion(EGlobal.versionHardware, "2.4.25") < 0))
						{
							EGlobal.hardwareMode = 1;
							isContinue = false;
							this.notifyNeedUpdate();
						}
					}
					else
					{
						if ((EGlobal.versionHardware.indexOf("0.0.1") >= 0) || (ETool.compareVersion(EGlobal.versionHardware, "1.3.4") < 0))
						{
							EGlobal.hardwareMode = 1;
							isContinue = false;
							this.notifyNeedUpdate();
						}
					}
				}
				else
				{
					d("版本出现乱码，需要重启蓝牙: " + version);
					this.boardcastNormalMsg("EMSG_NEED_REBOOT_BLE");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return isContinue;
	}

	/**
	 * Bit 0 sets isRunning and bit 2 marks slider motion. Bit 3 then picks direction 3 or 5, and
	 * with bit 2 clear the direction is 4. For example, 0x0D gives running with direction 5, and
	 * 0x00 gives stopped with direction 4 plus EMSG_TASK_COMPLETE.
	 */
	protected void analysisRunningState(byte data)
	{
		EGlobal.isRunning = ((data & 0x01) == 0x01);
		boolean sliderRunning = false;
		if ((data & 0x04) == 0x04)
		{
			sliderRunning = true;
		}
		if (!sliderRunning)
		{
			EGlobal.sliderDirection = 4;
		}
		else
		{
			byte bit3 = (byte) ((data >> 0x03) & 0x01);
			if (bit3 == 0)
			{
				EGlobal.sliderDirection = 3;
			}
			else
			{
				EGlobal.sliderDirection = 5;
			}
		}
		if (!EGlobal.isRunning)
		{
			this.boardcastNormalMsg("EMSG_TASK_COMPLETE");
		}
	}

	private Handler m_switchHandler = new Handler();

	/**
	 * Holds the recognised services in a fixed order. It is rebuilt on each successful discovery
	 * and reduced to the device service in update mode, and readInitActions walks it.
	 */
	List<BluetoothGattService> sortServices = new ArrayList<BluetoothGattService>();

	private BluetoothGattCallback gattCallBack = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			d(gatt.getDevice().getAddress() + " 连接状态变更, status :  " + status);
			// Any non-success status closes this gatt and reconnects at once with
			// currentDeviceUUID, whatever newState reports.
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				gatt.close();
				d("连接失败啊啊啊啊啊: " + status);
				currentState = state_free;
				gatt.close();
				reconnectDevice();
			}
			else
			{
				switch (newState)
				{
				case BluetoothProfile.STATE_CONNECTED:
					EBluetoothDevice device = m_cacheDevice.get(gatt.getDevice().getAddress());
					EGlobal.isSlider = device.isSlider;
					d("连接成功,准备开始读取服务特征值");
					currentState = state_connected;
					try
					{
						// The callback thread waits two seconds before discovery starts;
						// onServicesDiscovered continues the setup.
						Thread.sleep(2000);
						d("开始读取服务特征值");
						gatt.discoverServices();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					d("设备断开连接");
					currentState = state_free;
					gatt.close();
					currentGatt = null;
					boardcastNormalMsg("EMSG_DEVICE_CONNECT_FAILED");
					break;
				default:
					d("蓝牙状态变更: " + newState);
					break;
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			d("发现服务状态变更, status : " + status);
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				d("发现服务状态不正确");
				boardcastNormalMsg("EMSG_DEVICE_CONNECT_FAILED");
			}
			else
			{
				d("发现服务成功");
				// The maps and cached service references are reset before they are refilled, so
				// nothing from a previous discovery survives.
				sortServices.clear();
				allService.clear();
				allChar.clear();
				m_OadService = m_CommonService = m_DeviceService = m_CustomService = null;
				List<BluetoothGattService> services = gatt.getServices();
				for (int i = 0; i < services.size(); i++)
				{
					BluetoothGattService s = services.get(i);
					if (s.getUuid().equals(OAD_SERVICE_UUID))
					{
						m_OadService = s;
					}
					else if (s.getUuid().equals(uuid_service_battary))
					{
						m_CommonService = s;
					}
					else if (s.getUuid().equals(uuid_service_infomartion))
					{
						m_DeviceService = s;
					}
					else if (s.getUuid().equals(uuid_service_shutter))
					{
						m_CustomService = s;
					}
					allService.put(s.getUuid().toString(), s);
				}
				if (m_DeviceService != null)
				{
					sortServices.add(m_DeviceService);
				}
				if (m_OadService != null)
				{
					sortServices.add(m_OadService);
				}
				if (m_CommonService != null)
				{
					sortServices.add(m_CommonService);
				}
				if (m_CustomService != null)
				{
					sortServices.add(m_CustomService);
				}
				for (int i = 0; i < sortServices.size(); i++)
				{
					BluetoothGattService s = sortServices.get(i);
					List<BluetoothGattCharacteristic> charList = s.getCharacteristics();
					d("发现服务: " + s.getUuid().toString());
					for (int j = 0; j < charList.size(); j++)
					{
						BluetoothGattCharacteristic c = charList.get(j);
						String cUUID = c.getUuid().toString();
						d("发现特征值: " + cUUID);
						allChar.put(cUUID, c);
						// In update mode only the OAD block characteristic gets a notification
						// descriptor write; in normal mode five characteristics do.
						if (readStatus == read_status_switch_to_update)
						{
							d("目前处于升级流程，只需要写入一个特征值");
							if (cUUID.equalsIgnoreCase(uuid_char_oad_block))
							{
								c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
								writeDescList.add(new EActionNode(cUUID));
							}
						}
						else
						{
							d("目前处于正常流程，需要写入所有特征值的notify");
							if (cUUID.equalsIgnoreCase(uuid_char_action) || cUUID.equalsIgnoreCase(uuid_char_tasklefttime) || cUUID.equalsIgnoreCase(uuid_char_finish) || cUUID.equalsIgnoreCase(uuid_char_battary) || cUUID.equalsIgnoreCase(uuid_char_oad_block))
							{
								c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
								writeDescList.add(new EActionNode(cUUID));
							}
						}
					}
				}
				if (readStatus == read_status_switch_to_update)
				{
					d("当前是升级模式，只需要设备的的services");
					sortServices.clear();
					sortServices.add(m_DeviceService);
				}
				// With nothing to enable, the initial reads start directly; otherwise they start
				// when the descriptor chain empties.
				if (writeDescList.size() > 0)
				{
					d("写入desc list " + writeDescList.size() + " sortservices count: " + sortServices.size());
					writeDescValues();
				}
				else
				{
					d("没有需要写入的desc list, 直接开始读取init action");
					readInitActions();
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c)
		{
			String uuid = c.getUuid().toString();
			byte[] data = c.getValue();
			d("特征值变更: " + uuid + "  value: " + bytesToString(data));
			// Notifications update EGlobal and mostly broadcast a specific message; duration
			// changes are stored without a broadcast.
			if (uuid.equalsIgnoreCase(uuid_char_action))
			{
				// 01 - 运行 04 - 滑轨 08 - 方向
				if (data.length > 0)
				{
					analysisRunningState(data[0]);
					boardcastNormalMsg("EMSG_ACTION_CHANGED");
				}
			}
			else if (uuid.equalsIgnoreCase(uuid_char_battary))
			{
				// A battery change is announced with EMSG_TASK_LEFT_TIME_UPDATE, the same message
				// used for task-left-time changes.
				if (data.length > 0)
				{
					EGlobal.currentBattery = data[0];
					boardcastNormalMsg("EMSG_TASK_LEFT_TIME_UPDATE");
				}
			}
			else if (uuid.equalsIgnoreCase(uuid_char_finish))
			{
				EGlobal.currentShotTimes = ETool.getInt16LSB(data);
				boardcastNormalMsg("EMSG_SHOT_TIMES_UPDATE");
			}
			else if (uuid.equalsIgnoreCase(uuid_char_tasklefttime))
			{
				EGlobal.currentTaskLeftTime = ETool.getInt32LSB(data);
				boardcastNormalMsg("EMSG_TASK_LEFT_TIME_UPDATE");
			}
			else if (uuid.equalsIgnoreCase(uuid_char_duration))
			{
				EGlobal.currentDuration = ETool.formatDuration(data);
			}
			else if (uuid.equalsIgnoreCase(uuid_char_oad_id))
			{
				// OAD notifications are forwarded raw, with the characteristic UUID string itself
				// as the intent action.
				EBleNotify n = new EBleNotify(uuid, data);
				boardcastMsgWithParam(uuid, n);
			}
			else if (uuid.equalsIgnoreCase(uuid_char_oad_block))
			{
				EBleNotify n = new EBleNotify(uuid, data);
				boardcastMsgWithParam(uuid, n);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
		{
			// Cleared before the status check, but a failed read does not call
			// excuteNextReadAction, so the chain continues only on the next readValues call.
			isReading = false;
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				d("读取特征值失败: " + c.getUuid().toString() + "  " + bytesToString(c.getValue()));
			}
			else
			{
				String uuid = c.getUuid().toString();
				d("读取特征值完毕: " + uuid + " value: " + bytesToString(c.getValue()));
				boolean isNeedContinue = handleReadData(uuid, c.getValue());
				if (isNeedContinue)
				{
					excuteNextReadAction();
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
		{
			String uuid = c.getUuid().toString();
			d("写入特征值完毕, 状态: " + uuid + " status :" + status);
			// The write queue advances whatever the status, so a failed write does not stop the
			// entries after it.
			excuteNextWriteAction();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			d("onDescriptorWrite, 状态:" + status + " 特征值: " + descriptor.getUuid().toString());
			// The descriptor chain advances only on success; a failed write leaves the remaining
			// entries in writeDescList.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				excuteWriteNextDescValue();
			}

		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			d("onDescriptorRead");
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
		{
			d("onReliableWriteCompleted");
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			d("onReadRemoteRssi");
		}

	};
}
