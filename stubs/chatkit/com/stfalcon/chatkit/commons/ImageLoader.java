/* Stands in for ChatKit's ImageLoader, which no registry here serves: only what Chat calls. */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
