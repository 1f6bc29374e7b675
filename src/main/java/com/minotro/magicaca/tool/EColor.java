/*
 * Three opaque ARGB colours: a mid grey, a blue and a darker grey.
 */
package com.minotro.magicaca.tool;

import android.graphics.Color;

public class EColor {
    public static final int COLOR_TEXT = Color.argb(255, 95, 95, 95);
    public static final int COLOR_SHUTTER = Color.argb(255, 31, 164, 249);
    public static final int COLOR_POPUP_WINDOW = Color.argb(255, 44, 44, 44);
}
