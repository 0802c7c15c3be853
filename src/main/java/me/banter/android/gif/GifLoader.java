/*
 * Answers a request for a URL from the cache when it can, calling the listener at once on the
 * caller's thread. On a miss it queues a GET. The raw body of the answer is stored in the cache
 * and then passed on to the same listener.
 */
package me.banter.android.gif;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Fetches GIF bytes over HTTP with Volley, keeping them in a GifCache that answers repeat requests.
 * Answers arrive on the main thread.
 */
public class GifLoader {

    public interface GifCache {
        byte[] getGifDrawable(String url);
        void putGifDrawable(String url, byte[] gif);
    }

    private final RequestQueue mRequestQueue;
    private final GifCache mCache;

    public GifLoader(RequestQueue requestQueue, GifCache cache) {
        mRequestQueue = requestQueue;
        mCache = cache;
    }

    public void get(final String url, final Response.Listener<byte[]> listener) {
        // A hit returns before anything is queued, so the network is used only for URLs the cache
        // does not hold.
        byte[] cached = mCache.getGifDrawable(url);
        if (cached != null) {
            listener.onResponse(cached);
            return;
        }
        mRequestQueue.add(new GifRequest(url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] gif) {
                // The bytes are stored before the listener runs, so any later get for this URL is
                // a hit. Two misses for the same URL before the first answer arrives each fetch
                // it.
                mCache.putGifDrawable(url, gif);
                listener.onResponse(gif);
            }
        }));
    }

    private static class GifRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;

        GifRequest(String url, Response.Listener<byte[]> listener) {
            super(Method.GET, url, null);
            mListener = listener;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // The whole body is returned as-is; the cache headers let Volley's own HTTP cache
            // apply to the request as well.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] gif) {
            mListener.onResponse(gif);
        }
    }
}
