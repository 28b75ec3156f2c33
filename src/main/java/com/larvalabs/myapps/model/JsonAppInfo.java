/*
 * Pairs a name with a package name; AppChatService.joinRooms sends arrays of these.
 */
package com.larvalabs.myapps.model;

public class JsonAppInfo {

    public String name;
    public String packageName;

    public JsonAppInfo(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }
}
