/*
 * A user record whose equality and hash depend on the username alone; id, access token and access
 * flag are ignored, so two copies with one name are equal.
 */
package com.larvalabs.myapps.model;

public class JsonUser {
    public long id;
    public String username;
    public String accessToken;
    public boolean hasAccess;

    public JsonUser(String username, boolean hasAccess) {
        this.username = username;
        this.hasAccess = hasAccess;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JsonUser jsonUser = (JsonUser) o;

        // Two null usernames count as equal.
        if (username != null ? !username.equals(jsonUser.username) : jsonUser.username != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return username != null ? username.hashCode() : 0;
    }
}
