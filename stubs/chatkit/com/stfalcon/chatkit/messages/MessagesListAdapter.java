/* Stands in for ChatKit's MessagesListAdapter, which no registry here serves. It holds the messages,
   newest first, and shows each one's text, oldest at the top: the user's own at the right, incoming
   ones at the left. It shows no avatars, so it loads no images. */
package com.stfalcon.chatkit.messages;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ChatKit's adapter is a RecyclerView adapter, not a BaseAdapter.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends BaseAdapter {
    private final String senderId;
    private final List<MESSAGE> items = new ArrayList<>();

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
    }

    /**
     * The scroll flag is ignored here; in ChatKit, true scrolls the list to the new message.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyDataSetChanged();
    }

    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(older);
        }
        items.addAll(older);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MESSAGE getItem(int position) {
        return items.get(items.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        MESSAGE message = getItem(position);
        boolean own = senderId.equals(message.getUser().getId());
        view.setText(message.getText());
        view.setTextColor(Color.BLACK);
        view.setGravity(own ? Gravity.END : Gravity.START);
        view.setBackgroundColor(own ? 0xFFDCF8C6 : Color.WHITE);
        return view;
    }
}
