/*
 * Holds one chat message; an id of -1 marks a message built on the device and not yet given a
 * server id, and equality then falls back from id to text plus author.
 */
package com.larvalabs.myapps.model;

import java.util.Date;

public class JsonMessage {

    /**
     * -1 is the marker isNew checks; the constructor leaves it unchanged.
     */
    public long id = -1;
    public JsonUser user;
    public String message;
    public Date createDate;
    public boolean localMessage = false;
    public String imageUrl;
    public String imageThumbUrl;
    public int likeCount;
    public boolean userDidLike;

    public JsonMessage(JsonUser user, String message, Date createDate) {
        this.user = user;
        this.message = message;
        this.createDate = createDate;
        localMessage = true;
    }

    public boolean isMyMessage(String username) {
        return username != null && user != null ? username.equals(user.username) : false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JsonMessage that = (JsonMessage) o;

        // Example: a local message (id -1) with text "hi" by user42 equals a server copy with id
        // 57, the same text and the same username; two server messages with ids 57 and 58 differ
        // even when their text matches.
        return isNew() || that.isNew() ? messageEqual(this.message, that.message) && this.user.equals(that.user) : this.id == that.id;
    }

    private boolean messageEqual(String msg1, String msg2) {
        return msg1 != null && msg2 != null ? msg1.equals(msg2) : msg1 == msg2;
    }

    public boolean isNew() {
        return id == -1;
    }

    /**
     * Hashes the text alone, which a local echo shares with its server copy, so that it agrees
     * with equals. A null text gives 0.
     */
    @Override
    public int hashCode() {
        return message != null ? message.hashCode() : 0;
    }
}
