package com.zenrarex.xkguard.commonlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zenrarex.xkbrowser.xkSafeFileMan;

/**
 * Browser thumbnails (keys Tab<n>, His<n>, Book<n>) from memory, else from the file xkSafeFileMan
 * keeps under the same name.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();

    public ImageLoader(Context context) {
    }

    public void DisplayImage(String key, ImageView imageView) {
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap == null) {
            bitmap = xkSafeFileMan.GetLoadImage(key);
            memoryCache.put(key, bitmap);
        }
        imageView.setImageBitmap(bitmap);
    }

    public void setDisplayBitmap(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
