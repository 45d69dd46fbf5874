/*
 * Keeps recently used GIF byte buffers in memory by integer key, evicting the least recently used
 * once their total passes one eighth of the heap limit, all measured in kilobytes; callers share
 * one instance from getInstance.
 */
package org.appcelerator.titanium.util;

import androidx.collection.LruCache;

public class GifCache extends LruCache<Integer, byte[]> {
    protected static GifCache _instance;

    private static final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
    private static final int cacheSize = maxMemory / 8;

    public static GifCache getInstance() {
        if (_instance == null) {
            _instance = new GifCache();
        }
        return _instance;
    }

    public GifCache() {
        super(cacheSize);
    }

    @Override
    protected int sizeOf(Integer key, byte[] buffer) {

        // Rounds down to whole kilobytes, so a buffer under 1024 bytes counts as zero toward the
        // limit.
        return buffer.length / 1024;
    }
}
