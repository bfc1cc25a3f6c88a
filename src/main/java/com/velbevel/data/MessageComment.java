/*
 * Serializable holder for one comment on a message, with text, nick_name, date_created and
 * attachment fields; attach_type is its only int and comment_id its only long.
 */
package com.velbevel.data;

import java.io.Serializable;

public class MessageComment implements Serializable {
    private static final long serialVersionUID = 6243316068488583766L;
    public long comment_id;
    public String id;
    public String orignal_id;
    public String topicid;
    public String content_text;
    public String content;
    public String site;
    public String nick_name;
    public String date_created;
    public String image;
    public String attach;
    public String mid_image;
    public String attach_small;
    public String attach_src;
    public int attach_type;
}
