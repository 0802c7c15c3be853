/*
 * Shows the animated GIF at a URL. setImageUrl stores the URL in mUrl and asks the loader for the
 * bytes. The callback then decodes them into a GifDrawable and sets it. If the bytes fail to
 * decode, the previous image stays and a warning is logged.
 */
package me.banter.android.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * ImageView that shows the animated GIF at a URL, fetched through a GifLoader. Only the answer
 * for the URL set last is shown.
 */
public class NetworkGifImageView extends ImageView {

    private String mUrl;

    public NetworkGifImageView(Context context) {
        super(context);
    }

    public NetworkGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkGifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(final String url, GifLoader loader) {
        mUrl = url;
        loader.get(url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] gif) {
                // Drops an answer for a URL that a later setImageUrl call has replaced, so a slow
                // earlier answer cannot overwrite the newer image.
                if (!url.equals(mUrl)) {
                    return;
                }
                try {
                    setImageDrawable(new GifDrawable(gif));
                } catch (IOException e) {
                    Log.w("NetworkGifImageView", "Could not decode GIF " + url, e);
                }
            }
        });
    }
}
