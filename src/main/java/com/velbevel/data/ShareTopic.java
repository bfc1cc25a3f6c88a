/*
 * Plain holder pairing content text with a long curTime value.
 */
package com.velbevel.data;

public class ShareTopic {
    public String content;
    public long curTime;
}
