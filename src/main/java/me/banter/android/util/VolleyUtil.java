/*
 * On the first getInstance call, builds one Volley request queue from the application context and
 * one GifLoader that uses that queue and a GifMemCache. The synchronized getter stops two
 * concurrent first calls from building two of each.
 */
package me.banter.android.util;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import me.banter.android.BanterApplication;
import me.banter.android.gif.GifLoader;
import me.banter.android.gif.GifMemCache;

/**
 * Holds the app's one Volley request queue and the GIF loader that uses it.
 */
public class VolleyUtil {

    private static VolleyUtil sInstance;

    private final RequestQueue mRequestQueue;
    private final GifLoader mGifLoader;

    private VolleyUtil() {
        mRequestQueue = Volley.newRequestQueue(BanterApplication.getInstance());
        mGifLoader = new GifLoader(mRequestQueue, new GifMemCache());
    }

    public static synchronized VolleyUtil getInstance() {
        if (sInstance == null) {
            sInstance = new VolleyUtil();
        }
        return sInstance;
    }

    public GifLoader getGifLoader() {
        return mGifLoader;
    }
}
