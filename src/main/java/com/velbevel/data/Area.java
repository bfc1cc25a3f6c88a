/*
 * Plain holder of a name and four coordinate bounds, all kept as strings.
 */
package com.velbevel.data;

public class Area {
    public String max_latitude;
    public String max_longitude;
    public String min_latitude;
    public String min_longitude;
    public String name;
}
