/*
 * Represents an account as a username, numeric id, avatar URI and bio. It is built from server
 * maps or Android Bundles and can be written back to a Bundle. Two instances with id 7 but
 * different usernames compare equal and land in the same hash bucket.
 */
package me.banter.android.models;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class User implements Serializable {
    private String username;
    private int id;
    private String avatar_uri;
    private String bio;

    public static List<User> parseRawList(List<Map<Object,Object>> userInfoList) {
        ArrayList<User> tmp = new ArrayList<User>(userInfoList.size());
        for (Map<Object,Object> userData : userInfoList) {
            User u = new User(userData);
            tmp.add(u);
        }

        return tmp;
    }

    public User(Map<Object, Object> data) {
        this.username = (String)data.get("username");
        // The id may arrive as a numeric string or a JSON number. A non-numeric string throws
        // NumberFormatException, and a missing id throws NullPointerException.
        Object idObj = data.get("id");
        if (idObj instanceof String) {
            this.id = Integer.parseInt((String)idObj);
        } else {
            this.id = ((Number)data.get("id")).intValue();
        }
        this.avatar_uri = (String)data.get("avatar_uri");
        this.bio = (String)data.get("bio");
    }

    public User(Bundle bundle) {
        this.username = bundle.getString("username");
        // Reads the id under "userId", the key toBundle writes, so a round trip keeps all four
        // fields; a missing id reads as 0.
        this.id = bundle.getInt("userId");
        this.avatar_uri = bundle.getString("avatar_uri");
        this.bio = bundle.getString("bio");
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("username", this.username);
        b.putInt("userId", this.id);
        b.putString("avatar_uri", this.avatar_uri);
        b.putString("bio", this.bio);
        return b;
    }

    public String getUsername() {
        return this.username;
    }

    public String getBio() {
        return this.bio;
    }

    public void setBio(String newBio) {
        this.bio = newBio;
    }

    public String getAvatarUrl() {
        return this.avatar_uri;
    }

    public int getId() {
        return this.id;
    }

    public String toString() {
        return String.format("[user] username: %s, id: %d",this.username, this.id);
    }

    /**
     * Equality is by id only, and so is the hash code.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof User) && this.id == ((User)obj).id;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    /**
     * This overload is picked when the argument's static type is User. It skips the type check, so
     * a null argument throws NullPointerException.
     */
    public boolean equals(User user) {
        return this.id == user.id;
    }
}
