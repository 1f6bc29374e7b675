package com.minotro.magicaca.protocol;

/**
 * Added and changed report coordinates, while deleted reports only the index.
 */
public interface ECurvePointDelegate {
    void onCurveSettingPointAdded(int xVal, int yVal);

    void onCurveSettingPointDeleted(int index);

    void onCurveSettingPointChanged(int xVal);

    void onCurveSettingPointValueChanged(int index, int xVal, int yVal);
}
