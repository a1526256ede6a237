/*
 * Backs the image loader's memory cache with an LRU map keyed by URL, whose size limit is counted
 * in bitmap bytes.
 */
package com.gallarex.awhmcs2.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for the image loader, sized in bytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counting bytes instead of entries makes maxBytes a byte budget: a 100x100 ARGB_8888
        // bitmap weighs 40,000.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
