/*
 * Reads one attachment entry of a forum message from JSON.
 */
package com.car.control.share;

import org.json.JSONObject;

/** A file attached to a forum message: {"type": ..., "url": ...}. */
public class Attachment {
    public String type;
    public String url;

    /** Returns null when the entry names no url. */
    public static Attachment fromJson(JSONObject json) {
        // optString gives "" for a missing key, so an entry without url is rejected and a missing
        // type becomes "".
        String url = json.optString("url");
        if (url.isEmpty()) {
            return null;
        }
        Attachment attachment = new Attachment();
        attachment.type = json.optString("type");
        attachment.url = url;
        return attachment;
    }
}
