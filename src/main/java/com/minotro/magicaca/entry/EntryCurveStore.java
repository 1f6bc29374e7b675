/*
 * Saved curve record: title, content, date, shot gap, start and end times, account name and
 * points; both ids start at -1.
 */
package com.minotro.magicaca.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存好的设定曲线
 */
public class EntryCurveStore {
    public int id = -1;
    public int uid = -1;
    public String title = "";  // 设定名称
    public String content = "";  // 设定内容
    public String date = "";  // 记录时间
    public int gap = 1;  // 拍摄间隔
    public int startTiem = 0;  // 开始时间
    public int endTime = 0;  // 结束时间
    public String username = "";  // 账户名

    public List<EntryCurvePoint> points = new ArrayList<>();
}
