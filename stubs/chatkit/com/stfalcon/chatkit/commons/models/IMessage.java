/* Stands in for ChatKit's IMessage, which no registry here serves: what the adapter stand-in reads. */
package com.stfalcon.chatkit.commons.models;

public interface IMessage {
    /**
     * ChatKit's IMessage also declares getId and getCreatedAt; this stub asks only for text and
     * user.
     */
    String getText();

    IUser getUser();
}
