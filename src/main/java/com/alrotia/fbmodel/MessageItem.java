package com.alrotia.fbmodel;

/**
 * One chat message under "Messages/<groupId>" in the Firebase tree. type is "text", "picture",
 * "video" or "audio"; the media fields hold URLs and duration is in milliseconds.
 */
public class MessageItem {

    public String userId;
    public String type;
    public String text;
    public String picture;
    public String thumbnail;
    public String video;
    public String audio;
    public long duration;
    public String date;

    public MessageItem() {
    }
}
