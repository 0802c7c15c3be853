/*
 * Shows one page of emoticons as grid cells, one per URL. Each cell's image comes from
 * EmoticonManager by URL, and clicking a cell sends that Emoticon to the selection listener.
 */
package me.banter.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import me.banter.android.R;
import me.banter.android.emoticons.Emoticon;
import me.banter.android.emoticons.EmoticonManager;

public class EmoticonsGridAdapter extends BaseAdapter {
	public static interface EmoticonSelectedListener {
		public void emoticonSelected(Emoticon emoticon);
	}

	private Context mContext;
	private ArrayList<String> mEmoticonUrls;
	private EmoticonSelectedListener mListener;

	public EmoticonsGridAdapter(Context c, ArrayList<String> emoticonUrls, EmoticonSelectedListener listner) {
		mContext = c;
		mEmoticonUrls = emoticonUrls;
		mListener = listner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled cell is reused as it is, and a new one is inflated only when none is offered.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.emoticons_item, null);
		}

		String url = mEmoticonUrls.get(position);
		// The emoticon is looked up on every bind, and its image bitmap is what the cell shows.
		final Emoticon emoticon = EmoticonManager.getEmoticon(url);

		ImageView image = (ImageView) v.findViewById(R.id.item);
		image.setImageBitmap(emoticon.image);
		// A new click listener is set on each bind, replacing the one left on a recycled cell.
		// Clicks therefore always report this position's emoticon.
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a null listener, clicks do nothing.
				if (mListener != null) {
					mListener.emoticonSelected(emoticon);
				}
			}
		});

		return v;
	}

	@Override
	public int getCount() {
		return mEmoticonUrls.size();
	}

	@Override
	public long getItemId(int position) {
		// Item ids are just positions, so they are not stable if the URL list changes.
		return position;
	}

	@Override
	public String getItem(int position) {
		return mEmoticonUrls.get(position);
	}
}
