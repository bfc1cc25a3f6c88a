/*
 * Serializable holder of three strings: name, title and result.
 */
package com.velbevel.data;

import java.io.Serializable;

public class Theme implements Serializable {
    private static final long serialVersionUID = -533658033960487115L;
    public String name;
    public String title;
    public String result;
}
