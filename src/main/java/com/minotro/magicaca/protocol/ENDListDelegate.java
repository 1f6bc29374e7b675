/*
 * Reports changes in list visibility and the ENDListItem that was selected.
 */
package com.minotro.magicaca.protocol;

import com.minotro.magicaca.entry.ENDListItem;

public interface ENDListDelegate {

    void onNDVisibleChanged(boolean isShow);

    void onNDItemSelected(ENDListItem item);

}
