/*
 * Carries an image's size; the constructor takes height first, then width.
 */
package me.banter.android.events;

public class PresentImageOptionsEvent {

    public final int imageHeight;

    public final int imageWidth;

    public PresentImageOptionsEvent(int imageHeight, int imageWidth) {
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
    }
}
