// Stand-in for EnhancedListView (de.timroes): a ListView whose rows are dismissed by a sideways swipe
// (or by delete(int)), offering the dismiss's Undoable in an undo popup until it hides.
package de.timroes.android.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EnhancedListView extends ListView {

    /**
     * Only SINGLE_POPUP exists here; EnhancedListView also offers MULTILEVEL_POPUP and
     * COLLAPSED_POPUP.
     */
    public enum UndoStyle { SINGLE_POPUP }

    public enum SwipeDirection { BOTH, START, END }

    public interface OnDismissCallback {
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public interface OnShouldSwipeCallback {
        boolean onShouldSwipe(EnhancedListView listView, int position);
    }

    public static abstract class Undoable {
        public abstract void undo();

        public String getTitle() {
            return null;
        }

        /** Called once the undo can no longer be taken. */
        public void discard() {
        }
    }

    private OnDismissCallback mDismissCallback;
    private OnShouldSwipeCallback mShouldSwipeCallback;
    private UndoStyle mUndoStyle = UndoStyle.SINGLE_POPUP;
    private SwipeDirection mSwipeDirection = SwipeDirection.BOTH;
    private boolean mSwipeEnabled;
    private boolean mRequireTouchBeforeDismiss = true;
    private int mUndoHideDelay = 5000;

    private Undoable mUndoable;
    private boolean mTouchedSinceUndo;
    private PopupWindow mUndoPopup;
    private TextView mUndoTitle;
    private final Runnable mHideUndo = new Runnable() {
        @Override
        public void run() {
            discardUndo();
        }
    };

    private final int mSlop;
    private final int mFlingVelocity;
    private float mDownX;
    private float mDownY;
    private int mDownPosition;
    private View mDownView;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public EnhancedListView(Context context) {
        this(context, null);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mSlop = vc.getScaledTouchSlop();
        mFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
    }

    public void setDismissCallback(OnDismissCallback callback) {
        mDismissCallback = callback;
    }

    public void setShouldSwipeCallback(OnShouldSwipeCallback callback) {
        mShouldSwipeCallback = callback;
    }

    /**
     * Stored but never read, so every dismiss acts as SINGLE_POPUP.
     */
    public void setUndoStyle(UndoStyle undoStyle) {
        mUndoStyle = undoStyle;
    }

    public void setSwipeDirection(SwipeDirection direction) {
        mSwipeDirection = direction;
    }

    public void enableSwipeToDismiss() {
        // Unlike EnhancedListView, this does not throw IllegalStateException when no dismiss
        // callback is set yet; a swipe with none fails later in delete.
        mSwipeEnabled = true;
    }

    public void setUndoHideDelay(int hideDelay) {
        mUndoHideDelay = hideDelay;
    }

    /** When true, the undo popup starts its hide delay only after the list is touched again. */
    public void setRequireTouchBeforeDismiss(boolean requireTouch) {
        mRequireTouchBeforeDismiss = requireTouch;
    }

    /** Dismisses the item at this adapter position (header views not counted), as a swipe would. */
    public void delete(int position) {
        // There is no slide-out or collapse animation and no check that a dismiss callback is set:
        // a null callback throws NullPointerException here, where EnhancedListView throws
        // IllegalStateException.
        Undoable undoable = mDismissCallback.onDismiss(this, position);
        if (undoable != null) {
            showUndo(undoable);
        }
    }

    /** Hides the undo popup and discards the pending Undoable, if any. */
    public void discardUndo() {
        removeCallbacks(mHideUndo);
        if (mUndoPopup != null) {
            mUndoPopup.dismiss();
        }
        Undoable undoable = mUndoable;
        mUndoable = null;
        if (undoable != null) {
            undoable.discard();
        }
    }

    private void undo() {
        removeCallbacks(mHideUndo);
        mUndoPopup.dismiss();
        Undoable undoable = mUndoable;
        mUndoable = null;
        if (undoable != null) {
            undoable.undo();
        }
    }

    private void showUndo(Undoable undoable) {
        // SINGLE_POPUP: a new dismiss ends the chance to undo the previous one
        discardUndo();
        mUndoable = undoable;
        if (mUndoPopup == null) {
            Context context = getContext();
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackgroundColor(0xE0303030);
            layout.setPadding(2 * pad, pad, pad, pad);
            mUndoTitle = new TextView(context);
            mUndoTitle.setTextColor(Color.WHITE);
            mUndoTitle.setPadding(0, 0, 2 * pad, 0);
            layout.addView(mUndoTitle);
            Button undoButton = new Button(context);
            undoButton.setText("Undo");
            undoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    undo();
                }
            });
            layout.addView(undoButton);
            mUndoPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mUndoTitle.setText(undoable.getTitle());
        if (getWindowToken() != null) {
            mUndoPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                    (int) (16 * getResources().getDisplayMetrics().density));
        }
        mTouchedSinceUndo = false;
        if (!mRequireTouchBeforeDismiss) {
            postDelayed(mHideUndo, mUndoHideDelay);
        }
    }

    private boolean isAllowed(float dx) {
        if (mSwipeDirection == SwipeDirection.BOTH) {
            return true;
        }
        boolean towardStart = (dx < 0) != (getLayoutDirection() == LAYOUT_DIRECTION_RTL);
        return towardStart == (mSwipeDirection == SwipeDirection.START);
    }

    private boolean canSwipe(int listPosition) {
        int position = listPosition - getHeaderViewsCount();
        return position >= 0 && position < getCount() - getHeaderViewsCount() - getFooterViewsCount()
                && (mShouldSwipeCallback == null || mShouldSwipeCallback.onShouldSwipe(this, position));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mUndoable != null && mRequireTouchBeforeDismiss && !mTouchedSinceUndo) {
            mTouchedSinceUndo = true;
            postDelayed(mHideUndo, mUndoHideDelay);
        }
        if (!mSwipeEnabled) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mDownView = mDownPosition == INVALID_POSITION ? null
                        : getChildAt(mDownPosition - getFirstVisiblePosition());
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownView == null) {
                    break;
                }
                mVelocityTracker.addMovement(ev);
                float dx = ev.getX() - mDownX;
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
                        && isAllowed(dx) && canSwipe(mDownPosition)) {
                    mSwiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    float shift = isAllowed(dx) ? dx : 0;
                    mDownView.setTranslationX(shift);
                    mDownView.setAlpha(1 - Math.min(1f, Math.abs(shift) / getWidth()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float upDx = ev.getX() - mDownX;
                    float vx = mVelocityTracker.getXVelocity();
                    final boolean dismiss = ev.getActionMasked() == MotionEvent.ACTION_UP && isAllowed(upDx)
                            && (Math.abs(upDx) > getWidth() / 2f || (Math.abs(vx) > mFlingVelocity && vx * upDx > 0));
                    final View view = mDownView;
                    final int position = mDownPosition - getHeaderViewsCount();
                    mDownView = null;
                    view.animate().translationX(dismiss ? Math.signum(upDx) * getWidth() : 0)
                            .alpha(dismiss ? 0 : 1).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    if (dismiss) {
                                        // The row snaps back in place before the callback, with no
                                        // height collapse as in EnhancedListView, so it stays
                                        // visible until the adapter drops it.
                                        view.setTranslationX(0);
                                        view.setAlpha(1);
                                        delete(position);
                                    }
                                }
                            });
                    return true;
                }
                mDownView = null;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
