/*
 * Three strings for a title, a date and a time, all null until assigned.
 */
package com.minotro.magicaca.entry;

public class EInfoBlock {
    public String title;
    public String date;
    public String time;
}
