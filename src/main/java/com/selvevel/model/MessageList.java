/*
 * Carries one entry of a monitoring message list, its message ID and message key, each read and
 * set through plain accessors.
 */
package com.selvevel.model;

public class MessageList {
    private String messageID;
    private String messageKey;

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }
}
