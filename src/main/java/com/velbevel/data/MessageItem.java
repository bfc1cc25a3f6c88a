/*
 * Serializable holder for one feed message. HomeActivity appends lists of these to its feed and
 * reads attach_type and attach when a row's menu is used. topicStat nests that message's counters.
 */
package com.velbevel.data;

import java.io.Serializable;

public class MessageItem implements Serializable {
    private static final long serialVersionUID = -7992365124139885442L;
    public String topicid;
    public String userid;
    public String orignal_id;
    public String content_ref;
    public String content;
    public String site;
    public String nick_name;
    public String nick_name_ref;
    public String date_created;
    public String image;
    public String attach;
    public int attach_type;
    public String mid_image;
    public String attach_small;
    public String attach_src;
    /**
     * Set to -1 by HomeActivity before the item is handed to CommentActivity.
     */
    public int is_attention;
    public TopicStat topicStat;
}
