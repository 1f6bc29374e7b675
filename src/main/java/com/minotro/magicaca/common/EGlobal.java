/*
 * Holds app-wide mutable state as public static fields that any class reads and writes directly,
 * with no accessors or locking: run and mode flags, the figures of the current task and curve,
 * layout measurements, device and version strings, and the logged-in user and current curve. The
 * tests below rely on two of them: currentUser is set after a login and is null after logout, and
 * globalCurve holds the curve that the curve editor edits and hands back to the main screen.
 */
package com.minotro.magicaca.common;

import com.minotro.magicaca.entry.EntryCurve;
import com.minotro.magicaca.entry.EntryUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局状态
 */
public class EGlobal {
    // 运行状态
    public static boolean isRunning = false;
    public static boolean isPreviewMode = false;
    public static boolean isSlider = false;
    public static boolean useAutoFocus = false;
    public static boolean isManual = false;

    // 当前任务
    public static int currentAppMode = 0;
    public static int currentDeviceMode = 0;
    public static int currentFocusTime = 0;
    public static int currentBattery = 0;
    public static int currentLed = 0;
    public static int currentCircleTime = 0;
    public static int currentDelay = 0;
    public static int currentDuration = 0;
    public static int currentMaxShotTimes = 0;
    public static int currentShotTimes = 0;
    public static int currentTaskLeftTime = 0;
    public static int currentCurveStartTime = 0;
    public static int currentCurveEndTime = 0;
    public static int currentCurveFirstPointTime = 0;
    public static int currentCurvePointCount = 0;
    public static int hardwareMode = 0;
    /**
     * Both lists start empty and are not final, so a caller can replace a list outright, and code
     * holding the old reference then keeps reading the old list.
     */
    public static List<Integer> currentCurvePoints = new ArrayList<Integer>();
    public static List<Integer> currentCurveInterval = new ArrayList<Integer>();

    // 滑轨方向: 4 停止, 3 和 5 移动
    public static int sliderDirection = 4;

    // 屏幕适配
    public static float scale = 1;
    public static float sliderYPos = 0;
    public static float panelCenterYpos = 0;

    // 设备与版本
    public static String versionHardware = "NA";
    public static String customDeviceName = "";
    public static String lastConnectedDeviceID = "";
    public static String newVersion = "";
    public static String newVersionDownloadUrl = "";

    // 用户与曲线
    public static EntryUser currentUser = null;
    public static EntryCurve globalCurve = null;
}
