/*
 * Plain holder for one comment: a long comment_id plus four string fields.
 */
package com.velbevel.data;

public class CommentItem {
    public long comment_id;
    public String id;
    public String content;
    public String nick_name;
    public String time;
}
