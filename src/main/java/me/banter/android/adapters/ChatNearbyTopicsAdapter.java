/*
 * Adds a nearby-user line to each topic row of TopicsAdapter. It also passes a "location
 * unavailable" signal through to a listener that must implement NearTopicsUpdatedListener.
 */
package me.banter.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.models.Topic;

public class ChatNearbyTopicsAdapter extends TopicsAdapter {

	public interface NearTopicsUpdatedListener extends TopicsUpdatedListener {
		public void onLocationUnavailable();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		Topic topic = (Topic) getItem(position);
		TextView tvUserNearby = (TextView) v.findViewById(R.id.tvMemberCount);

		int count = topic.getLocationSessionCount();
		// Only counts above 1 use the plural string with the count. A count of 0 or 1 shows the
		// singular text with just the topic name.
		if (count > 1) {
			String text = BanterApplication.getInstance().getString(
					R.string.chat_rooms_nearby_text_plural, topic.getLocationSessionCount(), topic.getName());
			tvUserNearby.setText(text);
		} else {
			String text = BanterApplication.getInstance().getString(R.string.chat_rooms_nearby_text_singular,
					topic.getName());
			tvUserNearby.setText(text);
		}

		return v;
	}

	public void locationUnavailable() {
		// The stored listener is cast here, so any listener set on this adapter must implement
		// NearTopicsUpdatedListener or this call throws ClassCastException.
		if (mTopicsUpdatedListener != null) {
			((NearTopicsUpdatedListener) mTopicsUpdatedListener).onLocationUnavailable();
		}
	}

	public int locationUnavailableLayoutId() {
		return R.layout.location_unavailable;
	}

}
