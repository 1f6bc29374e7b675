/*
 * Application-wide controller that owns the Bluetooth LE service binding, the list of open screens
 * and the one registered subview, and serves as the ERootController every BaseActivity talks to.
 * On startup it binds the EBle service, listens for device and task broadcasts and computes a
 * global layout scale. Broadcasts and bind results are forwarded to the current subview only when
 * one is registered. Scan, connect and read/write calls are passed to the EBle service once it is
 * bound and Bluetooth is on. When a task begins, it can schedule an alarm that posts a "task
 * finished" notification.
 */
package com.minotro.magicaca;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.core.EBle;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.entry.EBleNotify;
import com.minotro.magicaca.entry.EBluetoothDevice;
import com.minotro.magicaca.protocol.ERootController;
import com.minotro.magicaca.protocol.ESubViewController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ApplicationDelegate extends Application implements ERootController {

    /**
     * Stays null until onServiceConnected runs, because bindService is asynchronous, so most
     * methods below check it before use.
     */
    private EBle m_ble = null;
    /**
     * Only one subview receives events at a time; registerCurrentSubview replaces it, and events
     * arriving while it is null are dropped.
     */
    private ESubViewController m_subview = null;
    /**
     * Each activity is added once; entries stay until exit finishes them all and clears the list.
     */
    private List<BaseActivity> m_activitys = new ArrayList<BaseActivity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding is started first so the service has the most time to connect before any screen
        // asks for it.
        bindingBluetoothService();
        registerIntentListener();
        initProperties();
    }

    @Override
    public void onTerminate() {
        Log.d("magicaca", "App被结束");
        if (null != m_ble) {
            m_ble.disconnectCurrentDevice();
        }
        super.onTerminate();
    }

    @Override
    public void addActivity(BaseActivity node) {
        if (!m_activitys.contains(node)) {
            m_activitys.add(node);
        }
    }

    @Override
    public void exit() {
        d("调用Application exit");
        // Finishes every tracked screen before closing Bluetooth, and System.exit then ends the
        // whole process.
        for (BaseActivity node : this.m_activitys) {
            node.finish();
        }
        if (null != this.m_ble) {
            d("整个Application退出");
            m_ble.close();
        }
        m_activitys.clear();
        System.exit(0);
    }

    /**
     * Converts pixels to dp, rounded to nearest: 1081 px at density 3.0 gives 360.33 + 0.5,
     * truncated to 360.
     */
    public int pxToDip(int px) {
        float scale = this.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    public void initProperties() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize includes system bars, so the scale is based on the full physical display.
        wm.getDefaultDisplay().getRealSize(size);
        float w = pxToDip(size.x);
        float h = pxToDip(size.y);

        // scale against a 320x655 dp design size, using the smaller axis
        float w1 = w / 320;
        float h1 = h / 655;
        // For a 360x780 dp screen, w1 = 1.125 and h1 ≈ 1.19, so the scale is 1.125 and the layout
        // fits the narrower axis.
        float scale = (w1 < h1 ? w1 : h1);
        EGlobal.scale = scale;
        d("real size : " + size.x + "  " + size.y + "  " + scale);
    }

    public void bindingBluetoothService() {
        Intent intent = new Intent(this, EBle.class);
        // BIND_AUTO_CREATE starts the service if it is not running, and the connection callbacks
        // set or clear m_ble.
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                EBle.LocalBinder binder = (EBle.LocalBinder) iBinder;
                m_ble = binder.getService();
                // Tells an already-registered subview that BLE calls can now succeed.
                bindingBleServiceSuccess();
                d("bind ble service");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                m_ble = null;
                bindingBleServiceFailed();
                d("unbind ble service");
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void registerIntentListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EMSG_DEVICE_FINDED");
        intentFilter.addAction("EMSG_DEVICE_CONNECTED");
        intentFilter.addAction("EMSG_DEVICE_CONNECT_FAILED");
        intentFilter.addAction("EMSG_BATTARY_UPDATE");
        intentFilter.addAction("EMSG_SHOT_TIMES_UPDATE");
        intentFilter.addAction("EMSG_TASK_COMPLETE");
        intentFilter.addAction("EMSG_TASK_BEGIN");
        intentFilter.addAction("EMSG_TASK_LEFT_TIME_UPDATE");
        intentFilter.addAction("EMSG_NEED_SWITCH_TO_UPDATE");
        intentFilter.addAction("ble_debug_update");
        intentFilter.addAction("shutdown_app");
        // From API 33 the not-exported flag keeps other apps' broadcasts from reaching this
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are compared case-insensitively, and each branch forwards to the subview or
            // acts locally.
            if (action.equalsIgnoreCase("EMSG_DEVICE_FINDED")) {
                EBluetoothDevice device = (EBluetoothDevice) intent.getSerializableExtra("data");
                deviceFindedHandler(device);
            } else if (action.equalsIgnoreCase("EMSG_DEVICE_CONNECTED")) {
                deviceConnectedHandler();
            } else if (action.equalsIgnoreCase("EMSG_DEVICE_CONNECT_FAILED")) {
                deviceConnectFailedHandler();
            } else if (action.equalsIgnoreCase("EMSG_BATTARY_UPDATE")) {
                if (null != m_subview) {
                    m_subview.battaryUpdateHandler();
                }
            } else if (action.equalsIgnoreCase("EMSG_SHOT_TIMES_UPDATE")) {
                if (null != m_subview) {
                    m_subview.shotTimesUpdateHandler();
                }
            } else if (action.equalsIgnoreCase("EMSG_TASK_COMPLETE")) {
                if (null != m_subview) {
                    m_subview.taskCompleteHandler();
                }
            } else if (action.equalsIgnoreCase("EMSG_TASK_BEGIN")) {
                // A task start does not go to the subview; it schedules the completion reminder
                // instead.
                addNotify();
            } else if (action.equalsIgnoreCase("EMSG_TASK_LEFT_TIME_UPDATE")) {
                if (null != m_subview) {
                    m_subview.taskLeftTimeUpdateHandler();
                }
            } else if (action.equalsIgnoreCase("ble_debug_update")) {
                if (null != m_subview) {
                    EBleNotify n = (EBleNotify) intent.getSerializableExtra("data");
                    m_subview.bleDebugInfoUpdate(new String(n.val));
                }
            } else if (action.equalsIgnoreCase("shutdown_app")) {
                exit();
            }
        }
    };

    private void addNotify() {
        int notifyTime = 0;
        // Computes the task length in seconds from the global task settings; for any mode other
        // than 3 or 4 it stays 0 and no alarm is set.
        switch (EGlobal.currentAppMode) {
            case 3:
                // Example: 10 shots, a 5 s cycle and a 3 s delay give 10 * 5 + 3 = 53 s.
                notifyTime = EGlobal.currentMaxShotTimes * EGlobal.currentCircleTime + EGlobal.currentDelay;
                break;
            case 4:
                // no wait after the last shot
                int temp = EGlobal.currentMaxShotTimes * (EGlobal.currentCircleTime + EGlobal.currentDuration / 1000);
                if (temp > 0) {
                    temp -= EGlobal.currentCircleTime;
                }
                temp += EGlobal.currentDelay;
                Log.e("APP", "notify time: " + temp);
                notifyTime = temp;
                break;
        }
        if (notifyTime > 0) {
            // Clears any earlier notification and alarm so only one reminder is pending.
            cancelNotify();
            AlarmManager m = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // notifyTime is in seconds and is converted to milliseconds for the wall-clock alarm
            // time.
            long when = Calendar.getInstance().getTimeInMillis() + notifyTime * 1000;
            Intent intent = new Intent(this, MagicacaReminderReceiver.class);
            alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            // RTC_WAKEUP fires even when the device is asleep and delivers the broadcast to
            // MagicacaReminderReceiver.
            m.set(AlarmManager.RTC_WAKEUP, when, alarmIntent);
        }
    }

    /**
     * Holds the last scheduled alarm so cancelNotify can cancel the same PendingIntent.
     */
    private PendingIntent alarmIntent = null;

    @Override
    public void cancelNotify() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 matches the id MagicacaReminderReceiver posts with.
        manager.cancel(1);
        if (null != alarmIntent) {
            AlarmManager m = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            m.cancel(alarmIntent);
        }
    }

    /**
     * Posts the task-finished notification when the alarm from addNotify fires. Because it is
     * static, it uses only the Context it is given and not the Application's state.
     */
    public static class MagicacaReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String appName = context.getString(R.string.app_name);
            String message = context.getString(R.string.task_finish);
            Notification n = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.logo).setContentTitle(appName)
                    .setContentText(message).setTicker(message).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).build();
            NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            m.notify(1, n);
        }
    }

    @Override
    public void switchToUpdateMode() {
        m_ble.switchToUpdateMode();
    }

    @Override
    public void updateHardware() {
        m_ble.doUpdate();
    }

    @Override
    public EBle getBle() {
        return m_ble;
    }

    private void deviceFindedHandler(EBluetoothDevice device) {
        if (null != m_subview) {
            m_subview.deviceFindedHandler(device);
        }
    }

    private void deviceConnectedHandler() {
        if (null != m_subview) {
            m_subview.deviceConnectedHandler();
        }
    }

    private void deviceConnectFailedHandler() {
        if (null != m_subview) {
            m_subview.deviceConnectFailedHandler();
        }
    }

    private void bindingBleServiceSuccess() {
        if (null != m_subview) {
            m_subview.bleServiceBindingSuccess();
        }
    }

    private void bindingBleServiceFailed() {

    }

    private void d(String msg) {
        Log.d("magicaca", "ApplicationDelegate : " + msg);
    }

    @Override
    public boolean startScan() {
        boolean rtn = true;
        // isBleServiceAvailable may also notify the subview that Bluetooth is off, and false is
        // returned then.
        if (isBleServiceAvailable()) {
            d("start scan!");
            m_ble.startScan();
        } else {
            rtn = false;
        }
        return rtn;
    }

    @Override
    public boolean stopScan() {
        boolean rtn = true;
        if (isBleServiceAvailable()) {
            d("stop scan");
            m_ble.stopScan();
        } else {
            rtn = false;
        }
        return rtn;
    }

    @Override
    public boolean connectDevice(String uuid) {
        boolean rtn = true;
        if (isBleServiceAvailable()) {
            d("connect device : " + uuid);
            m_ble.connectDevice(uuid);
        } else {
            rtn = false;
        }
        return rtn;
    }

    @Override
    public boolean disconnectDevice() {
        boolean rtn = true;
        // Only checks that the service is bound, so a disconnect is still attempted while
        // Bluetooth is powered off.
        if (null != m_ble) {
            d("Application 断开设备");
            m_ble.disconnectCurrentDevice();
        } else {
            rtn = false;
        }
        return rtn;
    }

    @Override
    public void readCharValues(List<EActionNode> vals) {
        if (isBleServiceAvailable()) {
            d("read values, msg size is : " + vals.size());
            m_ble.readValues(vals);
        }
    }

    @Override
    public void writeCharValues(List<EActionNode> vals) {
        if (isBleServiceAvailable()) {
            d("write values, msg size is : " + vals.size());
            m_ble.writeValues(vals);
        }
    }

    @Override
    public void reconnectDevice() {
        if (null != m_ble) {
            m_ble.reconnectDevice();
        }
    }

    @Override
    public void registerCurrentSubview(ESubViewController subview) {
        this.m_subview = subview;
    }

    @Override
    public boolean isBleServiceAvailable() {
        boolean rtn = false;
        // False if the service is unbound or reports no BLE support. If it is supported but the
        // adapter is off, the subview's power-off handler runs and false is returned.
        if ((null != m_ble) && (m_ble.isSupport())) {
            if (!m_ble.isBluetoothOpen()) {
                if (null != m_subview) {
                    m_subview.blePowerOffHandler();
                }
            } else {
                rtn = true;
            }
        }
        return rtn;
    }

    @Override
    public boolean isBleFree() {
        boolean rtn = false;
        // Free means the service's state equals EBle.state_free; an unbound service counts as not
        // free.
        if ((null != m_ble) && (m_ble.currentState == EBle.state_free)) {
            rtn = true;
        }
        return rtn;
    }

    @Override
    public boolean isConnectable() {
        boolean rtn = false;
        // Connecting is allowed while idle or during a scan, but not in any other state.
        if ((null != m_ble)
                && ((m_ble.currentState == EBle.state_free)
                || (m_ble.currentState == EBle.state_scanning))) {
            rtn = true;
        }
        return rtn;
    }

    @Override
    public boolean isStillConnection() {
        return null != m_ble && m_ble.isStillConnect();
    }

    @Override
    public void rebootBluetooth() {
        if (null != m_ble) {
            m_ble.reboot();
        }
    }

    @Override
    public void closeBluetooth() {
        if (null != m_ble) {
            m_ble.close();
        }
    }

    @Override
    public void setReadingStatus(int status) {
        if (null != m_ble) {
            m_ble.setReadStatus(status);
        }
    }
}
