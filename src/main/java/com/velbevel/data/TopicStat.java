package com.velbevel.data;

import java.io.Serializable;

/**
 * Serializable counters carried in MessageItem.topicStat; every count is held as a string, not a
 * number.
 */
public class TopicStat implements Serializable {
    private static final long serialVersionUID = -6135816877283604499L;
    public String count_zt;
    public String count_sc;// 收藏数
    public String count_pl;// 评论数
}
