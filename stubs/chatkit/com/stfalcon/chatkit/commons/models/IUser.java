/* Stands in for ChatKit's IUser, which no registry here serves: what the adapter stand-in reads. */
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    /**
     * ChatKit's IUser also declares getName and getAvatar; only getId is required here.
     */
    String getId();
}
