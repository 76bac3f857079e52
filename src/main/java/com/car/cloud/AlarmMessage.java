/*
 * Holds one message record as plain public fields with no behaviour. The first group mirrors the
 * t_msg columns. The second group keeps its defaults unless something fills it from the message
 * content.
 */
package com.car.cloud;

import com.car.control.share.Attachment;

import java.util.ArrayList;
import java.util.List;

/** A cloud message row of t_msg; "forum" messages also carry the fields parsed from content. */
public class AlarmMessage {
    public long id;
    public String from;
    public String to;
    public long msgIndex;
    public String content;
    public long sendTime;
    public String msgType = "";
    public String download;
    public int sentDone;

    public long commentId;
    public long forumId;
    public long postId;
    public String uid;
    public String author;
    public String authorImg;
    public long authorId;
    public String msg;
    public String thumbUrl;
    public long atId;
    public String atAuthor;
    public long time;
    /**
     * Starts as an empty list, never null, so readers can iterate it without a check.
     */
    public List<Attachment> attachments = new ArrayList<>();
}
