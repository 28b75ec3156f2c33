/*
 * Plain field holder that AppChatService.getRooms and markMessagesSeen return as arrays.
 */
package com.larvalabs.myapps.model;

public class JsonChatRoom {

    public String name;
    public long id;
    public String packageName;
    public long numberUsers;
    public long numberMessages;
    public long numberNewMessagesForUser;
}
