/*
 * Two integer lists named like EntryCurve's pointArray and intervalArray, both starting empty.
 */
package com.minotro.magicaca.entry;

import java.util.ArrayList;
import java.util.List;

public class EntryShotParam {
    public List<Integer> pointArray = new ArrayList<>();  // 时间数组
    public List<Integer> intervalArray = new ArrayList<>();  // 快门间隔数组
}
