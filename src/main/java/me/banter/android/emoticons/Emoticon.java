/*
 * Holds one emoticon entry filled in by Gson, plus its decoded bitmap once loaded.
 */
package me.banter.android.emoticons;

import android.graphics.Bitmap;

public class Emoticon {

    public String key;

    public String text;

    public String url;

    public Bitmap image;

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
