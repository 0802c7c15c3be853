package me.banter.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * AlertDialog builder whose custom content view is set with setCustomView.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    public CustomDialogBuilder(Context context) {
        super(context);
    }

    public CustomDialogBuilder setCustomView(View view) {
        setView(view);
        return this;
    }
}
