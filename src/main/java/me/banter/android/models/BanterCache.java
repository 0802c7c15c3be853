/*
 * Keeps the signed-in user's in-memory state: the user and their blocked and friended lists,
 * joined public rooms and private conversations, recent and favourite topics, the merged message
 * stream, per-room message maps, protected invites and room colours. A single shared instance is
 * reached through getInstance, and most values are served either from a field or, when that field
 * is empty, from a network request whose callback fills the field and then answers the caller.
 * Joined rooms come only from onRoomsJoined, so requestJoinedRooms, requestChatRoomInfoFromId and
 * checkPublicUnread queue their callbacks until that call arrives. Topic ids, view timestamps,
 * favourite flags and names are written to SharedPreferences under keys that include the user id,
 * and are read back by loadCacheForUserId, getCachedTopic and requestSavedTopicIdsFromPreferences.
 * Stream and blocking changes are announced on the event bus from BusProvider.
 */
package me.banter.android.models;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import me.banter.android.BanterApplication;
import me.banter.android.events.StreamMessagesUpdatedEvent;
import me.banter.android.events.TopicFavoriteUpdateEvent;
import me.banter.android.events.UserBlockedStatusChangedEvent;
import me.banter.android.net.AccountFindRequest;
import me.banter.android.net.BusProvider;
import me.banter.android.net.ConversationGetConversationsRequest;
import me.banter.android.net.GetFriendsRequest;
import me.banter.android.net.ProtectedInviteCreateRequest;
import me.banter.android.net.ProtectedInviteFindRequest;
import me.banter.android.net.StreamFindRequest;
import me.banter.android.net.TopicsFindByIdRequest;
import me.banter.android.net.TopicsFindRequest;
import me.banter.android.net.UsersGetBlockedRequest;

@SuppressWarnings("PMD.ExcessivePublicCount")
public class BanterCache {

    /**
     * The Guava cache below holds message maps for at most this many rooms, and drops a room's map
     * once more rooms than this are held.
     */
    private static final int MAX_ROOM_CACHE_COUNT = 3;
    /**
     * Per-room cap enforced by cacheMessage and cacheMessagesForRoom; each time it is exceeded,
     * the entry with the smallest message id is removed.
     */
    private static final int MESSAGE_CACHE_LIMIT_PER_ROOM = 50;
    /**
     * Cap on mStreamMessages used when merging fetched stream messages; messages appended by
     * onMessageReceived are not checked against it.
     */
    public static final int MESSAGE_LIMIT = 512;
    /**
     * Prefix of the preference key holding a user's saved topic ids; the user id is appended, so
     * user 7 reads and writes "pref_joined_topics7".
     */
    public static final String PREF_JOINED_TOPICS = "pref_joined_topics";
    /**
     * Created lazily by getInstance and never reset; clearCache empties its contents instead.
     */
    private static BanterCache sInstance;

    // Called when banter cache is done returning user info
    public interface CurrentUserResponse {
        void onResult(User currentUser);
        void onError();
    }

    // Called when banter cache is done returning blocked users info
    public interface RequestBlockedUsersResponse {
        void onResult(List<User> blockedUsers);
    }

    // Called when banter cache is done returning befriended users info
    public interface RequestFriendedUsersResponse {
        void onResult(List<User> friendedUsers);
    }

    // used for join room
    public static final int MAX_JOINED_ROOMS = 15;

    /**
     * Filled by requestCurrentUser and cleared by clearCache; while it is null, each
     * requestCurrentUser call starts a new AccountFindRequest.
     */
    private User mCurrentUser;
    /**
     * Null until requestBlockedUsers loads it; onUserBlockedStatusChanged locks on this list, so
     * it has to be loaded before that method runs.
     */
    private List<User> mBlockedUsers;
    /**
     * Null until requestFriendedUsers loads it; onUserContactStatusChanged locks on this list, so
     * the same precondition applies there.
     */
    private List<User> mBefriendedUsers;
    /**
     * Merged stream of room and group messages; every method here that changes it does so inside
     * synchronized (mStreamMessages).
     */
    private final ArrayList<Message> mStreamMessages = new ArrayList<Message>();
    /**
     * Callbacks waiting for the first onRoomsJoined; it answers them all and then empties the
     * list.
     */
    private final ArrayList<RequestJoinedRoomsResponse> mRequestJoinedRoomsResponses =
        new ArrayList<RequestJoinedRoomsResponse>();
    /**
     * Null means the joined rooms are not known yet, for example after clearCache or onDisconnect;
     * onRoomsJoined replaces it with a TreeSet ordered by getNewJoinedRoomsComparator.
     */
    private Set<ChatRoomInfo> mJoinedRooms;
    /**
     * Orders topics newest view first, with nulls last and name order breaking ties; for
     * timestamps 200 and 100 the topic viewed at 200 sorts first, and two topics both at 100 sort
     * by name.
     */
    private Comparator<Topic> mTopicComparator = new Comparator<Topic>() {
            @Override
            public int compare(Topic lhs, Topic rhs) {
                int result;
                if (lhs == null) {
                    result = rhs == null ? 0 : 1;
                } else if (rhs == null) {
                    result = -1;
                } else {
                    Long lhsTimeStamp = lhs.getLastViewedTimestamp();
                    Long rhsTimeStamp = rhs.getLastViewedTimestamp();
                    // Arguments are swapped on purpose so that larger timestamps come first; both
                    // timestamps have to be non-null because they are unboxed by compareTo.
                    int returnValue = rhsTimeStamp.compareTo(lhsTimeStamp);

                    result = (returnValue == 0) ? lhs.getName().compareTo(rhs.getName()) : returnValue;
                }
                return result;
            }
        };

    private List<Topic> mFavoriteTopics;
    private List<Topic> mHistoryTopics;
    private Conversation mCurrentPrivateRoom;
    private Topic mCurrentTopic;
    /**
     * Topics by id, filled from preferences, favourite updates and addTopicToCache; writers lock
     * on this array.
     */
    private SparseArray<Topic> mCachedTopics = new SparseArray<Topic>();
    /**
     * Joined public rooms keyed by room id, giving lookups by id that mJoinedRooms would need a
     * scan for.
     */
    private SparseArray<ChatRoomInfo> mChatRoomsByIdCache;
    /**
     * Private conversations keyed by room id; an empty array is treated as not loaded, and
     * requestJoinedConversations and onMessageReceived then fetch them.
     */
    private SparseArray<Conversation> mJoinedConversations;

    private ArrayList<Integer> mRoomColors;

    /**
     * Colour already given to each room id, so a room keeps its colour across calls.
     */
    private SparseIntArray mRoomColorsById;
    /**
     * Position in mRoomColors of the next colour to hand out, wrapping at the end of the palette.
     */
    private int mColorIndex;
    /**
     * Protected invites by topic id, filled by both invite request methods.
     */
    private SparseArray<ProtectedInvite> mProtectedInvites;

    /**
     * Per-room message maps keyed by room id; each map is keyed by message id, and SparseArray
     * keeps those ids in ascending order.
     */
    private final Cache<Integer, SparseArray<ChatRoomMessage>> mMessagesForRooms =
        CacheBuilder.newBuilder()
            .maximumSize(MAX_ROOM_CACHE_COUNT)
            .build();

    private BanterCache() {
        // Both lists stay sorted newest view first and hold each topic once, because
        // SortedTopicsSet removes an equal entry before every add; the synchronized wrapper makes
        // single calls atomic, but loops over them are not locked.
        mFavoriteTopics = Collections.synchronizedList(new SortedTopicsSet());
        mHistoryTopics = Collections.synchronizedList(new SortedTopicsSet());
        mChatRoomsByIdCache = new SparseArray<ChatRoomInfo>();
        mProtectedInvites = new SparseArray<ProtectedInvite>();
        mJoinedConversations = new SparseArray<Conversation>();
        mRoomColorsById = new SparseIntArray();
        mRoomColors = new ArrayList<Integer>();
    }

    /**
     * Lazy singleton with no locking, so the first call is expected on one thread.
     */
    public static BanterCache getInstance() {
        if (sInstance == null) {
            sInstance = new BanterCache();
        }

        return sInstance;
    }

    /**
     * Rebuilds Topic objects for a user's saved ids from preferences, using the key formats of the
     * generate*KeyFor methods.
     */
    private void loadCacheForUserId(int id) {
        SharedPreferences prefs = BanterApplication.getInstance().getPrefs();
        List<Integer> topicIds = getSavedTopicIdsForUser(id);
        // Topics are only loaded while no joined room has been cached; once onRoomsJoined has
        // filled the room map, this method adds nothing.
        if (mChatRoomsByIdCache.size() == 0) {
            for (Integer topicId : topicIds) {
                String name = prefs.getString(generateNameKeyFor(topicId, id), "");
                // Missing keys fall back to an empty name, timestamp 0 and not favourite;
                // timestamp 0 keeps a topic out of the history lists built elsewhere.
                long lastViewedTimestamp = prefs.getLong(generateJoinedTimestampKeyFor(topicId, id), 0);
                boolean isFavorite = prefs.getBoolean(generateFavoriteKeyFor(topicId, id), false);
                Topic topic = new Topic(topicId, name, lastViewedTimestamp, isFavorite);
                synchronized (mCachedTopics) {
                    mCachedTopics.put(topic.getId(), topic);
                }
            }
        }
    }

    /**
     * Needs the current user id for the preference keys, so loading waits for requestCurrentUser;
     * if no user can be obtained, nothing is loaded.
     */
    public void loadSavedTopics() {
        requestCurrentUser(new CurrentUserResponse() {
            @Override
            public void onResult(User currentUser) {
                loadCacheForUserId(currentUser.getId());
            }

            @Override
            public void onError() {
                // Nothing to do.
            }
        });
    }

    /**
     * Resets user-specific state, for example when a different user signs in; the singleton itself
     * stays.
     */
    public void clearCache() {
        mCurrentUser = null;
        // Setting this back to null makes later requestJoinedRooms calls queue until the next
        // onRoomsJoined.
        mJoinedRooms = null;
        mHistoryTopics.clear();
        mFavoriteTopics.clear();
        // Topics carry the user's favourite and history marks, so the next user loads their own.
        mCachedTopics.clear();
        mBlockedUsers = null;
        mBefriendedUsers = null;
        mChatRoomsByIdCache.clear();
        mJoinedConversations.clear();
        mStreamMessages.clear();
        mRequestJoinedRoomsResponses.clear();
        mMessagesForRooms.invalidateAll();
    }

    /**
     * Keeps users, topics and conversations but drops the joined rooms and the stream, which
     * onRoomsJoined and its stream request rebuild.
     */
    public void onDisconnect() {
        mJoinedRooms = null;
        this.mStreamMessages.clear();
    }

    /**
     * @param rawMsg
     * @return A new ChatRoomMessage only if we have not cached the provided message. Otherwise
     *    it will return the cached instance of this message REGARDLESS if the message contents have
     *    changed.
     */
    public ChatRoomMessage cacheMessage(Map<Object, Object> rawMsg, int roomId) {
        // Locks on the Guava cache so that the read, change and write-back of one room's map
        // happen together.
        synchronized (mMessagesForRooms) {
            SparseArray<ChatRoomMessage> cachedList = mMessagesForRooms.getIfPresent(roomId);
            if (cachedList == null) {
                cachedList = new SparseArray<ChatRoomMessage>();
            }

            // Accepts any Number for the id, such as a Long or Double from parsed JSON, and
            // narrows it to int.
            int messageId = ((Number) rawMsg.get("id")).intValue();
            // An already-cached message wins, so repeated delivery of message id 12 returns the
            // same object even if its contents differ.
            ChatRoomMessage message = cachedList.get(messageId, null);
            if (message == null) {
                message = new ChatRoomMessage(rawMsg);
                cachedList.put(messageId, message);
            }

            // The map is stored again because a new one may have been created above, or the room
            // may have been dropped from the cache since the read.
            mMessagesForRooms.put(roomId, cachedList);

            // At most one message is added per call, so one removal keeps the map within the cap;
            // index 0 is the smallest message id, so 51 entries lose their lowest id.
            if (cachedList.size() > MESSAGE_CACHE_LIMIT_PER_ROOM) {
                cachedList.removeAt(0);
            }

            return message;
        }
    }

    /**
     * Batch version of cacheMessage that returns the messages in reverse of the input order,
     * reusing cached instances for ids already known.
     */
    public ArrayList<ChatRoomMessage> cacheMessagesForRoom(
            List<Map<Object, Object>> data, int roomId) {
        // TODO: use cacheMessage to alleviate some code smell..

        SparseArray<ChatRoomMessage> cachedList = mMessagesForRooms.getIfPresent(roomId);
        if (cachedList == null) {
            cachedList = new SparseArray<ChatRoomMessage>();
        }

        ArrayList<ChatRoomMessage> messages = new ArrayList<ChatRoomMessage>();
        // Reverses the caller's list in place, so the caller sees the reversed order afterwards.
        Collections.reverse(data);
        for (Map<Object, Object> rawMsg : data) {
            // Unlike cacheMessage, the id must be an Integer here; any other Number type fails
            // this cast.
            int messageId = (Integer) rawMsg.get("id");
            ChatRoomMessage message = cachedList.get(messageId, null);
            if (message == null) {
                message = new ChatRoomMessage(rawMsg);
                cachedList.put(messageId, message);
            }
            messages.add(message);
        }

        // Trims down to the cap by dropping the smallest ids; with 60 ids cached, the ten lowest
        // go, but they are still in the returned list.
        while (cachedList.size() > MESSAGE_CACHE_LIMIT_PER_ROOM) {
            cachedList.removeAt(0);
        }

        // Not locked on mMessagesForRooms, unlike cacheMessage.
        mMessagesForRooms.put(roomId, cachedList);

        return messages;
    }

    public int getCurrentUserId() {
        return BanterApplication.getInstance().getUserId();
    }

    /**
     * Answers immediately with the cached user or fetches it; after a fetch the user is stored, so
     * later calls do not hit the network.
     */
    public void requestCurrentUser(final CurrentUserResponse response) {
        if (this.mCurrentUser != null) {
            response.onResult(mCurrentUser);
        } else {
            new AccountFindRequest(new AccountFindRequest.Response() {
                @Override
                public void onUserFound(User user) {
                    BanterCache.this.mCurrentUser = user;
                    response.onResult(user);
                }

                @Override
                public void onUserNotFound() {
                    // TODO: Handle not found case
                }

                @Override
                public void onError() {
                    // TODO: Show error
                }
            }).execute();
        }
    }

    public void onUserBioChanged(String newBio) {
        synchronized (this.mCurrentUser) {
            this.mCurrentUser.setBio(newBio);
        }
    }

    /**
     * Same cache-or-fetch pattern as requestCurrentUser; the stored list is the one the request
     * returned, and later block changes edit it in place.
     */
    public void requestBlockedUsers(final RequestBlockedUsersResponse response) {
        if (this.mBlockedUsers != null) {
            response.onResult(this.mBlockedUsers);
        } else {
            new UsersGetBlockedRequest(new UsersGetBlockedRequest.Response() {
                @Override
                public void onSuccess(List<User> users) {
                    BanterCache.this.mBlockedUsers = users;
                    response.onResult(users);
                }
            }).execute();
        }
    }

    /**
     * Cache-or-fetch for the friends list; onUserContactStatusChanged later edits the stored list
     * in place.
     */
    public void requestFriendedUsers(final RequestFriendedUsersResponse response) {
        if (this.mBefriendedUsers != null) {
            response.onResult(this.mBefriendedUsers);
        } else {
            new GetFriendsRequest(new GetFriendsRequest.Response() {

                @Override
                public void onSuccess(List<User> users) {
                    BanterCache.this.mBefriendedUsers = users;
                    response.onResult(users);
                }
            }).execute();
        }
    }

    public Set<ChatRoomInfo> getJoinedRooms() {
        return mJoinedRooms;
    }

    public List<Topic> getHistoryTopics() {
        return mHistoryTopics;
    }

    public interface RequestSavedTopicsResponse {
        void onResult(List<Topic> savedTopics);
        void onError();
    }

    /**
     * Fetches full topics for the ids saved in preferences; the callback gets null, not an empty
     * list, when nothing is saved.
     */
    public void requestSavedTopics(final RequestSavedTopicsResponse response) {
        requestCurrentUser(new CurrentUserResponse() {
            @Override
            public void onResult(final User currentUser) {
                List<Integer> topicIds = getSavedTopicIdsForUser(currentUser.getId());

                if (topicIds.size() == 0) {
                    response.onResult(null);
                } else {
                    new TopicsFindByIdRequest(topicIds, new TopicsFindRequest.Response() {

                        @Override
                        public void onTopicsReady(List<Topic> topics) {
                            response.onResult(topics);
                        }

                        @Override
                        public void onError(String errorStr) {

                        }
                    }).execute();
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    public List<Topic> getFavoriteTopics() {
        return mFavoriteTopics;
    }

    public Conversation getCurrentPrivateRoom() {
        return mCurrentPrivateRoom;
    }

    public void setCurrentPrivateRoom(Conversation privateRoom) {
        this.mCurrentPrivateRoom = privateRoom;
    }

    public Topic getCurrentTopic() {
        return mCurrentTopic;
    }

    /**
     * Finds the room by scanning mJoinedRooms for the current topic's id, so it is null until
     * joined rooms are known or if that topic is not joined.
     */
    public ChatRoomInfo getCurrentChatRoom() {
        return mCurrentTopic != null ? getChatRoomFromTopicId(mCurrentTopic.getId()) : null;
    }

    /**
     * Selecting a topic also stamps it as just viewed and moves it to the top of history; passing
     * null only clears the selection.
     */
    public void setCurrentTopic(Topic topic) {
        mCurrentTopic = topic;
        if (topic != null) {
            updateTimestampForTopic(topic);
        }
    }

    public interface RequestJoinedConversationsResponse {
        void onResult(List<Conversation> conversations);
        void onError();
    }

    /**
     * Invoked when the current user join a conversation.
     *
     * @param conversation conversation that was joined
     */
    public void conversationJoined(Conversation conversation) {
        // Keyed by room id, so a conversation joined again replaces the earlier entry.
        mJoinedConversations.put(conversation.getRoomId(), conversation);
    }

    /**
     * Invoked when a current user left a private room.
     *
     * @param conversationId
     */
    public void currentUserLeftConversation(int conversationId) {
        mJoinedConversations.remove(conversationId);
    }

    /**
     * Invoked when members left a room.
     * @param  roomMembersUpdateInfo room id and the members that left
     */
    public void userLeftRoom(final RoomMembersUpdateInfo roomMembersUpdateInfo) {
        // The room info may come back null if the id is unknown even after joined rooms load.
        requestChatRoomInfoFromId(roomMembersUpdateInfo.getRoomId(), new RequestRoomInfoFromIdResponse() {

            @Override
            public void onReady(ChatRoomInfo chatRoomInfo) {
                if (chatRoomInfo != null) {
                    chatRoomInfo.getMembers().removeAll(roomMembersUpdateInfo.getMembers());
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Invoked when members joined a room.
     * @param roomMembersUpdateInfo room id and the members that joined
     */
    public void userJoinedRoom(RoomMembersUpdateInfo roomMembersUpdateInfo) {
        // Delegates to the id-and-list overload with the room id and members carried in the
        // update.
        userJoinedRoom(roomMembersUpdateInfo.getRoomId(), roomMembersUpdateInfo.getMembers());
    }

    /**
     *
     * @param roomId roomId of the room that was joined
     * @param users users that joined the room
     */
    public void userJoinedRoom(int roomId, final List<User> users) {
        // If the room is not cached yet, the member update waits for the joined rooms to arrive; a
        // room still unknown then is skipped.
        requestChatRoomInfoFromId(roomId, new RequestRoomInfoFromIdResponse() {
            @Override
            public void onReady(ChatRoomInfo chatRoomInfo) {
                if (chatRoomInfo != null) {
                    chatRoomInfo.getMembers().addAll(users);
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Adds moderators to the cached room's topic.
     *
     * @param roomId - room id
     * @param users - list of users to add to the mod list.
     */
    public void roomModeratorAdded(int roomId, final List<User> users) {
        requestChatRoomInfoFromId(roomId, new RequestRoomInfoFromIdResponse() {

            @Override
            public void onReady(ChatRoomInfo chatRoomInfo) {
                if (chatRoomInfo != null) {
                    chatRoomInfo.getTopic().getModerators().addAll(users);
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Removes moderators from the cached room's topic.
     *
     * @param roomModDelete - contains data about which moderators was removed in which room
     */
    public void roomModeratorRemoved(final RoomModeratorsDeleteInfo roomModDelete) {
        requestChatRoomInfoFromId(roomModDelete.getRoomId(), new RequestRoomInfoFromIdResponse() {

            @Override
            public void onReady(ChatRoomInfo chatRoomInfo) {
                if (chatRoomInfo != null) {
                    chatRoomInfo.getTopic().getModerators().removeAll(roomModDelete.getMembers());
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Only changes a conversation that is already cached; updates for unknown conversations are
     * dropped.
     */
    public void userLeftConversation(Conversation conversation) {
       Conversation cachedConversation = mJoinedConversations.get(conversation.getRoomId());
       if (cachedConversation != null) {
           cachedConversation.removeMembers(conversation.getMembers());
       }
    }

    public void userJoinedConversation(Conversation conversation) {
       userJoinedConversation(conversation.getRoomId(), conversation.getMembers());
    }

    /**
     * Same rule as userLeftConversation: unknown room ids are ignored.
     */
    public void userJoinedConversation(int roomId, List<User> members) {
        Conversation cachedConversation = mJoinedConversations.get(roomId);
        if (cachedConversation != null) {
            cachedConversation.addMembers(members);
        }
    }

    /**
     * Unlike the methods above, this does not check for a missing entry, so the conversation has
     * to be cached already.
     */
    public void onConversationLastReadMessageIdUpdated(int roomId, int messageId) {
        mJoinedConversations.get(roomId).setLastReadMessageId(messageId);
    }

    /**
     * Serves the cached conversations, or fetches them and replaces the map when it is empty; the
     * result follows ascending room-id order, as kept by SparseArray.
     */
    public void requestJoinedConversations(final RequestJoinedConversationsResponse response) {

        // An empty map also covers a user who has no conversations, so such a user triggers a
        // fetch on every call.
        if (mJoinedConversations.size() == 0) {
            new ConversationGetConversationsRequest(
                new ConversationGetConversationsRequest.Response() {

                    @Override
                    public void onConversations(SparseArray<Conversation> conversations) {
                        mJoinedConversations = conversations;
                        ArrayList<Conversation> conversationList = new ArrayList<Conversation>();
                        for (int i = 0; i < conversations.size(); i++) {
                            conversationList.add(conversations.get(conversations.keyAt(i)));
                        }
                        response.onResult(conversationList);
                    }
                }).execute();
        } else {
            ArrayList<Conversation> conversationList = new ArrayList<Conversation>();
            for (int i = 0; i < mJoinedConversations.size(); i++) {
                conversationList.add(mJoinedConversations.get(mJoinedConversations.keyAt(i)));
            }
            response.onResult(conversationList);
        }
    }

    /**
     * Builds the ordering for the joined-rooms TreeSet; a comparison of 0 makes the set treat two
     * rooms as one, so rooms with equal view timestamps and equal names collapse into one entry.
     */
    private Comparator<ChatRoomInfo> getNewJoinedRoomsComparator() {
        return new Comparator<ChatRoomInfo>() {
            @Override
            public int compare(ChatRoomInfo lhs, ChatRoomInfo rhs) {
                int result;
                if (lhs == null) {
                    result = rhs == null ? 0 : 1;
                } else if (rhs == null) {
                    result = -1;
                } else {
                    Long lhsTimeStamp = lhs.getTopic().getLastViewedTimestamp();
                    Long rhsTimeStamp = rhs.getTopic().getLastViewedTimestamp();
                    // Swapped operands put the most recently viewed topic first, matching
                    // mTopicComparator.
                    int returnValue = rhsTimeStamp.compareTo(lhsTimeStamp);

                    result = (returnValue == 0) ? lhs.getRoomName().compareTo(rhs.getRoomName())
                                                : returnValue;
                }
                return result;
            }
        };
    }

    /**
     * Stamps the topic with the current time, saves only that timestamp key, and re-adds the topic
     * to history so the re-sort moves it to the top.
     */
    private void updateTimestampForTopic(Topic topic) {
        topic.setLastViewedTimestamp((new Date()).getTime());
        updateSavedJoinedTimestamp(topic.getId(), topic.getLastViewedTimestamp());

        // SortedTopicsSet removes an equal topic first, so viewing a topic twice leaves one entry.
        mHistoryTopics.add(topic);
        // History is sorted newest first, so dropping positions from MAX_JOINED_ROOMS on keeps the
        // 15 most recent; with 16 topics, the oldest one goes.
        if (mHistoryTopics.size() > MAX_JOINED_ROOMS) {
            int index = 0;
            ArrayList<Topic> topicsToRemove = new ArrayList<Topic>();
            for (Topic t : mHistoryTopics) {
                if (index >= MAX_JOINED_ROOMS) {
                    topicsToRemove.add(t);
                }
                index++;
            }

            mHistoryTopics.removeAll(topicsToRemove);
        }
    }

    /**
     * Order matters: rooms already known are merged into their cached objects first, then the
     * joined set, waiting callbacks, the id map, topic lists and preferences are updated, and
     * finally the stream is fetched.
     */
    public void onRoomsJoined(final List<ChatRoomInfo> roomsJoined) {

        // Removes from roomsJoined, the caller's list, every room already cached by topic id, so
        // the steps below only handle new rooms.
        updateAlreadyJoinedChatRooms(roomsJoined);

        // prioritize rooms that the user joined, and create a new set without duplicates
        TreeSet<ChatRoomInfo> newSet = new TreeSet<ChatRoomInfo>(getNewJoinedRoomsComparator());
        // New rooms are added before the existing ones; when the comparator reports two rooms
        // equal, TreeSet keeps the one added first.
        newSet.addAll(roomsJoined);
        if (this.mJoinedRooms != null) {
            newSet.addAll(this.mJoinedRooms);
        }

        // set the room again.
        this.mJoinedRooms = newSet;

        // Callbacks queued by requestJoinedRooms while mJoinedRooms was null are answered here
        // once, then discarded.
        for (RequestJoinedRoomsResponse response : mRequestJoinedRoomsResponses) {
            response.onResult(this.mJoinedRooms);
        }
        // Clearing after the loop keeps a callback from being answered twice by a later
        // onRoomsJoined.
        mRequestJoinedRoomsResponses.clear();

        // room id cache.
        synchronized (mChatRoomsByIdCache) {
            // Only the new rooms are added; rooms merged by updateAlreadyJoinedChatRooms keep
            // their existing cached object under their id.
            for (ChatRoomInfo ri : roomsJoined) {
                mChatRoomsByIdCache.put(ri.getRoomId(), ri);
            }
        }

        // A timestamp of 0 means the topic was never viewed, so it stays out of history;
        // favourites are listed whether or not they were viewed.
        for (ChatRoomInfo chatRoomInfo : roomsJoined) {
            if (chatRoomInfo.getTopic().getLastViewedTimestamp() != 0) {
                mHistoryTopics.add(chatRoomInfo.getTopic());
            }
            if (chatRoomInfo.getTopic().isFavorited()) {
                mFavoriteTopics.add(chatRoomInfo.getTopic());
            }
        }

        // Posted whenever rooms are joined, even if no topic became favourite.
        BusProvider.getBus().post(new TopicFavoriteUpdateEvent());

        // Same trim as in updateTimestampForTopic, keeping the 15 most recently viewed topics.
        if (mHistoryTopics.size() > MAX_JOINED_ROOMS) {
            int index = 0;
            ArrayList<Topic> topicsToRemove = new ArrayList<Topic>();
            for (Topic topic : mHistoryTopics) {
                if (index >= MAX_JOINED_ROOMS) {
                    topicsToRemove.add(topic);
                }
                index++;
            }

            mHistoryTopics.removeAll(topicsToRemove);
        }

        // Rewrites the saved ids, timestamps, flags and names now that the topic lists have
        // changed.
        updateSavedTopics();

        // pull out the stream and merge in its new messages.
        new StreamFindRequest(new StreamFindRequest.Response() {
            @Override
            public void onSuccess(List<Message> messages) {

                // Fetched messages already in the stream, by Message equality, are removed from
                // the fetched list first, so each stays in the stream once.
                synchronized (mStreamMessages) {

                    // avoid duplication
                    messages.removeAll(mStreamMessages);

                    for (Message message : messages) {

                        // The cap is checked before each add, so the list can end at MESSAGE_LIMIT
                        // + 1; with 512 entries the next message makes 513, and each later one
                        // first removes index 0.
                        while (mStreamMessages.size() > MESSAGE_LIMIT) {
                            mStreamMessages.remove(0);
                        }

                        mStreamMessages.add(message);
                    }

                    // Sorting after the merge puts the new messages in created-time order with the
                    // older ones.
                    Collections.sort(mStreamMessages, Message.getCreatedTimeComparator());
                }

                // broadcast
                BusProvider.getBus().post(new StreamMessagesUpdatedEvent());
            }
        }).execute();
    }

    /**
     * Merges each incoming room into the cached room with the same topic id through updateFields,
     * keeping object identity for code that already holds the cached instance.
     */
    private void updateAlreadyJoinedChatRooms(final List<ChatRoomInfo> roomsJoined) {
        ArrayList<ChatRoomInfo> roomsAlreadyJoined = new ArrayList<ChatRoomInfo>();
        for (ChatRoomInfo chatRoomInfo : roomsJoined) {
            ChatRoomInfo chatRoomInfoCached = getChatRoomFromTopicId(
                    chatRoomInfo.getTopic().getId());
            if (chatRoomInfoCached != null) {
                chatRoomInfoCached.updateFields(chatRoomInfo);
                roomsAlreadyJoined.add(chatRoomInfo);
            }
        }
        // Works by removeAll on the caller's list, which uses ChatRoomInfo equality.
        roomsJoined.removeAll(roomsAlreadyJoined);
    }

    /**
     * For each room id, drops the room from the joined set, optionally from history, from the id
     * map and from the stream; preferences are rewritten once at the end.
     */
    public void onRoomsLeft(final List<Integer> roomIdsLeft, boolean keepTopic) {
        for (int roomId : roomIdsLeft) {
            ChatRoomInfo chatRoomInfo = mChatRoomsByIdCache.get(roomId);

            if (this.mJoinedRooms != null) {
                synchronized (mJoinedRooms) {
                    // Removal from a TreeSet uses the comparator, so the cached object found by id
                    // is what matches; a null from an unknown id is handled by the comparator's
                    // null branch.
                    mJoinedRooms.remove(chatRoomInfo); // only if currently joined.
                }
            }

            // keepTopic lets a caller leave a room but keep its topic in history.
            if (!keepTopic) {
                synchronized (mHistoryTopics) {
                    if (chatRoomInfo != null) {
                        mHistoryTopics.remove(chatRoomInfo.getTopic());
                    }
                }
            }

            synchronized (mChatRoomsByIdCache) {
                mChatRoomsByIdCache.remove(roomId);
            }

            synchronized (mStreamMessages) {
                // remove all messages from the room
                ArrayList<Message> messagesToRemove = new ArrayList<Message>();
                // Only room messages with this id are removed; conversation messages that share
                // the numeric id stay.
                for (Message message : mStreamMessages) {
                    if ((message instanceof ChatRoomMessage)
                            && message.getRoomOrConversationId() == roomId) {
                        messagesToRemove.add(message);
                    }
                }

                // The event is posted for each room left, even if no message was removed.
                mStreamMessages.removeAll(messagesToRemove);

                // broadcast
                BusProvider.getBus().post(new StreamMessagesUpdatedEvent());
            }

        }
        updateSavedTopics();
    }

    /**
     * Own private messages reach the stream only for group conversations; everything else is
     * appended as it arrives, without the cap or a re-sort.
     */
    public void onMessageReceived(final Message message) {

        // Compares the sender with the cached user by equals; before requestCurrentUser has filled
        // mCurrentUser, no sender matches.
        if ((message instanceof ConversationMessage) && message.getSender().equals((Object) mCurrentUser)) {

            // The group check needs the conversation list, so an empty map is fetched first and
            // the message is handled in that callback.
            if (mJoinedConversations.size() > 0) {
                addPrivateMessageOfSelfIfGroup((ConversationMessage) message);
            } else {
                // We have to request the conversations and then process the messages
                new ConversationGetConversationsRequest(
                    new ConversationGetConversationsRequest.Response() {

                        @Override
                        public void onConversations(SparseArray<Conversation> conversations) {
                            mJoinedConversations = conversations;
                            addPrivateMessageOfSelfIfGroup((ConversationMessage) message);
                        }
                    }).execute();
            }
        } else {
            synchronized (mStreamMessages) {
                this.mStreamMessages.add(message);
            }
        }
    }

    /**
     * Drops the message if its conversation is unknown or has only two members as decided by
     * isAGroupConversation.
     */
    protected void addPrivateMessageOfSelfIfGroup(ConversationMessage message) {
        Conversation conversation = mJoinedConversations.get(message.getRoomOrConversationId());
        if ((conversation != null) && conversation.isAGroupConversation()) {
            synchronized (mStreamMessages) {
                this.mStreamMessages.add(message);
            }
        }
    }

    /**
     * Blocking removes the user's messages from the stream; unblocking refetches the stream so
     * their messages can return.
     */
    public void onUserBlockedStatusChanged(final User user, final boolean isBlocked) {

        if (isBlocked) {
            // Throws if mBlockedUsers is still null, since synchronized needs an object;
            // requestBlockedUsers has to have run first.
            synchronized (mBlockedUsers) {
                this.mBlockedUsers.add(user);
            }

            synchronized (mStreamMessages) {
                // remove all messages from the blocked user
                ArrayList<Message> messagesToRemove = new ArrayList<Message>();
                for (Message message : mStreamMessages) {
                    if ((message.getSender() != null) && message.getSender().equals(user)) {
                        messagesToRemove.add(message);
                    }
                }

                mStreamMessages.removeAll(messagesToRemove);
                BusProvider.getBus().post(new UserBlockedStatusChangedEvent(user, isBlocked));
            }
        } else {
            synchronized (mBlockedUsers) {
                this.mBlockedUsers.remove(user);
            }

            // The unblock merge follows the same duplicate-removal, cap and sort steps as the
            // stream fetch in onRoomsJoined, and the event goes out only after the fetch succeeds.
            new StreamFindRequest(new StreamFindRequest.Response() {

                @Override
                public void onSuccess(List<Message> messages) {
                     synchronized (mStreamMessages) {

                         // avoid duplication
                         messages.removeAll(mStreamMessages);

                         for (Message message : messages) {

                             while (mStreamMessages.size() > MESSAGE_LIMIT) {
                                 mStreamMessages.remove(0);
                             }
                              mStreamMessages.add(message);
                          }

                        Collections.sort(mStreamMessages, Message.getCreatedTimeComparator());
                     }
                     // broadcast
                     BusProvider.getBus().post(new UserBlockedStatusChangedEvent(user, isBlocked));
                }
            }).execute();
        }
    }

    /**
     * Edits the list from requestFriendedUsers in place; it has to be loaded, because the code
     * synchronizes on it.
     */
    public void onUserContactStatusChanged(final User user, final boolean isFriended) {

        if (isFriended) {
            synchronized (this.mBefriendedUsers) {
                this.mBefriendedUsers.add(user);
            }
        } else {
            synchronized (this.mBefriendedUsers) {
                this.mBefriendedUsers.remove(user);
            }
        }
    }

    /**
     * Marks a cached room as having new messages unless it is the room open now; unknown room ids
     * are ignored.
     */
    public void onMessageReceivedForRoom(int roomId) {

        ChatRoomInfo chatRoomInfo = getChatRoomInfoFromId(roomId);
        if (chatRoomInfo != null) {
            if (mCurrentTopic == null) {
                // Set new messages for a room if we haven't selected one already
                chatRoomInfo.setHasNewMessages(true);
            } else {
                // Set to new message unless this is the currently open chat room
                ChatRoomInfo currentChatRoom = getChatRoomFromTopicId(mCurrentTopic.getId());
                // When the current topic has no joined room, the check fails and nothing is
                // marked.
                if (currentChatRoom != null && currentChatRoom != chatRoomInfo) {
                    chatRoomInfo.setHasNewMessages(true);
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy; changes here are made under synchronized
     * (mStreamMessages).
     */
    public ArrayList<Message> getStreamMessages() {
        return mStreamMessages;
    }

    public ChatRoomInfo getChatRoomInfoFromId(int roomId) {
        return mChatRoomsByIdCache.get(roomId);
    }

    public interface RequestRoomInfoFromIdResponse {
        void onReady(ChatRoomInfo info);
        void onError();
    }

    /**
     * A cache hit answers at once; a miss waits for the joined rooms and then looks the id up
     * again, which may still give null.
     */
    public void requestChatRoomInfoFromId(final int id, final RequestRoomInfoFromIdResponse response) {
        final ChatRoomInfo chatRoomInfo = mChatRoomsByIdCache.get(id);
        if (chatRoomInfo == null) {
            requestJoinedRooms(new RequestJoinedRoomsResponse() {

                @Override
                public void onResult(Collection<ChatRoomInfo> joinedRooms) {
                    // The id map is read instead of the joinedRooms argument because onRoomsJoined
                    // fills the map after answering queued callbacks; a first-load answer can
                    // therefore come before the map is filled.
                    response.onReady(mChatRoomsByIdCache.get(id));
                }

                @Override
                public void onError() {
                    response.onError();
                }
            });
        } else {
            response.onReady(chatRoomInfo);
        }
    }

    public ProtectedInvite getProtectedInvite(int topicId) {
        return mProtectedInvites.get(topicId);
    }

    /**
     * Cache-or-fetch by topic id; errors are passed through unchanged and leave nothing cached.
     */
    public void requestProtectedInvite(final int topicId,
                                       final ProtectedInviteFindRequest.Response requestProtectedInviteResponse) {
        final ProtectedInvite savedProtectedInvite = getProtectedInvite(topicId);
        if (savedProtectedInvite == null) {
            ProtectedInviteFindRequest request = new ProtectedInviteFindRequest(topicId, new ProtectedInviteFindRequest.Response() {

                @Override
                public void onSuccess(ProtectedInvite protectedInvite) {
                    // Stored under the invite's own topic id, which is what later lookups by
                    // topicId find.
                    mProtectedInvites.put(protectedInvite.getTopicId(), protectedInvite);
                    requestProtectedInviteResponse.onSuccess(protectedInvite);
                }

                @Override
                public void onError(String httpResponse, String errorMsg) {
                    requestProtectedInviteResponse.onError(httpResponse, errorMsg);
                }
            });
            request.execute();
        } else {
            requestProtectedInviteResponse.onSuccess(savedProtectedInvite);
        }
    }

    /**
     * Always creates a new invite on the server, then replaces any cached invite for that topic
     * with it.
     */
    public void requestProtectedInviteCreate(final int topicId,
                                             final ProtectedInviteCreateRequest.Response protectedInviteCreate) {
        ProtectedInviteCreateRequest request = new ProtectedInviteCreateRequest(topicId, new ProtectedInviteCreateRequest.Response() {
            @Override
            public void onSuccess(ProtectedInvite protectedInvite) {
                mProtectedInvites.put(protectedInvite.getTopicId(), protectedInvite);
                protectedInviteCreate.onSuccess(protectedInvite);
            }

            @Override
            public void onError(String title, String msg) {
                protectedInviteCreate.onError(title, msg);
            }
        });
        request.execute();
    }

    /**
     * Case-insensitive username match; the room has to be in the id map, because there is no null
     * check here.
     */
    public boolean isUserInRoom(String username, int roomId) {
        for (User u : mChatRoomsByIdCache.get(roomId).getMembers()) {
            if (u.getUsername().equalsIgnoreCase(username)) {
                 return true;
             }
        }
        return false;
    }

    /**
     * Returns false for conversations not cached, rather than failing.
     */
    public boolean isUserInConversation(String username, int roomId) {
        if (mJoinedConversations.get(roomId) != null) {
            for (User u : mJoinedConversations.get(roomId).getMembers()) {
                if (u.getUsername().equalsIgnoreCase(username)) {
                     return true;
                 }
            }
        }
        return false;
    }

    public Conversation getConversationFromId(int id) {
        return mJoinedConversations.get(id);
    }

    /**
     * Either answers with the known rooms or queues the callback for the next onRoomsJoined;
     * onError is never called from this class's own path.
     */
    public void requestJoinedRooms(RequestJoinedRoomsResponse requestJoinedRoomsResponse) {
        if (this.mJoinedRooms == null) {
            this.mRequestJoinedRoomsResponses.add(requestJoinedRoomsResponse);
        } else {
            requestJoinedRoomsResponse.onResult(mJoinedRooms);
        }
    }

    public interface RequestJoinedRoomsResponse {
        void onResult(Collection<ChatRoomInfo> joinedRooms);
        void onError();
    }

    /**
     * Syncs the favourites list with the topic's flag, stores the topic in the cache and rewrites
     * preferences, which read the cached topic for each id.
     */
    public void favoriteUpdate(Topic topic) {
        if (topic.isFavorited()) {
            mFavoriteTopics.add(topic);
        } else {
            mFavoriteTopics.remove(topic);
        }

        synchronized (mCachedTopics) {
            mCachedTopics.put(topic.getId(), topic);
        }

        updateSavedTopics();
    }

    public void addTopicToCache(Topic topic) {
        synchronized (mCachedTopics) {
            mCachedTopics.put(topic.getId(), topic);
        }
    }

    /**
     * Fills an empty topic cache from preferences, but only when the requested id is one of the
     * saved ids.
     */
    public Topic getCachedTopic(int topicId) {

        // Once any topic is cached, no reload happens, so an id missing from the cache returns
        // null.
        if (mCachedTopics.size() == 0) {
            List<Integer> topicIds = getSavedTopicIdsForUser(
                BanterApplication.getInstance().getUserId());

            for (Integer topicIdToCheck : topicIds) {
                if (topicIdToCheck == topicId) {
                    loadCacheForUserId(BanterApplication.getInstance().getUserId());
                    break;
                }
            }
        }
        return mCachedTopics.get(topicId);
    }

    /**
     * Linear scan of the joined set; returns null before joined rooms are known.
     */
    public ChatRoomInfo getChatRoomFromTopicId(int topicId) {
        if (mJoinedRooms != null) {
            for (ChatRoomInfo chatRoomInfo : mJoinedRooms) {
                if (chatRoomInfo.getTopic().getId() == topicId) {
                    return chatRoomInfo;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the current user because the key contains the user id; topic 42 for user 7 is
     * stored under "42timestamp7".
     */
    public void updateSavedJoinedTimestamp(final Integer topicId, final Long timestamp) {
        requestCurrentUser(new CurrentUserResponse() {

            @Override
            public void onResult(User currentUser) {
                // commit writes synchronously on the calling thread, unlike apply.
                BanterApplication.getInstance().getPrefs().edit().putLong(
                        generateJoinedTimestampKeyFor(topicId, currentUser.getId()),
                            timestamp).commit();
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Saves the ids of all favourites plus the 15 most recent history topics, along with each
     * topic's timestamp, favourite flag and name.
     */
    private void updateSavedTopics() {
        // top up to 15 by the timestamp
        // and prefer favorites by the timestamp
        final Set<Integer> idsSet = new HashSet<Integer>();
        // A HashSet merges topics that are both favourite and recent, so each id is written once,
        // though in no set order.
        for (Topic topic : mFavoriteTopics) {
            idsSet.add(topic.getId());
        }

        int index = 0;
        // History is sorted newest first, so stopping at MAX_JOINED_ROOMS keeps the most recent
        // 15.
        for (Topic topic : mHistoryTopics) {
            if (index == MAX_JOINED_ROOMS) {
                break;
            }
            index++;
            idsSet.add(topic.getId());
        }

        // AbstractCollection.toString gives "[3, 17, 42]"; cutting the first and last characters
        // leaves "3, 17, 42", which getSavedTopicIdsForUser splits back into ids.
        String idsSetString = idsSet.toString();
        // An empty set gives "[]" and so an empty string, which getSavedTopicIdsForUser reads as
        // no saved topics.
        final String topicsStr = idsSetString.substring(1, idsSetString.length() - 1);

        requestCurrentUser(new CurrentUserResponse() {
            @Override
            public void onResult(User currentUser) {
                SharedPreferences.Editor editor =
                        BanterApplication.getInstance().getPrefs().edit();
                final int userId = currentUser.getId();
                editor.putString(PREF_JOINED_TOPICS + userId, topicsStr);
                // Each id is looked up through getCachedTopic, so every saved id has to be in the
                // topic cache.
                for (Integer topicId : idsSet) {
                    editor.putLong(
                        generateJoinedTimestampKeyFor(topicId, userId),
                            getCachedTopic(topicId).getLastViewedTimestamp());
                    editor.putBoolean(generateFavoriteKeyFor(topicId, userId),
                            getCachedTopic(topicId).isFavorited());
                    editor.putString(generateNameKeyFor(topicId, userId),
                            getCachedTopic(topicId).getName());
                }
                editor.commit();
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Keys are built as topic id, a tag, and user id, so entries from different users never
     * collide; see the example at updateSavedJoinedTimestamp.
     */
    private String generateJoinedTimestampKeyFor(Integer topicId, Integer userId) {
        return topicId.toString() + "timestamp" + userId;
    }

    private String generateFavoriteKeyFor(Integer topicId, Integer userId) {
        return topicId.toString() + "favorite" + userId;
    }

    private String generateNameKeyFor(Integer topicId, Integer userId) {
        return topicId.toString() + "name" + userId;
    }

    public interface GetSavedTopicIdsResponse {
        void onSuccess(List<Integer> topicIds);
    }

    /**
     * Chooses up to 15 saved topics to join, favourites first and then recent history, answers
     * with those ids, and fetches the remaining saved topics to fill the favourite and history
     * lists.
     */
    public void requestSavedTopicIdsFromPreferences(final GetSavedTopicIdsResponse response) {
        requestCurrentUser(new CurrentUserResponse() {
            @Override
            public void onResult(User user) {

                // get the topic ids for current user
                int userId = user.getId();
                // The ids come back in saved order and are later narrowed in place to those not
                // joined.
                List<Integer> topicIds = getSavedTopicIdsForUser(userId);

                // sort the favorites
                final List<Topic> favoriteTopics = new ArrayList<Topic>();
                final List<Topic> historyTopics = new ArrayList<Topic>();

                for (Integer topicId : topicIds) {
                    // An empty cache is filled from the preferences first, as after a restart.
                    Topic topic = getCachedTopic(topicId);
                    // The second if is not an else, so a viewed favourite goes into both lists.
                    if (topic.isFavorited()) {
                        favoriteTopics.add(topic);
                    } if (topic.getLastViewedTimestamp() != 0) {
                        historyTopics.add(topic);
                    }
                }

                // SortedTopicsSet orders both groups newest view first, so the most recently
                // viewed favourites and history topics are chosen.
                SortedTopicsSet favoriteSet = new SortedTopicsSet();
                favoriteSet.addAll(favoriteTopics);

                SortedTopicsSet historySet = new SortedTopicsSet();
                historySet.addAll(historyTopics);

                // Example: with 4 favourites and 18 viewed topics, the 4 favourites are taken here
                // and 11 history ids are added below to reach 15.
                List<Integer> favoriteTopicIds = new ArrayList<Integer>();
                for (Topic topic : favoriteSet) {
                    if (favoriteTopicIds.size() >= MAX_JOINED_ROOMS) {
                        break;
                    }
                    favoriteTopicIds.add(topic.getId());
                }

                List<Integer> topicIdsToJoin;
                if (favoriteTopicIds.size() > 0) {
                    topicIdsToJoin = new ArrayList<Integer>(favoriteTopicIds.subList(0,
                        Math.min(
                                MAX_JOINED_ROOMS,
                                favoriteTopicIds.size())));
                } else {
                    topicIdsToJoin = new ArrayList<Integer>();
                }

                // History fills only the slots left after favourites; with 15 or more favourites,
                // no history id is added.
                if (topicIdsToJoin.size() < MAX_JOINED_ROOMS) {
                    for (Topic topic : historySet) {
                        if (topicIdsToJoin.size() == MAX_JOINED_ROOMS) {
                            break;
                        }
                        topicIdsToJoin.add(topic.getId());
                    }
                }

                // What remains are the saved ids not joined now; only these are fetched from the
                // server.
                topicIds.removeAll(topicIdsToJoin);

                // The response below is sent without waiting for this request, so the caller can
                // join rooms while the other topics load.
                new TopicsFindByIdRequest(topicIds, new TopicsFindRequest.Response() {

                    @Override
                    public void onTopicsReady(List<Topic> topics) {
                        List<Topic> favoriteTopics = new ArrayList<Topic>();
                        List<Topic> historyTopics = new ArrayList<Topic>();
                        for (Topic topic : topics) {
                            if (topic.isFavorited()) {
                                favoriteTopics.add(topic);
                            } if (topic.getLastViewedTimestamp() != 0) {
                                historyTopics.add(topic);
                            }
                        }
                        // The added lists sort themselves newest first and replace equal topics
                        // already present.
                        mFavoriteTopics.addAll(favoriteTopics);
                        mHistoryTopics.addAll(historyTopics);

                        // Keeps history at the 15 most recent topics, as elsewhere.
                        int index = 0;
                        ArrayList<Topic> topicsToRemove = new ArrayList<Topic>();
                        for (Topic t : mHistoryTopics) {
                            if (index >= MAX_JOINED_ROOMS) {
                                topicsToRemove.add(t);
                            }
                            index++;
                        }

                        mHistoryTopics.removeAll(topicsToRemove);

                        updateSavedTopics();

                        BusProvider.getBus().post(new TopicFavoriteUpdateEvent());
                    }

                    @Override
                    public void onError(String httpResponse) {
                    }
                }).execute();

                // The caller receives the ids to join even before the remaining topics load.
                response.onSuccess(topicIdsToJoin);
            }

            @Override
            public void onError() {
            }
        });

    }

    /**
     * Parses the saved id list; "3, 17, 42" gives [3, 17, 42], and a missing or empty value gives
     * an empty list.
     */
    private List<Integer> getSavedTopicIdsForUser(int userId) {
        SharedPreferences prefs = BanterApplication.getInstance().getPrefs();
        String topicJoinListStr = prefs.getString(PREF_JOINED_TOPICS + userId, null);
        ArrayList<Integer> topicIds = new ArrayList<Integer>();

        if (topicJoinListStr != null && !topicJoinListStr.equals("")) {

            // Separators are a comma, whitespace or "=>", each with optional spaces around it.
            String[] splittedStr = topicJoinListStr.split("\\s*(=>|,|\\s)\\s*");

            for (String s : splittedStr) {
                try {
                    int topicId = Integer.parseInt(s);
                    topicIds.add(topicId);
                } catch (NumberFormatException e) {
                    // Tokens that are not integers are logged and skipped, so one bad entry does
                    // not discard the others.
                    Log.w("LMT", e.toString());
                }
            }
        }
        return topicIds;
    }

    public interface PublicUnreadResponse {
        void onReady(int unread);
    }

    /**
     * Counts joined rooms with unread messages, waiting for the first onRoomsJoined if needed.
     */
    public void checkPublicUnread(final PublicUnreadResponse publicUnreadResponse) {
        requestJoinedRooms(new BanterCache.RequestJoinedRoomsResponse() {

            @Override
            public void onResult(Collection<ChatRoomInfo> joinedRooms) {
                int countOfUnread = 0;
                // Iterates the field, not the joinedRooms argument; both refer to the same set
                // when this callback runs.
                for (RoomInfo roomInfo : mJoinedRooms) {
                    if (roomInfo.getHasNewUnreadMessages()) {
                        countOfUnread++;
                    }
                }
                publicUnreadResponse.onReady(countOfUnread);
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Gives each room id a stable colour from a fixed palette of nine, handing them out in
     * rotation as new rooms appear.
     */
    public int colorForRoomId(int roomId) {
        // The palette is built on first use; an empty list also resets the rotation to its start.
        if (mRoomColors.size() == 0) {
            mColorIndex = 0;
            mRoomColors.add(Color.rgb(0xe5, 0x28, 0x2d));
            mRoomColors.add(Color.rgb(0x26, 0xb7, 0x3a));
            mRoomColors.add(Color.rgb(0xe5, 0xe5, 0x23));
            mRoomColors.add(Color.rgb(0x23, 0x8c, 0xb7));
            mRoomColors.add(Color.rgb(0x1e, 0x54, 0xb7));
            mRoomColors.add(Color.rgb(0x93, 0x26, 0xb7));
            mRoomColors.add(Color.rgb(0xdb, 0x21, 0x5e));
            mRoomColors.add(Color.rgb(0xe8, 0x77, 0x33));
            mRoomColors.add(Color.rgb(0x51, 0x4f, 0x4f));
        }

        // -1 marks a room with no colour yet.
        int roomColor = mRoomColorsById.get(roomId, -1);
        if (roomColor == -1) {
            roomColor = mRoomColors.get(mColorIndex);
            mRoomColorsById.put(roomId, roomColor);
            // Rotation wraps, so the first room gets palette entry 0, the ninth entry 8 and the
            // tenth entry 0 again.
            mColorIndex = (mColorIndex + 1) % mRoomColors.size();
        }

        return roomColor;
    }

    /**
     * List that acts like a sorted set: every add removes equal topics first and then re-sorts
     * with mTopicComparator.
     */
    private class SortedTopicsSet extends ArrayList<Topic> {

        public SortedTopicsSet() {
            super();
        }

        @Override
        public boolean add(Topic topic) {
            // Removes by Topic equality, so a topic re-added after a new view replaces its old
            // position instead of appearing twice.
            this.remove(topic);
            boolean result = super.add(topic);
            Collections.sort(this, mTopicComparator);

            return result;
        }

        @Override
        public boolean addAll(Collection<? extends Topic> topics) {
            // Bulk form of add: old copies of the incoming topics go, all are appended, and one
            // sort runs for the whole batch.
            this.removeAll(topics);
            boolean result = super.addAll(topics);
            Collections.sort(this, mTopicComparator);

            return result;
        }
    }
}
