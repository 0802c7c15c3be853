package me.banter.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Root layout that reports the soft keyboard showing and hiding, judged from its own height
 * shrinking below (or growing back to) the tallest height seen at the current width.
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {

    public interface IKeyboardChanged {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden();
    }

    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    private final List<IKeyboardChanged> mListeners = new ArrayList<>();
    private int mFullHeight;
    private boolean mKeyboardShown;

    public KeyboardAwareRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width means a rotation or first layout, so the height is taken as the full one.
        if (w != oldw || h > mFullHeight) {
            mFullHeight = h;
        }
        int keyboardHeight = mFullHeight - h;
        if (keyboardHeight > KEYBOARD_MIN_HEIGHT_DP * getResources().getDisplayMetrics().density) {
            mKeyboardShown = true;
            for (IKeyboardChanged listener : new ArrayList<>(mListeners)) {
                listener.onKeyboardShown(keyboardHeight);
            }
        } else if (mKeyboardShown) {
            mKeyboardShown = false;
            for (IKeyboardChanged listener : new ArrayList<>(mListeners)) {
                listener.onKeyboardHidden();
            }
        }
    }
}
