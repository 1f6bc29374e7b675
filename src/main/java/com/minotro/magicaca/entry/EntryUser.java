package com.minotro.magicaca.entry;

/**
 * 用户数据
 */
public class EntryUser {
    /**
     * User record; id is -1 until set, and the strings default to empty.
     */
    public int id = -1;
    public String name = "";  // 用户名
    public String password = "";  // 密码
    public String date = "";  // 注册时间
}
