package com.velbevel.data;

import java.io.Serializable;

/**
 * Serializable holder of one account's fields, all strings, from id and user_name through three
 * image fields to date_created.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 4922457611128435893L;
    public String id;
    public String user_name;
    public String password;
    public String nick_name;
    public String autocode;
    public String state;
    public String email;
    public String mobile;
    public String url;
    public String image;
    public String mid_image;
    public String sma_image;
    public String date_created;
}
