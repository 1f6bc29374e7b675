/*
 * Voice-triggered mode (app mode 5): while the view is visible and resumed, a background thread
 * reads the microphone, turns each buffer into a decibel level and posts it to syncUIHandler,
 * which feeds the wave and threshold views. Tapping the circle toggles m_isSelected, arming the
 * trigger. When the threshold view calls overThresholdHandler while armed, voiceTriggerHandler
 * marks EGlobal running for mode 5 and sends the getActions list through the ESubController
 * captured in onAttach. Recording follows onResume, onPause and onHiddenChanged, guarded by
 * isRecording.
 */
package com.minotro.magicaca.view;

import android.app.Activity;
import android.app.Fragment;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.component.main.ViewVoiceThreshold;
import com.minotro.magicaca.component.main.ViewVoiceWave;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.protocol.EVoiceThresholdDelegate;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.List;

public class FragmentVoice extends Fragment implements EFragmentController, ECircleDelegate, EVoiceThresholdDelegate {
  /**
   * Message code for level updates; syncUIHandler ignores any other what value.
   */
  public final int SYNC_VOLUME = 1 ;
  private View             m_view                     = null;
  private ESubController   m_controller                  = null;
  private ViewCircle       m_circle                   = null;
  private ViewVoiceWave    m_wave = null;
  private ViewVoiceThreshold m_threshold = null;

  private Handler m_initHandler = new Handler();

  public FragmentVoice(){

  }

  @Override
  public void doInit() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.m_view = inflater.inflate(R.layout.fragment_voice,container,false);
    this.initChildren();
    this.initEventListener();
    // Creates mLock, which the reader thread waits on; it has to exist before startRecording,
    // which onResume can call.
    this.initAudioRecord();
    return this.m_view;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.m_controller = (ESubController) activity;
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if(hidden){
      stopRecording();
    }else{
      startRecording();
    }
    // With no task time left this calls taskCompleteHandler, which does nothing in this mode.
    if(EGlobal.currentTaskLeftTime == 0) {
      taskCompleteHandler();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Recording starts only if the view is visible, so a hidden fragment stays silent across a
    // resume.
    if(this.getView().getVisibility() == View.VISIBLE) {
      startRecording();
    }

    if(EGlobal.currentTaskLeftTime == 0) {
      taskCompleteHandler();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    stopRecording();
  }

  private void initChildren(){
    this.m_circle = (ViewCircle) this.m_view.findViewById(R.id.voice_circle);
    this.m_circle.delegate = this;
    // Automatic selection is turned off; the selected look is set only from m_isSelected in
    // triggerAction.
    this.m_circle.useAutoSelected = false;
    this.m_wave = (ViewVoiceWave) this.m_view.findViewById(R.id.voice_wave);
    this.m_threshold = (ViewVoiceThreshold) this.m_view.findViewById(R.id.voice_threshold);
    // The threshold view calls overThresholdHandler through this delegate.
    this.m_threshold.delegate = this;
    // doLayout and requestLayout on the circle run 100 ms after the view is built.
    m_initHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        m_circle.doLayout();
        m_circle.requestLayout();
      }
    },100);
  }
  private void initEventListener(){

  }
  //录音
  private AudioRecord m_record;
  private static final int SAMPLE_RATE_IN_HZ = 8000;
  /**
   * Minimum buffer for 8000 Hz, 16-bit PCM; the same number sizes the AudioRecord and the short
   * buffer.
   */
  private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
  private Object mLock;
  private void initAudioRecord() {
    mLock = new Object();
  }
  private boolean isRecording = false;
  /**
   * The isRecording guard keeps to one reader thread. stopRecording only clears the flag; the
   * thread finishes its current read and wait, then stops and releases its own recorder. A
   * thread whose recorder has been replaced by a later start ends the same way.
   */
  private void startRecording() {
    if(!isRecording) {
      m_threshold.startRun();
      isRecording = true;
      m_record = new AudioRecord(MediaRecorder.AudioSource.MIC,
          SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
          AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
      // A recorder that failed to initialise starts no thread; stopRecording clears isRecording so
      // a later resume or show tries again.
      if (m_record.getState() != AudioRecord.STATE_INITIALIZED) {
        stopRecording();
      } else {
        final AudioRecord record = m_record;
        new Thread(new Runnable() {
          @Override
          public void run() {
            record.startRecording();
            short[] buffer = new short[BUFFER_SIZE];
            while (isRecording && m_record == record) {
              int r = record.read(buffer, 0, BUFFER_SIZE);
              long v = 0;
              // 将 buffer 内容取出，进行平方和运算
              for (int i = 0; i < r; i++) {
                // Each product of two shorts fits in an int (at most 32768 squared, 1073741824)
                // before it is added to the long sum.
                v += buffer[i] * buffer[i];
              }
              // 平方和除以读到的样本数，得到音量大小。
              double mean = v / (double) r;
              // Example: samples all at 1000 give mean 1000000 and 60 dB; a silent buffer gives
              // log10(0), negative infinity.
              double volume = 10 * Math.log10(mean);
              synchronized (mLock) {
                try {
                  // A read of no samples, or an error code, sends no level.
                  if (r > 0) {
                    Message msg = new Message();
                    msg.what = SYNC_VOLUME;
                    // The level travels as an int with two decimals kept, 60 dB becoming 6000;
                    // negative infinity is cast to Integer.MIN_VALUE.
                    msg.arg1 = (int)(volume * 100);
                    syncUIHandler.sendMessage(msg);
                  }
                  // wait needs the monitor held, hence the synchronized block; it times out after
                  // 100 ms, spacing out successive reads.
                  mLock.wait(100);
                } catch (InterruptedException ex) {

                }
              }
            }
            record.stop();
            record.release();
            // Clears m_record only if a later start has not already replaced it.
            if (m_record == record) {
              m_record = null;
            }
          }
        }).start();
      }
    }
  }

  /**
   * Built at field initialisation, so messages run on the looper of the thread creating the
   * fragment, where the views are touched; dividing by 100 restores the level, 6000 back to 60.0.
   */
  private Handler syncUIHandler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      if(msg.what == SYNC_VOLUME&&m_wave!=null){
        m_wave.updateMeter((float)msg.arg1/100f);//更新振幅
        m_threshold.updateVolume((float)msg.arg1/100f);
      }
    }
  };
  private void stopRecording() {
    isRecording = false;
    // m_threshold is null until onCreateView has run initChildren.
    if(m_threshold!=null){
      m_threshold.stopRun();
    }
  }
  private boolean m_isSelected = false;

  /**
   * Commands for one voice trigger, in order: the fff2 byte 1, the mode parameters from
   * adaptorAppModeWithNoParam, then the fff1 byte 1.
   */
  public List<EActionNode> getActions(){
    List<EActionNode>actions = new ArrayList<>();
    actions.add(new EActionNode("0000fff2-0000-1000-8000-00805f9b34fb",new byte[]{0x01}));
    actions.add(new EActionNode("0000fff9-0000-1000-8000-00805f9b34fb", ETool.adaptorAppModeWithNoParam(getAppMode())));
    actions.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb",new byte[]{0x01}));
    return actions;
  }

  private void voiceTriggerHandler(){
    if(EGlobal.isPreviewMode){
      m_circle.flushShutter();
      this.m_controller.showPopMessage(this.getString(R.string.pop_msg_preview), this.getString(R.string.pop_msg_rescan), 0);
    }else if(!EGlobal.isRunning||(EGlobal.isRunning&&EGlobal.currentAppMode == getAppMode())) {
      if (!EGlobal.isRunning) {
        // EGlobal is marked running for mode 5 before the commands go out.
        EGlobal.isRunning = true;
        EGlobal.currentAppMode = getAppMode();
        List<EActionNode> actions = getActions();
        this.m_controller.triggerAction(actions);
      }
    }else{
      this.m_controller.showPopMessage(this.getString(R.string.pop_msg_other_task_running), this.getString(R.string.pop_msg_check), 1);
    }
  }

  public void triggerAction(){
    // Each circle tap flips the armed state, and the circle is set to show it.
    m_isSelected = !m_isSelected;
    this.m_circle.setCircleSelected(m_isSelected);
  }

  @Override
  public void circleUpHandler() {
    triggerAction();
  }

  @Override
  public void circlePressed() {

  }

  @Override
  public void circleClickCancel(){

  }

  @Override
  public int getAppMode() {
    return 5;
  }

  @Override
  public void taskLeftTimeUpdateHandler() {

  }

  @Override
  public void shotTimesUpdateHandler() {

  }

  @Override
  public void taskCompleteHandler() {

  }

  @Override
  public void setFocusOut() {
  }

  @Override
  public void gloablTimerStepHandler() {

  }

  @Override
  public void hideKeyBoard() {
  }

  @Override
  public void overThresholdHandler() {
    // Level crossings are ignored unless the circle has armed the trigger.
    if(m_isSelected) {
      voiceTriggerHandler();
    }
  }
}
