/*
 * Repeats ECurveDelete's onCurveDelete signature and adds a callback receiving the loaded
 * EntryCurve.
 */
package com.minotro.magicaca.protocol;

import com.minotro.magicaca.entry.EntryCurve;
import com.minotro.magicaca.entry.EntryCurveStore;

public interface ECurveLoadDelegate {

    // 删除曲线
    void onCurveDelete(EntryCurveStore delete);

    // 装载曲线
    void onCurveLoadSuccess(EntryCurve load);
}
