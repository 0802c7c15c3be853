package me.banter.android.adapters;

import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import java.util.List;

import me.banter.android.fragments.SingleChatRoomFragment;
import me.banter.android.fragments.SingleRoomFragment;
import me.banter.android.models.Topic;

public class TopicsPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * A draft message for one topic, given to that topic's fragment when it is created.
	 */
	protected class PrePopulatedMessage {
		public String message;
		public int topicId;
		
		public PrePopulatedMessage(String message, int topicId) {
			this.message = message;
			this.topicId = topicId;
		}
	}
	/**
	 * Fragments keyed by page position; entries are overwritten but never removed, so they can
	 * refer to destroyed fragments.
	 */
	private SparseArray<SingleChatRoomFragment> mFragments = new SparseArray<SingleChatRoomFragment>();
	
	protected PrePopulatedMessage prepopulatedMessage;
	protected List<Topic> mTopics;

    public TopicsPagerAdapter(FragmentManager fm, List<Topic> mTopics) {
        super(fm);
        this.mTopics = mTopics;
    }

    public void setPrePopulatedMessage(String message, int topicId) {
        prepopulatedMessage = new PrePopulatedMessage(message, topicId);
    }

	protected SingleRoomFragment getNewFragment(int topicId) {
		return SingleChatRoomFragment.newInstance(topicId);
	}
	
	@Override
	public int getCount() {
		return mTopics == null ? 0 : mTopics.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes every page rebuild on notifyDataSetChanged, so topic list
		// changes always show.
		return POSITION_NONE;
	}
	
	@Override
	public SingleRoomFragment getItem(int position) {
		Topic topic = mTopics.get(position);
        SingleRoomFragment frag = getNewFragment(topic.getId());

		if (prepopulatedMessage != null && prepopulatedMessage.topicId == topic.getId()) {
			frag.setPrePopulatedMessage(prepopulatedMessage.message);
		}

        // The cast fails if a subclass's getNewFragment returns something other than
        // SingleChatRoomFragment.
        mFragments.put(position, (SingleChatRoomFragment) frag);
		return frag;
	}

	public SingleChatRoomFragment getFragmentAtPosition(Integer position) {
		return mFragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		// Builds a new fragment only to read its title; the stored fragment for this position is
		// kept.
		final SingleRoomFragment rf = getNewFragment(getTopicIdForPosition(position));
		return rf.getRoomName();
	}
	
	public List<Topic> getTopics() {
		return mTopics;
	}

	public int getTopicIdForPosition(int position) {
		return mTopics.get(position).getId();
	}

}
