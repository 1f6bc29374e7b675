/*
 * Reports a ViewMenuItem's switch changing, with the item and its new value.
 */
package com.minotro.magicaca.protocol;

import com.minotro.magicaca.component.menu.ViewMenuItem;

public interface EMenuItemDelegate {

    void onMenuItemSwitchChanged(ViewMenuItem target, boolean val);
}
