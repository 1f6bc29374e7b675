package com.minotro.magicaca.protocol;

/**
 * Added reports coordinates, changed and deleted report the point's index, and a value change
 * reports both.
 */
public interface ECurvePointDelegate {
    void onCurveSettingPointAdded(int xVal, int yVal);

    void onCurveSettingPointDeleted(int index);

    void onCurveSettingPointChanged(int index);

    void onCurveSettingPointValueChanged(int index, int xVal, int yVal);
}
