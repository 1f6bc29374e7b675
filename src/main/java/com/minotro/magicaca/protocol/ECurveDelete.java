/*
 * One callback handing over the stored curve to delete.
 */
package com.minotro.magicaca.protocol;

import com.minotro.magicaca.entry.EntryCurveStore;

public interface ECurveDelete {

    // 删除曲线
    void onCurveDelete(EntryCurveStore delete);
}
