/*
 * Chat participant record whose package-private fields are filled in directly; only its id is
 * exposed.
 */
package com.fendavel.app;

import com.stfalcon.chatkit.commons.models.IUser;

public class Author implements IUser {
    String id;
    String name;
    String avatar;

    @Override
    public String getId() {
        return id;
    }
}
