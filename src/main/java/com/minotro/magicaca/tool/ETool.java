/*
 * Static helpers that convert times and integers to and from byte layouts, build fixed-size byte
 * payloads, format times for display and compare version strings. Clock times in seconds travel as
 * three bytes {sec, min, hour} through formatTime, while millisecond durations use {hundredths,
 * sec, min} through formatTimeByMillisec and formatDuration. Integers are packed two bytes each,
 * low byte first, and read back by the getInt readers through a hex-string round trip.
 * adaptorAppMode and the formatCurve methods join these pieces with concat and pad them with zeros
 * to fixed lengths. The remaining helpers map mode numbers to string resource ids, measure point
 * distances, set or clear single bits and read the local clock.
 */
package com.minotro.magicaca.tool;

import android.graphics.Point;
import android.os.Build;

import com.minotro.magicaca.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ETool {
    /**
     * Reads the {sec, min, hour} layout that formatTime(int) writes: {5, 2, 1} gives 5 + 120 +
     * 3600 = 3725 seconds.
     */
    public static int formatTime(byte[] buf) {
        return buf[0] + buf[1] * 60 + buf[2] * 60 * 60;
    }

    /**
     * Milliseconds from {hundredths, sec, min}: {50, 3, 1} gives 500 + 3000 + 60000 = 63500. It
     * reverses formatTimeByMillisec for inputs under 256 minutes in 10 ms steps.
     */
    public static int formatDuration(byte[] values) {
        int mmsec = values[0] * 10;
        int sec = values[1] * 1000;
        int min = (values[2] & 0xff) * 60 * 1000;

        return mmsec + sec + min;
    }

    /**
     * Splits seconds into hours, minutes and seconds and pads each with fillZero, so 3725 gives
     * "01:02:05".
     */
    public static String formatTimeForDisplay(int val) {
        byte sec, min, hour;
        sec = (byte) (val % 60);
        min = (byte) (val / 60 % 60);
        hour = (byte) (val / (60 * 60));

        return fillZero(hour) + ":" + fillZero(min) + ":" + fillZero(sec);
    }

    /**
     * Same sum as the byte[] version, for int arrays such as the one getCurrentTime returns.
     */
    public static int formatTime(int[] buf) {
        return buf[0] + buf[1] * 60 + buf[2] * 60 * 60;
    }

    /**
     * Inverse of the readers above: 3725 seconds becomes {5, 2, 1}.
     */
    public static byte[] formatTime(int val) {
        byte[] result = new byte[3];

        result[0] = (byte) (val % 60);
        result[1] = (byte) (val / 60 % 60);
        result[2] = (byte) (val / (60 * 60));

        return result;
    }

    public static byte[] formatTimeByMillisec(int millisec) {
        int mSec, sec, min;
        // Encodes as {hundredths, sec, min}, dropping anything below 10 ms; the minute byte holds
        // up to 255. For example, 63500 gives {50, 3, 1}.
        int fixedTime = millisec / 10;
        int calcSec = fixedTime / 100;

        mSec = fixedTime - calcSec * 100;
        sec = calcSec % 60;
        min = calcSec / 60;

        // A value under 10 ms, including 0, would encode as all zeros; it is raised to one
        // hundredth instead, which formatDuration reads back as 10 ms.
        if (min == 0 && sec == 0 && mSec == 0) {
            mSec = 1;
        }

        return new byte[]{(byte) mSec, (byte) sec, (byte) min};
    }

    /**
     * Unlike formatDuration, the last argument is whole milliseconds, not hundredths: (1, 3, 500)
     * gives 63500.
     */
    public static int timeToMillSeconds(int min, int sec, int mmsec) {
        int result = min * 60 * 1000;
        result += sec * 1000;
        result += mmsec;

        return result;
    }

    /**
     * Formats as min:sec:milliseconds: 63500 encodes to {50, 3, 1} and then gives "01:03:500".
     */
    public static String formatStringByMillisec(int millisec) {
        byte[] temps = formatTimeByMillisec(millisec);

        int mSec = temps[0];
        int sec = temps[1];
        int min = temps[2];

        String minString = min + "";
        if (minString.length() < 2) {
            minString = "0" + minString;
        }
        String secString = sec + "";
        if (secString.length() < 2) {
            secString = "0" + secString;
        }
        // The hundredths count gets a leading zero and then a trailing zero, so 5 becomes "050"
        // and 50 becomes "500", both read as milliseconds.
        String mSecString = mSec + "";
        if (mSecString.length() < 2) {
            mSecString = "0" + mSecString;
        }
        if (mSecString.length() < 3) {
            mSecString = mSecString + "0";
        }

        return minString + ":" + secString + ":" + mSecString;
    }

    /**
     * Keeps only the low 16 bits: 300 (0x012C) gives {0x2C, 0x01}.
     */
    public static byte[] intToLSBBytes(int val) {
        // 低字节在前
        byte[] result = new byte[2];
        result[0] = (byte) (val & 0x00ff);
        result[1] = (byte) ((val >> 8) & 0x00ff);

        return result;
    }

    /**
     * Packs each value through intToLSBBytes, so {300, 5} gives {0x2C, 0x01, 0x05, 0x00}; a null
     * entry throws when unboxed.
     */
    public static byte[] intArrayToLSBBytes(Integer[] vals) {
        List<Byte> result = new ArrayList<Byte>();
        int i;

        for (i = 0; i < vals.length; i++) {
            byte[] temp = intToLSBBytes(vals[i]);
            result.add(temp[0]);
            result.add(temp[1]);
        }

        byte[] resp = new byte[result.size()];
        for (i = 0; i < result.size(); i++) {
            resp[i] = result.get(i);
        }

        return resp;
    }

    /**
     * Negative input returns the fixed string below; otherwise hours are not capped at two digits,
     * so 3725 gives "01:02:05" and 360000 gives "100:00:00".
     */
    public static String formatTimeToString(long val) {
        String sec, min, hour;

        if (val < 0) {
            return "9999:99:99";
        } else {
            sec = (val % 60) + "";
            min = (val / 60 % 60) + "";
            hour = (val / 3600) + "";

            if (sec.length() < 2) {
                sec = "0" + sec;
            }
            if (min.length() < 2) {
                min = "0" + min;
            }
            if (hour.length() < 2) {
                hour = "0" + hour;
            }
        }

        return hour + ":" + min + ":" + sec;
    }

    /**
     * Ordered seconds, minutes, hours to match formatTime(int[]), which turns the array into
     * seconds since midnight.
     */
    public static int[] getCurrentTime() {
        int[] result = new int[3];
        Calendar c = Calendar.getInstance();
        result[0] = c.get(Calendar.SECOND);
        result[1] = c.get(Calendar.MINUTE);
        result[2] = c.get(Calendar.HOUR_OF_DAY);

        return result;
    }

    /**
     * Seconds since local midnight from one Calendar snapshot, from 0 to 86399.
     */
    public static int getCurrentTimeSec() {
        Calendar c = Calendar.getInstance();
        int sec = c.get(Calendar.SECOND);
        int min = c.get(Calendar.MINUTE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        return sec + min * 60 + hour * 60 * 60;
    }

    /**
     * Pads only values under 10: 7 gives "07", while 123 stays "123".
     */
    public static String fillZero(int val) {
        return val < 10 ? "0" + val : val + "";
    }

    /**
     * 将字节转化为16位二进制数，高字节在前
     */
    public static int getInt16(byte[] buf) {
        // Goes through a hex string and back, giving an unsigned 0 to 65535, so {0x01, 0x2C} gives
        // 300; a buffer under two bytes throws here.
        return hexToInteger(bytes2HexString(new byte[]{buf[0],
                buf[1]}));
    }

    /**
     * 将字节转化为16位二进制数，低字节在前
     */
    public static int getInt16LSB(byte[] buf) {
        int result = 0;
        try {
            // Swaps the two bytes before the hex round trip, so {0x2C, 0x01} gives 300; any
            // exception, such as from a short buffer, leaves the result at 0.
            result = hexToInteger(bytes2HexString(new byte[]{buf[1],
                    buf[0]}));
        } catch (Exception ex) {

        }

        return result;
    }

    public static int getInt32LSB(byte[] buf) {
        int result = 0;

        try {
            // Bytes are reversed into big-endian order: {0x01, 0, 0, 0} gives 1, and a set top bit
            // in buf[3] yields a negative int; failures return 0.
            result = hexToInteger(bytes2HexString(new byte[]{buf[3],
                    buf[2], buf[1], buf[0]}));
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Compares dotted versions part by part as numbers, so "1.10.0" is above "1.3.4". A missing or
     * empty part counts as 0.
     */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A part that is not a plain integer, such as "2b", makes parseInt throw; "1.2" and
            // "1.2.0" compare equal.
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static int hexToInteger(String hex) {
        // Parsed as a long, so eight digits with the top bit set give the same 32 bits.
        return (int) Long.parseLong(hex, 16);
    }

    private static String bytes2HexString(byte[] data) {
        String temp;
        String result = "";
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff stops sign extension, so 0xFF becomes "ff"; single digits get a
            // leading zero, giving two lowercase digits per byte.
            temp = Integer.toHexString(data[i] & 0xff);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            result += temp;
        }
        return result;
    }

    /**
     * 根据模式获得标题
     */
    public static int getMenuTitle(int appMode) {
        int titleID = 0;
        // Mode numbers without a case, such as 7 to 14 or 16, leave titleID at 0.
        switch (appMode) {
            case 0:
                titleID = R.string.menu_single;
                break;
            case 1:
                titleID = R.string.menu_multi;
                break;
            case 2:
                titleID = R.string.menu_build;
                break;
            case 3:
                titleID = R.string.menu_delay;
                break;
            case 4:
                titleID = R.string.menu_build_advance;
                break;
            case 5:
                titleID = R.string.menu_voice;
                break;
            case 6:
                titleID = R.string.menu_shake;
                break;
            case 15:
                titleID = R.string.menu_curve;
                break;
            case 17:
                titleID = R.string.menu_camera;
                break;
            case 18:
                titleID = R.string.menu_sync;
                break;
            default:
                break;
        }

        return titleID;
    }

    public static double calcPointDistance(Point p1, Point p2) {
        int xDist = p2.x - p1.x;
        int yDist = p2.y - p1.y;

        // Euclidean distance: (0, 0) to (3, 4) gives 5.0.
        return Math.sqrt(xDist * xDist + yDist * yDist);
    }

    public static String getBrand() {
        String model = Build.MODEL;

        // The device model, then " android: " and the SDK level number.
        return model + " android: " + Build.VERSION.SDK_INT;
    }

    // 实现离机模式的适配测试
    public static byte[] adaptorAppMode(byte appMode, int startTime,
                                        int endTime, int firstPointTime, int pointCount) {
        byte[] mode = new byte[]{appMode};
        byte[] bytesStartTime = formatTime(startTime);
        byte[] bytesEndTime = formatTime(endTime);
        byte[] bytesFirst = formatTime(firstPointTime);
        byte[] count = new byte[]{(byte) pointCount};
        // Layout: byte 0 holds the mode; bytes 1-3 hold the start time, 4-6 the end time and 7-9
        // the first point time, each as {sec, min, hour}; byte 10 holds the low 8 bits of the
        // point count. The 11 bytes are then padded with 9 zeros to 20.
        byte[] result = concat(mode, bytesStartTime, bytesEndTime, bytesFirst,
                count);
        int fillCount = 20 - result.length;
        if (fillCount > 0) {
            byte[] empty = new byte[fillCount];
            result = concat(result, empty);
        }

        return result;
    }

    // 不需要参数的适配
    public static byte[] adaptorAppModeWithNoParam(int appMode) {
        // Same 20-byte size as adaptorAppMode, with only byte 0 set and the rest zero.
        byte[] result = new byte[20];
        result[0] = (byte) appMode;
        return result;
    }

    /**
     * Each duration becomes three {hundredths, sec, min} bytes via formatTimeByMillisec: [63500,
     * 1000] gives {50, 3, 1, 0, 1, 0}, followed by padding.
     */
    public static byte[] formatCurveDuration(List<Integer> values) {
        byte[] result = new byte[0];
        int i;

        for (i = 0; i < values.size(); i++) {
            byte[] duration = formatTimeByMillisec(values.get(i));
            result = concat(result, duration);
        }
        // Pads to 18 bytes, room for six durations; more than six give a longer array, since
        // nothing is cut.
        int count = 18 - result.length;
        if (count > 0) {
            byte[] empty = new byte[count];
            result = concat(result, empty);
        }

        return result;
    }

    /**
     * Two bytes per interval via intArrayToLSBBytes, padded to 10 bytes for five values: [300, 5]
     * gives {0x2C, 0x01, 0x05, 0x00} and six zeros; longer lists are not cut.
     */
    public static byte[] formatCurveIntervals(List<Integer> values) {
        Integer[] data = new Integer[values.size()];
        byte[] result = intArrayToLSBBytes(values.toArray(data));
        int count = 10 - result.length;
        if (count > 0) {
            byte[] empty = new byte[count];
            result = concat(result, empty);
        }

        return result;
    }

    public static byte[] concat(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        // copyOf lengthens first with zeros, then each later array is copied in order over them:
        // concat({1}, {2, 3}) gives {1, 2, 3}.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    // 将一个字节内的某一位置0（低位为第0位）
    public static byte bitTo0(byte val, byte bit) {
        // Clearing bit 2 of 0x0F gives 0x0B; bit numbers 8 to 31 leave the byte unchanged.
        return (byte) (val & (~(1 << bit)));
    }

    // 将一个字节内的某一位置1（低位为第0位）
    public static byte bitTo1(byte val, byte bit) {
        // Setting bit 3 of 0x00 gives 0x08; bit numbers 8 to 31 fall outside the byte and are
        // dropped by the cast.
        return (byte) (val | (1 << bit));
    }
}
