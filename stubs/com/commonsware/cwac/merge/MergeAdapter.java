// Stand-in for CWAC MergeAdapter: one ListAdapter made of the views and adapters added to it, in the
// order added; changes in an added adapter are passed on to the list.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * For a position past the last row, getItem, getItemId, getView and isEnabled throw
 * NullPointerException here, because getAdapter gives null; CWAC's MergeAdapter returns null, -1,
 * null and false instead.
 */
public class MergeAdapter extends BaseAdapter {
    private final ArrayList<ListAdapter> mPieces = new ArrayList<ListAdapter>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        mPieces.add(new ViewPiece(view));
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    /** The added adapter (or the wrapper of an added view) that holds this position. */
    public ListAdapter getAdapter(int position) {
        for (ListAdapter piece : mPieces) {
            if (position < piece.getCount()) {
                return piece;
            }
            position -= piece.getCount();
        }
        return null;
    }

    private int positionInPiece(int position) {
        for (ListAdapter piece : mPieces) {
            if (position < piece.getCount()) {
                break;
            }
            position -= piece.getCount();
        }
        return position;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getAdapter(position).getItem(positionInPiece(position));
    }

    @Override
    public long getItemId(int position) {
        return getAdapter(position).getItemId(positionInPiece(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getAdapter(position).getView(positionInPiece(position), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int base = 0;
        for (ListAdapter piece : mPieces) {
            if (position < piece.getCount()) {
                int type = piece.getItemViewType(position);
                return type < 0 ? type : base + type;
            }
            position -= piece.getCount();
            base += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getAdapter(position).isEnabled(positionInPiece(position));
    }

    /** An added view: one fixed, disabled row that the list never recycles. */
    private static class ViewPiece extends BaseAdapter {
        private final View mView;

        ViewPiece(View view) {
            mView = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }

        @Override
        public int getItemViewType(int position) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
