/* Stands in for ChatKit's MessageInput, which no registry here serves: a text field and a send button.
   The field is cleared when the listener takes the text. */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    private InputListener inputListener;

    /**
     * Unlike ChatKit's, this input reads none of its custom attributes and has no attachment
     * button; attrs goes only to LinearLayout.
     */
    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        final EditText text = new EditText(context);
        Button send = new Button(context);
        send.setText("Send");
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputListener != null && text.length() > 0 && inputListener.onSubmit(text.getText())) {
                    text.setText("");
                }
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }
}
