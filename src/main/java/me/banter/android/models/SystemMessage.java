/*
 * Plain holder that pairs display text with the listener to run on click.
 */
package me.banter.android.models;

import android.view.View;

public class SystemMessage {
    public String text;
    public View.OnClickListener onClickListener;
}
