package com.torlatec.ironking.model;

/**
 * One feedback message as the server sends it. userType: 1 the app's user, 2 support.
 * msgType: 1 text, 2 image, 3 voice. msgInfo is the text, or the file name under
 * /im/uploads/&lt;user&gt;/ for an image or a voice. pubTime is epoch milliseconds; voiceTime is
 * the voice length in seconds.
 */
public class FeedBackTable {

    private int userType;
    private int msgType;
    private String msgInfo;
    private long pubTime;
    private int voiceTime;

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public long getPubTime() {
        return pubTime;
    }

    public int getVoiceTime() {
        return voiceTime;
    }
}
