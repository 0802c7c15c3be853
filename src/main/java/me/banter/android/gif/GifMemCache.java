package me.banter.android.gif;

import android.util.LruCache;

public class GifMemCache extends LruCache<String, byte[]> implements GifLoader.GifCache {

    /**
     * Initialize a default GIF byte[] size for the LruCache to be 1/8th of max memory
     */
    public GifMemCache(){
        // maxMemory is in bytes; dividing by 1024 gives kilobytes, so a 64 MB heap yields an 8192
        // KB cache.
        this((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
    }

    public GifMemCache(int size) {
        super(size);
    }

    /**
     * Measure GIF byte array cache size in kilobytes rather than bytes
     **/
    @Override
    protected int sizeOf(String key, byte[] gif) {
        // Units must match the constructor's kilobyte size; files under 1 KB count as 0 and never
        // push others out.
        return gif.length / 1024;
    }

    @Override
    public byte[] getGifDrawable(String gifUrl) {
        return get(gifUrl);
    }

    @Override
    public void putGifDrawable(String gifUrl, byte[] gif) {
        put(gifUrl, gif);
    }

    /**
     * @return Pretty string with stats for gif cache
     */
    public final synchronized String getStats(){
        int totalAccesses = hitCount() + missCount();
        return String.format(
                "GifMemCache[size=%d,maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                size(), maxSize(), hitCount(), missCount(),
                (totalAccesses == 0) ? 0 : 100 * hitCount() / totalAccesses);
    }
}
