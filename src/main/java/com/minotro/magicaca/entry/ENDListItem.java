/*
 * An int value with a title; ENDListDelegate receives one on selection.
 */
package com.minotro.magicaca.entry;

public class ENDListItem {
    public int val = 0;
    public String title = "";

    public ENDListItem(int val, String title) {
        this.val = val;
        this.title = title;
    }
}
