package com.evrebex.liblink.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps handed from the camera screen to the photo's edit view, by key (the photo's path,
 * "enhance", "enhance_cut"). Clearing drops the entries without recycling them.
 */
public class ImageCache {

    private static final ImageCache instance = new ImageCache();

    private final Map<String, Bitmap> images = new HashMap<>();

    public static ImageCache getInstance() {
        return instance;
    }

    public synchronized Bitmap get(String key) {
        return images.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        images.put(key, bitmap);
    }

    public synchronized void remove(String key) {
        images.remove(key);
    }

    public synchronized void clear() {
        images.clear();
    }
}
