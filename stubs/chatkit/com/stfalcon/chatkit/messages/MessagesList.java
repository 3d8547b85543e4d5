/* Stands in for ChatKit's MessagesList, which no registry here serves: a plain list view. */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ChatKit's MessagesList is a RecyclerView; this one is a ListView.
 */
public class MessagesList extends ListView {
    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
