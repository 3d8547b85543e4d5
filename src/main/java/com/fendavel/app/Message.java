/*
 * Chat message record that the list adapter reads: text and author are exposed, while id and
 * createdAt are only stored.
 */
package com.fendavel.app;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.Date;

public class Message implements IMessage {
    String id;
    String text;
    Date createdAt;
    Author author;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Author getUser() {
        return author;
    }
}
