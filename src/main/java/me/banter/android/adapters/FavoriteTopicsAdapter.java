/*
 * Reports at least one row so an empty favorites list shows a single placeholder cell in place of
 * topics.
 */
package me.banter.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import me.banter.android.R;

public class FavoriteTopicsAdapter extends TopicsAdapter {

	@Override
	public int getCount() {
		int count = super.getCount();

		if (count == 0) {
			count = 1;
		}

		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (super.getCount() > 0) {
			// A recycled placeholder cell is not handed to the topic row code, which then builds a
			// fresh row.
			return super.getView(position, (convertView != null && convertView.getId() == R.id.no_favorites_cell) ? null
					: convertView, parent);
		} else {
			if (convertView == null || convertView.getId() != R.id.no_favorites_cell) {
				convertView = mInflater.inflate(R.layout.no_favorites_cell, parent, false);
				// The placeholder cell has its click listener cleared, so tapping it does nothing.
				convertView.setOnClickListener(null);
			}
			return convertView;
		}
	}
}
