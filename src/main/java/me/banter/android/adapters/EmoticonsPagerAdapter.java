/*
 * Splits the emoticon URL list into pages of 20 and shows each page as a grid. Each page gets its
 * own EmoticonsGridAdapter over that slice, and all pages share one selection listener. Page views
 * are added to the container and used directly as the pager's item keys.
 */
package me.banter.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

import me.banter.android.R;

public class EmoticonsPagerAdapter extends PagerAdapter {
	private static final int NUM_EMOTICONS_PER_PAGE = 20;
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<String> mEmoticons;
	private EmoticonsGridAdapter.EmoticonSelectedListener mListener;

	public EmoticonsPagerAdapter(Context context, ArrayList<String> emoticons,
			EmoticonsGridAdapter.EmoticonSelectedListener listener) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mEmoticons = emoticons;
		mListener = listener;
		Log.d("LMT-E", "emoticon count: " + mEmoticons.size());
	}

	@Override
	public int getCount() {
		// Multiplying by 1.0 forces floating division so a partial page still counts. For example,
		// 45 emoticons give ceil(2.25) = 3 pages, and an empty list gives 0 pages.
		return (int) Math.ceil(mEmoticons.size() * 1.0 / NUM_EMOTICONS_PER_PAGE);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View layout = mInflater.inflate(R.layout.emoticons_grid, null);
		// Page 2 starts at index 40. The loop stops after 20 items or at the end of the list, so
		// with 45 emoticons that page holds 5.
		int initialPosition = position * NUM_EMOTICONS_PER_PAGE;

		ArrayList<String> emoticons = new ArrayList<String>();
		for (int i = initialPosition; i < initialPosition + NUM_EMOTICONS_PER_PAGE && i < mEmoticons.size(); i++) {
			emoticons.add(mEmoticons.get(i));
		}

		GridView grid = (GridView) layout.findViewById(R.id.emoticons_grid);
		EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mContext, emoticons, mListener);
		grid.setAdapter(adapter);

		// The page view itself is returned as the key, which is why isViewFromObject compares by
		// identity and destroyItem removes the same view.
		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
