package me.banter.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.fragments.MyTopicsListFragment;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.Topic;
import me.banter.android.net.BusProvider;
import me.banter.android.net.TopicsFindRequest;
import me.banter.android.ui.ViewFactory;
import me.banter.android.ui.ViewUtil;

/**
 * Adapter for a list of topics.
 * 
 * Extend it and override specialized functionality
 * 
 * 
 */
public class TopicsAdapter extends BaseAdapter {
	
	public static enum LoadingState {
		Loading,
		Loaded,
		Error
	}
	
	/**
	 * Starts as Loading until a request reports success or failure.
	 */
	protected LoadingState mLoadingState = LoadingState.Loading;
	
	protected LayoutInflater mInflater;
	List<Topic> mTopics;

	public interface TopicsUpdatedListener {
        void onTopicsUpdated();
        void onTopicsUpdateFailed();
	}
	
	protected TopicsUpdatedListener mTopicsUpdatedListener;

	public TopicsAdapter() {
        // Registers on the event bus for the adapter's lifetime; nothing here unregisters it.
        BusProvider.getBus().register(this);
        mInflater = (LayoutInflater)BanterApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public TopicsAdapter(List<Topic> topics) {
        this();
        mTopics = topics;
    }

    public TopicsAdapter(TopicsFindRequest request) {
        this();
        updateList(request);
    }

    /**
     * Replaces the request's response handler, then runs it; results arrive through
     * topicsRequestReady or topicsRequestFailed.
     */
    public void updateList(TopicsFindRequest request) {
        request.setResponse(new TopicsFindRequest.Response() {
            @Override
            public void onTopicsReady(final List<Topic> topics) {
                TopicsAdapter.this.topicsRequestReady(topics);
            }

            @Override
            public void onError(final String errorMessage) {
                TopicsAdapter.this.topicsRequestFailed();
            }
        });

        request.execute();
    }

	@Override
	public int getCount() {
		// The list is null until topics arrive, so the count is zero while loading.
		return mTopics == null ? 0 : mTopics.size();
	}

	@Override
	public Object getItem(int position) {
		return mTopics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mTopics.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.topic_cell, parent, false);
        }

        ViewUtil.styleListAdapterView(position, this, convertView);
        ViewFactory.getInstance().populateTopicCell(convertView, mTopics.get(position));

		Topic topic = mTopics.get(position);
		ChatRoomInfo chatRoomInfo = BanterCache.getInstance().getChatRoomFromTopicId(topic.getId());
		
		// Add an @ if you were mentioned in a room and messages if there are messages
		if (mTopicsUpdatedListener instanceof MyTopicsListFragment) {
			handleNewMessages(chatRoomInfo, (ViewGroup)convertView);
		}
		
		return convertView;
	}

	/**
	 * Remove a Topic from our adapter
	 */
	public void remove(Topic topic) {
		// Locks the current list object; topicsRequestReady swaps the list without this lock.
		synchronized (mTopics) {
            mTopics.remove(topic);
		}

        notifyDataSetChanged();
	}

	/**
	 * Remove a Topic at given index
	 */
	public void remove(int position) {
		synchronized (mTopics) {
			mTopics.remove(position);
		}

        notifyDataSetChanged();
    }
	
	/**
	 * A mention outranks unread messages; with no room info the badge is hidden.
	 */
	protected void handleNewMessages(RoomInfo roomInfo, ViewGroup root) {
		TextView textView = (TextView)root.findViewById(R.id.newMentionOrMessageText);
		View background = root.findViewById(R.id.newMentionOrMessageBg);
		View parent = (View)textView.getParent();

        if (roomInfo == null) {
            parent.setVisibility(View.GONE);
        }
        else {
            boolean hasMentions = roomInfo.hasMentions();

            if (hasMentions) {
                textView.setText("@");
                parent.setVisibility(View.VISIBLE);
                background.setBackgroundResource(R.drawable.bg_at_reply);
            } else if (roomInfo.getHasNewUnreadMessages()) {
                textView.setText("");
                parent.setVisibility(View.VISIBLE);
                background.setBackgroundResource(R.drawable.bg_new_message);
            } else {
                parent.setVisibility(View.GONE);
            }
        }
	}

	public void setOnTopicsUpdatedListener(TopicsUpdatedListener l) {
		mTopicsUpdatedListener = l;
	}
	
	/**
	 * Takes the list as given, without copying, so later changes by the caller show in the
	 * adapter.
	 */
	public void topicsRequestReady(List topics) {
        mTopics = topics;
        mLoadingState = LoadingState.Loaded;
		if (mTopicsUpdatedListener != null) {
			mTopicsUpdatedListener.onTopicsUpdated();
		}

        notifyDataSetChanged();
	}
	
	/**
	 * Keeps the previous list, so earlier topics stay visible after a failure.
	 */
	public void topicsRequestFailed() {
		mLoadingState = LoadingState.Error;
		if (mTopicsUpdatedListener != null) {
			mTopicsUpdatedListener.onTopicsUpdateFailed();
		}
	}

	public List<Topic> getTopics() {
		return mTopics;
	}

	public LoadingState getLoadingState() {
		return mLoadingState;
	}
	
	/**
	 * Minus one means this adapter has no error layout.
	 */
	public int errorLayoutId() {
		return -1;
	}
	
	public int emptyLayoutId() {
		return R.layout.recent_empty;
	}
}
