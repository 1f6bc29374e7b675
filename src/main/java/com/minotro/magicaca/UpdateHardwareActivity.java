/*
 * Drives a firmware update of a connected Bluetooth device from this screen. Pressing start checks
 * the reported hardware version. For versions containing 0.0.1 or 0.0.2 it loads a raw firmware
 * resource, sends its 8-byte image header to the ffc1 characteristic, and then answers each
 * block-index notification on ffc2 with the matching 16-byte block. Other versions are first asked
 * to switch into update mode, and the broadcast sent after reconnecting runs the check again.
 * switchState sets which buttons and panels show for the idle, updating and success states, and a
 * shared Handler schedules the timeout alert and the steps after the last block.
 */
package com.minotro.magicaca;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewProgress;
import com.minotro.magicaca.core.EBle;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.entry.EBleNotify;
import com.minotro.magicaca.tool.ETool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UpdateHardwareActivity extends BaseActivity {

    private Button m_btnBack = null;
    private Button m_btnStart = null;
    private Button m_btnClose = null;

    private TextView m_progressText = null;
    private ViewProgress m_progress = null;
    private TextView m_progressTitle = null;

    private LinearLayout m_groupProgress = null;
    private LinearLayout m_groupContent = null;
    private LinearLayout m_groupAttention = null;
    private LinearLayout m_successTips = null;

    /**
     * Sizes used by the block transfer: a flash word is 4 bytes, each block carries 16 firmware
     * bytes, and each packet adds a 2-byte block index in front, giving 18 bytes.
     */
    private static final int HAL_FLASH_WORD_SIZE = 4;
    private static final int OAD_BLOCK_SIZE = 16;
    private static final int OAD_BUFFER_SIZE = OAD_BLOCK_SIZE + 2;

    /**
     * Screen states handled by switchState; currentState records the last one set.
     */
    private final int state_idle = 0;
    private final int state_updating = 1;
    private final int state_success = 2;

    private int currentState = state_idle;


    @Override
    protected void onDestroy() {
        removeIntentFilter();
        // Drops any pending timeout alert, Bluetooth close or success switch so they cannot run
        // after the screen is gone.
        m_shutdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void setLayout() {
        super.setLayout();
        setContentView(R.layout.activity_update);
    }

    @Override
    protected void initProperties() {
        super.initProperties();
    }

    @Override
    protected void initChildren() {
        super.initChildren();
        m_progressText = (TextView) findViewById(R.id.update_progress_text);
        m_progress = (ViewProgress) findViewById(R.id.update_progress);
        m_progressTitle = (TextView) findViewById(R.id.update_progress_title);

        m_btnBack = (Button) findViewById(R.id.update_btn_back);
        m_btnStart = (Button) findViewById(R.id.update_btn_update);
        m_btnClose = (Button) findViewById(R.id.update_btn_close);

        m_groupProgress = (LinearLayout) findViewById(R.id.update_progress_group);
        m_groupContent = (LinearLayout) findViewById(R.id.update_content_group);
        m_groupAttention = (LinearLayout) findViewById(R.id.update_attention_group);

        m_successTips = (LinearLayout) findViewById(R.id.update_success_tips);

        // Must come after the views are looked up, since switchState sets visibility on each of
        // them; the screen starts in the idle layout.
        switchState(state_idle);
    }

    @Override
    protected void initEventListener() {
        super.initEventListener();

        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToMainPage();
            }
        });

        m_btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUpdate();
            }
        });

        m_btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shutdownApplication();
            }
        });

        // The receiver stays registered from here until onDestroy removes it.
        addIntentFilter();
    }


    /**
     * During updating every button is hidden, so the user cannot go back or start again
     * mid-transfer; success shows only the close button and replaces the progress title. An
     * unknown state value only updates currentState.
     */
    private void switchState(int state) {
        currentState = state;

        switch (state) {
            case state_idle:
                m_btnClose.setVisibility(View.GONE);
                m_btnStart.setVisibility(View.VISIBLE);
                m_btnBack.setVisibility(View.VISIBLE);
                m_groupAttention.setVisibility(View.VISIBLE);
                m_groupContent.setVisibility(View.VISIBLE);
                m_groupProgress.setVisibility(View.GONE);
                m_successTips.setVisibility(View.GONE);
                break;
            case state_updating:
                m_btnClose.setVisibility(View.GONE);
                m_btnStart.setVisibility(View.GONE);
                m_btnBack.setVisibility(View.GONE);
                m_groupAttention.setVisibility(View.VISIBLE);
                m_groupContent.setVisibility(View.GONE);
                m_groupProgress.setVisibility(View.VISIBLE);
                m_successTips.setVisibility(View.GONE);
                break;
            case state_success:
                m_btnClose.setVisibility(View.VISIBLE);
                m_btnStart.setVisibility(View.GONE);
                m_btnBack.setVisibility(View.GONE);
                m_groupAttention.setVisibility(View.VISIBLE);
                m_groupContent.setVisibility(View.GONE);
                m_groupProgress.setVisibility(View.VISIBLE);
                m_progressTitle.setText(R.string.update_hardware_success);
                m_successTips.setVisibility(View.VISIBLE);
                break;
        }
    }


    protected void addIntentFilter() {
        try {
            IntentFilter intentFilter = new IntentFilter();

            // Listens for the reconnect-in-update-mode event and for the two update
            // characteristics; the ffc2 action carries block requests from the device.
            intentFilter.addAction("EMSG_NEED_SWITCH_TO_UPDATE");
            intentFilter.addAction("f000ffc1-0451-4000-b000-000000000000");
            intentFilter.addAction("f000ffc2-0451-4000-b000-000000000000");

            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from this app reach it. Any failure to register is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, intentFilter);
            }
        } catch (Exception e) {

        }
    }

    protected void removeIntentFilter() {
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // registration failed; that exception is ignored here.
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    /**
     * Created on the thread building the activity and shared by the timeout alert and the
     * post-transfer close and success steps, so onDestroy can cancel them together.
     */
    private Handler m_shutdownHandler = new Handler();

    /**
     * Shown when no block request arrives within the wait after switching to update mode;
     * confirming it exits through m_root.
     */
    private void showUpdateErrorAlert() {
        new AlertDialog.Builder(this).setTitle("切换升级模式完成").
                setMessage("请重新打开App并连接快门，继续升级流程")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        m_root.exit();
                    }
                })
                .show();
    }

    /**
     * Runs both from the start button and again from the receiver after the device reconnects in
     * update mode, so the version check decides the path each time.
     */
    private void doUpdate() {
        Log.d("magicaca", "版本号: " + EGlobal.versionHardware);
        switchState(state_updating);

        if (EGlobal.versionHardware.indexOf("0.0.1") >= 0 || EGlobal.versionHardware.indexOf("0.0.2") >= 0) {
            //直接升级
            m_progress.setVisibility(View.VISIBLE);
            m_progressTitle.setText(R.string.update_hardware_updating);
            m_root.setReadingStatus(EBle.read_status_init);

            // If the firmware cannot be read, no header is sent and the transfer does not start.
            if (!loadFile()) {
                d("加载固件文件失败");
                return;
            }

            // Image header sent to ffc1, little-endian: version low, version high, length low,
            // length high, then the 4 uid bytes, the same order as file bytes 4 to 11.
            byte[] buf = new byte[8];
            buf[0] = loUint16(mFileImgHdr.ver);
            buf[1] = hiUint16(mFileImgHdr.ver);
            buf[2] = loUint16(mFileImgHdr.len);
            buf[3] = hiUint16(mFileImgHdr.len);
            buf[4] = mFileImgHdr.uid[0];
            buf[5] = mFileImgHdr.uid[1];
            buf[6] = mFileImgHdr.uid[2];
            buf[7] = mFileImgHdr.uid[3];

            List<EActionNode> nodes = new ArrayList<>();
            nodes.add(new EActionNode("f000ffc1-0451-4000-b000-000000000000", buf));
            m_root.writeCharValues(nodes);
            // nBlocks is derived from the length read by loadFile, so this must follow it; the bar
            // starts at 0 of nBlocks.
            mProgInfo.reset();

            m_progress.updateProgress(0, mProgInfo.nBlocks);
        } else {
            m_progressTitle.setText(R.string.update_hardware_parpre_updating);
            //先重启进升级模式
            switchToUpdateMode();
            m_progress.setVisibility(View.GONE);
            //如果30秒后还没连接上设备，则显示提示框给用户，升级有错误
            m_shutdownHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentIndex == 0) {
                        showUpdateErrorAlert();
                    }
                }
            }, 10000 * 3);

        }
    }

    protected BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentStr = intent.getAction();

            // Nothing is done for ffc1 broadcasts.
            if (intentStr.equalsIgnoreCase("f000ffc1-0451-4000-b000-000000000000")) {

            } else if (intentStr.equalsIgnoreCase("f000ffc2-0451-4000-b000-000000000000")) {
                // The notification payload holds the block index the device asks for next. That
                // block is sent, and the index is kept so the timeout in doUpdate can tell the
                // transfer has begun.
                EBleNotify n = (EBleNotify) intent.getSerializableExtra("data");
                int index = ETool.getInt16LSB(n.val);
                programBlock(index);
                currentIndex = index;

                Log.d("magicaca", "notify block index " + index);

            } else if (intentStr.equalsIgnoreCase("EMSG_NEED_SWITCH_TO_UPDATE")) {
                Log.d("magicaca", "重连设备成功，开始升级");
                doUpdate();
            }
        }
    };


    /**
     * Last block index requested by the device; stays 0 until a request arrives.
     */
    private int currentIndex = 0;

    /**
     * Builds the packet for one block and writes it to ffc2, then shows progress. The bounds check
     * skips indexes outside the block count or past the buffer, but the progress update below
     * still runs for them. Example: index 3 gives bytes 0x03 0x00 followed by file bytes 48 to 63.
     */
    private void programBlock(int index) {
        if (index >= 0 && index < mProgInfo.nBlocks
                && (index + 1) * OAD_BLOCK_SIZE <= mFileBuffer.length) {
            short index16 = (short) index;

            byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

            mOadBuffer[0] = loUint16(index16);
            mOadBuffer[1] = hiUint16(index16);

            System.arraycopy(mFileBuffer, index * OAD_BLOCK_SIZE, mOadBuffer, 2, OAD_BLOCK_SIZE);

            List<EActionNode> nodes = new ArrayList<>();
            nodes.add(new EActionNode("f000ffc2-0451-4000-b000-000000000000", mOadBuffer));
            m_root.writeCharValues(nodes);

            d("总数据:" + mProgInfo.nBlocks + " 当前写入:" + index);
        }

        // Progress is updated on the UI thread. A request for the last block, nBlocks - 1, counts
        // as completion: Bluetooth is closed 3 seconds later and the success layout is shown at 5
        // seconds, after the close.
        final int cIndex = index;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_progressText.setText(cIndex + " / " + mProgInfo.nBlocks);
                m_progress.updateProgress(cIndex, mProgInfo.nBlocks);

                if (cIndex == mProgInfo.nBlocks - 1) {
                    Log.d("magicaca", "写入数据包完成");
                    m_shutdownHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("magicaca", "准备关闭蓝牙");
                            closeBluetooth();
                        }
                    }, 3000);
                    m_shutdownHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("magicaca", "切换状态到写入成功");
                            switchState(state_success);
                        }
                    }, 5000);
                }
            }
        });
    }


    private ImgHdr mFileImgHdr = new ImgHdr();
    private ProgInfo mProgInfo = new ProgInfo();


    /**
     * Header fields parsed from the firmware file by loadFile; imgType is 'B' when the version's
     * lowest bit is set, else 'A'.
     */
    private class ImgHdr {
        Character imgType;
        short ver;
        short len;
        byte uid[] = new byte[4];
    }

    private class ProgInfo {
        int nBlocks = 0; //总共数据量
        int length = 0;

        /**
         * Example: a length of 4096 words at 4 bytes each is 16384 bytes, so nBlocks is 4096 / 4 =
         * 1024 blocks of 16 bytes.
         */
        void reset() {
            // length is counted in flash words; each block holds OAD_BLOCK_SIZE bytes
            nBlocks = length / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE);
        }

    }


    /**
     * The file buffer holds 1024 * 256 = 262144 bytes, which caps programBlock at index 16383.
     */
    private static final int HAL_FLASH_PG_SIZE = 1024;
    private static final int HAL_IBLE_MAX_PAGE = HAL_FLASH_PG_SIZE;
    private static final int FILE_BUFFER_SIZE = HAL_IBLE_MAX_PAGE * 256;

    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];

    /**
     * Reads the firmware for the current device type into mFileBuffer with a single read call,
     * then parses the header: bytes 4 and 5 hold the version, 6 and 7 the length, and 8 to 11 the
     * uid. mProgInfo.length and mFileImgHdr.len both come from bytes 6 and 7. Returns false when
     * reading throws an IOException.
     */
    private boolean loadFile() {
        InputStream inputStream;
        try {
            if (EGlobal.isSlider) {
                inputStream = getResources().openRawResource(R.raw.slider_update);
            } else {
                inputStream = getResources().openRawResource(R.raw.update);
            }
            inputStream.read(mFileBuffer, 0, mFileBuffer.length);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        mProgInfo.length = ETool.getInt16LSB(new byte[]{mFileBuffer[6], mFileBuffer[7]});
        mFileImgHdr.ver = buildUint16(mFileBuffer[5], mFileBuffer[4]);
        mFileImgHdr.len = buildUint16(mFileBuffer[7], mFileBuffer[6]);
        mFileImgHdr.imgType = (mFileImgHdr.ver & 0x01) == 1 ? 'B' : 'A';

        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
        return true;
    }


    /**
     * Drops the device connection before leaving; only the back button calls this, and it shows
     * only in the idle state.
     */
    private void jumpToMainPage() {
        m_root.disconnectDevice();
        finish();
    }

    private void shutdownApplication() {
        m_root.exit();
    }


    /**
     * Low 8 bits of v, sent first in the little-endian packets.
     */
    public byte loUint16(short v) {
        return (byte) (v & 0xFF);
    }

    /**
     * Bits 8 to 15 of v; the sign extension of the shift is cut off by the byte cast.
     */
    public byte hiUint16(short v) {
        return (byte) (v >> 8);
    }

    /**
     * lo is masked so a negative byte adds its unsigned value: hi 0x12 and lo 0xF0 give 0x12F0,
     * while without the mask lo would count as -16 and give 0x11F0.
     */
    public short buildUint16(byte hi, byte lo) {
        return (short) ((hi << 8) + (lo & 0xff));
    }

    /**
     * This and the two methods below pass straight through to m_root.
     */
    private void switchToUpdateMode() {
        m_root.switchToUpdateMode();
    }

    private void rebootBluetooth() {
        m_root.rebootBluetooth();
    }

    private void closeBluetooth() {
        m_root.closeBluetooth();
    }
}
