/*
 * Builds the rows of a chat message list from an in-memory list of Message objects and sends taps
 * on those rows to a MessageClickListener. getView hands each position to getMessageView, which
 * reuses or inflates a row, tags it with its message, resets the shared child views and fills them
 * according to the content type, with text spans built by decorateText. The add and remove methods
 * keep mMessages in creation-time order, track the user's unconfirmed sends in mPendingMessages,
 * and hold the user's own echoed messages in mPendingNotificationMessages until no send is left
 * pending; each change ends in notifyDataSetChanged. The click, touch and long-click listeners are
 * shared by all rows and find the row's message by walking up to the tagged row view. Subclass
 * types, checked with instanceof, choose the visibility of the stream username and the label used
 * for YouTube play events.
 */
package me.banter.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.BanterActivity;
import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.emoticons.EmoticonManager;
import me.banter.android.events.CloseImagePopup;
import me.banter.android.gif.NetworkGifImageView;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.Message;
import me.banter.android.models.Message.MetaData;
import me.banter.android.models.Topic;
import me.banter.android.models.User;
import me.banter.android.net.AccountFindRequest;
import me.banter.android.net.BusProvider;
import me.banter.android.net.ProtectedMembershipCreateRequest;
import me.banter.android.ui.ViewUtil;
import me.banter.android.util.FlurryUtil;
import me.banter.android.util.Util;
import me.banter.android.util.VolleyUtil;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Abstract base adapter: subclasses supply the room, conversation or stream context, while row
 * building, span styling and list upkeep are shared here.
 */
public abstract class MessageAdapter extends BaseAdapter {

    /**
     * Callbacks for taps on a row. Every listener in this adapter calls it without a null check,
     * so it must be set through setOnMessageClickListener before rows can be tapped.
     */
    public interface MessageClickListener {
        boolean onMessageClicked(Message message);
        void onUserReply(User user);
        void onAvatarClicked(Message message);
        void onImageClicked(Message message);
        void onUsernameClicked(User user);
    }

    /**
     * Optional scheme, optional www, optional staging or dev prefix, then one of the path kinds r,
     * chat or invite and a slug of letters, digits, hyphens, underscores and commas. The slug is
     * the last group, and decorateText reads it through groupCount.
     */
    private static final String INTERNAL_LINK_REGEX = "(http://|https://)?(www\\.)?(staging\\-web\\.|dev\\-web\\.)?chatroom\\.example/(r|chat|invite)/([A-Za-z0-9\\-_,]*)";

    /**
     * Rows in display order and the lock for every change to them. Sorted by creation time after
     * addMessage, addMessages and addPendingResponseMessage; addPendingMessage appends without
     * sorting.
     */
    protected final ArrayList<Message> mMessages = new ArrayList<>();
    /**
     * Sent messages that have no server response yet. Each is also in mMessages, so its row shows
     * the pending indicator until it is resolved or removed.
     */
    protected List<Message> mPendingMessages = new ArrayList<>();
    /**
     * Messages from the current user that arrived while sends were pending; addMessages flushes
     * them once mPendingMessages becomes empty.
     */
    protected List<Message> mPendingNotificationMessages = new ArrayList<>();
    protected LayoutInflater mInflater;
    protected Context mContext;
    /**
     * Filled asynchronously by the constructor's cache request and null until then; decorateText
     * checks for null before comparing usernames.
     */
    protected User mMe;
    protected MessageClickListener mMessageClickListener;
    /**
     * Compiled once, case-insensitive, in the constructor and reused by decorateText for every
     * row.
     */
    protected Pattern mInternalLinkPattern;
    /**
     * Resolved once from resources so that binding a row needs no resource lookups.
     */
    protected int mColorWhite, mColorLightGray, mColorGray, mColorDarkGray, mColorBlack, mColorPurple;
    /**
     * One instance of each listener serves all rows; they have no per-row state and find the
     * message through the row tag.
     */
    protected MessageViewOnClickListener mMessageViewOnClickListener = new MessageViewOnClickListener();
    protected AvatarLongClickListener mAvatarLongClickListener = new AvatarLongClickListener();
    protected MessageViewOnTouchListener mMessageViewOnTouchListener = new MessageViewOnTouchListener();

    /**
     * Counts the initial messages with a Twitter card; it is only incremented in the constructor.
     */
    int twitterCards = 0;

    public MessageAdapter(Context pContext){
        this(pContext, null);
    }

    /**
     * Resolves colors, registers with the event bus and asks the cache for the current user before
     * copying the initial messages. The initial list is added as given, without the duplicate
     * check or sorting done by addMessages.
     */
    public MessageAdapter(Context pContext, List<? extends Message> initialMessages) {
        mInflater = LayoutInflater.from(pContext);
        mContext = pContext;
        mInternalLinkPattern = Pattern.compile(INTERNAL_LINK_REGEX, Pattern.CASE_INSENSITIVE);
        final Resources r = pContext.getResources();
        mColorWhite = r.getColor(R.color.white);
        mColorLightGray = r.getColor(R.color.light_gray);
        mColorGray = r.getColor(R.color.gray);
        mColorDarkGray = r.getColor(R.color.dark_gray);
        mColorBlack = r.getColor(R.color.black);
        mColorPurple = r.getColor(R.color.purple);
        // Registers this adapter on the shared bus, so its subscriber methods receive posted
        // events for as long as it stays registered.
        BusProvider.getBus().register(this);
        // The user may arrive after rows have been drawn; until then no mention is colored purple.
        // An error leaves mMe null.
        BanterCache.getInstance().requestCurrentUser(new BanterCache.CurrentUserResponse() {
            @Override
            public void onResult(User currentUser) {
                mMe = currentUser;
            }

            @Override
            public void onError() {}
        });

        // A null list leaves the adapter empty; getCount then returns 0.
        if(initialMessages != null) {
            for(Message m : initialMessages) {
                if (m.hasTwitter()) {
                    twitterCards++;
                }
            }

            mMessages.addAll(initialMessages);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position must be below getCount, or ArrayList.get throws.
        Message message = mMessages.get(position);
        return getMessageView(convertView, parent, message);
    }

    /**
     * Binds one row to message. Every recycled view is fully reset here, because its previous
     * message may have had a different content type, a YouTube thumbnail, a Twitter WebView or a
     * different pending state.
     */
    private View getMessageView(View convertView, ViewGroup parent, final Message message) {

        ViewGroup v;
        TextView tvMessage;
        ImageView ivMessage;
        NetworkGifImageView ivMessageGif;
        TextView tvUsername;
        ImageView ivAvatar;

        // A recycled row keeps the listeners attached when it was inflated, so only the
        // per-message state is reset in this branch.
        if (convertView != null) {
            v = (ViewGroup) convertView;
            // Takes out the YouTube container that a previous message may have left in this row.
            final View youTubeContainer = v.findViewById(R.id.youtube_container);
            if (null != youTubeContainer) {
                ((ViewGroup)youTubeContainer.getParent()).removeView(youTubeContainer);
            }
            tvMessage = (TextView) v.findViewById(R.id.tvMessage);
            ivMessage = (ImageView) v.findViewById(R.id.ivMessage);
            ivMessageGif = (NetworkGifImageView) v.findViewById(R.id.ivMessageGif);
            tvUsername = (TextView) v.findViewById(R.id.tvSenderName);
            ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
        } else {
            // A new row is inflated without attaching it to parent; the ListView adds it itself.
            v = (ViewGroup) mInflater.inflate(R.layout.message_cell, parent, false);
            // The row root and its children all use the same click listener, which picks the
            // callback from the id of the tapped view.
            v.setOnClickListener(mMessageViewOnClickListener);
            tvMessage = (TextView) v.findViewById(R.id.tvMessage);
            ivMessage = (ImageView) v.findViewById(R.id.ivMessage);
            ivMessageGif = (NetworkGifImageView) v.findViewById(R.id.ivMessageGif);
            tvUsername = (TextView) v.findViewById(R.id.tvSenderName);
            ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
            tvMessage.setOnClickListener(mMessageViewOnClickListener);
            ivMessageGif.setOnClickListener(mMessageViewOnClickListener);
            tvUsername.setOnClickListener(mMessageViewOnClickListener);
            ivAvatar.setOnClickListener(mMessageViewOnClickListener);
            // A long press on the avatar consumes the event, so it does not also count as an
            // avatar click.
            ivAvatar.setOnLongClickListener(mAvatarLongClickListener);
            // Touch listeners only toggle the row's pressed state and return false, so clicks and
            // link taps still reach their handlers.
            tvMessage.setOnTouchListener(mMessageViewOnTouchListener);
            ivMessage.setOnTouchListener(mMessageViewOnTouchListener);
            ivMessageGif.setOnTouchListener(mMessageViewOnTouchListener);
            tvUsername.setOnTouchListener(mMessageViewOnTouchListener);

            // Whether the stream username is shown is fixed when a row is inflated, since this
            // adapter's type does not change.
            if (this instanceof StreamMessageAdapter) {
                v.findViewById(R.id.tvStreamUsername).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.tvStreamUsername).setVisibility(View.GONE);
            }
        }

        // The message tag on the row root is what the listeners and the Twitter callback use to
        // find the message, so it must be set on every bind, recycled or new.
        v.setTag(R.integer.message_key, message);

        // A message without a sender gets no username update and an avatar cleared with resource
        // 0, so a recycled row may still show the previous sender's name.
        User sender = message.getSender();
        if (sender != null) {
            ViewUtil.setupAvatarImageView(sender, ivAvatar);
            int roomId = message.getRoomOrConversationId();
            ChatRoomInfo roomInfo = BanterCache.getInstance().getChatRoomInfoFromId(roomId);
            // The moderator symbol is added only when the room's info is cached and its topic's
            // moderators include the sender; otherwise the plain username is shown.
            if (roomInfo != null && roomInfo.getTopic().getModerators().contains(sender)) {
                tvUsername.setText(decorateModeratorUserName(sender.getUsername()));
            } else {
                tvUsername.setText(sender.getUsername());
            }
        } else {
            ivAvatar.setImageResource(0);
        }

        TextView msgTime = (TextView) v.findViewById(R.id.tvMsgTime);
        // Pending messages show no time, only the pending indicator; once resolved, the next bind
        // fills the time.
        if (message.getPending() == false)
        {
            Util.PopulateTime(msgTime, message);
            v.findViewById(R.id.pending_indicator).setVisibility(View.GONE);
        }
        else {
            msgTime.setText("");
            v.findViewById(R.id.pending_indicator).setVisibility(View.VISIBLE);
        }

        View ivMessageShadow = v.findViewById(R.id.ivMessageShadow);

        // hide buttons
        v.findViewById(R.id.play_button_overlay).setVisibility(View.GONE);

        // clear components.
        ivMessage.setImageBitmap(null);
        // Every content view starts hidden and empty; the switch below turns on only those the
        // content type needs.
        ivMessageGif.setImageBitmap(null);
        ivMessageShadow.setVisibility(View.GONE);
        ivMessage.setVisibility(View.GONE);
        ivMessageGif.setVisibility(View.GONE);
        tvMessage.setVisibility(View.GONE);
        // A Twitter WebView from an earlier message is detached here; if this message has one it
        // is added back further down.
        View otherTwitterWebView = v.findViewById(R.id.twitter_web_view);
        if (otherTwitterWebView != null) {
            v.removeView(otherTwitterWebView);
        }

        // Content types other than IMAGE and MESSAGE leave all content views hidden.
        switch (message.getContentType()) {
            case IMAGE:
                // Sets the shared listener again, since handleYouTube may have put a thumbnail
                // listener on this ImageView in a recycled row.
                ivMessage.setOnClickListener(mMessageViewOnClickListener);
                RelativeLayout.LayoutParams ivLayoutParams = (RelativeLayout.LayoutParams) v.findViewById(R.id.image_message_layout).getLayoutParams();
                // Clears the BELOW rule that handleYouTube sets, so the image sits at the top of
                // the row under the white username and time.
                ivLayoutParams.addRule(RelativeLayout.BELOW, 0);
                tvUsername.setTextColor(mColorWhite);
                msgTime.setTextColor(mColorWhite);
                ivMessageShadow.setVisibility(View.VISIBLE);
                // A pending image has no URL yet, so only the empty ImageView is shown.
                if (!message.getPending()) {
                    Message.MetaData imageMetadata = message.getFirstMetaData(Message.MetaData.TYPE_IMAGE);
                    String url = message.getContent();
                    String imgMimeType = "";
                    // Without image metadata the content itself is used as the URL and the mime
                    // type stays empty, so the Picasso branch is taken.
                    if(imageMetadata != null) {
                        url = (String) imageMetadata.get("url");
                        imgMimeType = (String) imageMetadata.get("mime_type");
                    }

                    // Only the mime type image/gif selects the GIF view loaded through Volley's
                    // GIF loader; any other type goes to Picasso, cropped to fit.
                    if ("image/gif".equals(imgMimeType)) {
                        ivMessageGif.setVisibility(View.VISIBLE);
                        ivMessageGif.setImageUrl(url, VolleyUtil.getInstance().getGifLoader());
                    }
                    else {
                        ivMessage.setVisibility(View.VISIBLE);
                        Picasso.with(BanterApplication.getInstance()).load(url).fit().centerCrop().into(ivMessage);
                    }
                } else {
                    ivMessage.setVisibility(View.VISIBLE);
                }
                break;
            case MESSAGE:
                tvUsername.setTextColor(mColorBlack);
                msgTime.setTextColor(mColorGray);
                tvMessage.setVisibility(View.VISIBLE);

                // Called before the text is set; it shows a thumbnail only when the content holds
                // a youtu.be link.
                handleYouTube(v, message.getContent());

                if (message.hasTwitter()){
                    // Each message owns one WebView, so it is moved from whatever row last showed
                    // it into this row.
                    final WebView twitterWebView = message.getTwitterWebView();

                    // Move to current container
                    ViewGroup lastParent = (ViewGroup)twitterWebView.getParent();
                    if (null != lastParent ) {
                        lastParent.removeView(twitterWebView);
                    }
                    v.addView(twitterWebView);

                    // Create callback for when twitter render is complete and set tag so we can tell if its changed w/recycling.
                    final ViewGroup group = v;
                    final TextView messageTextView = tvMessage;

                    // The callback can run after this row has been recycled for another message.
                    // It compares the row's current tag with this message by identity and does
                    // nothing if they differ.
                    message.setCallbackAndContextForTwitter(new Runnable() {
                        @Override
                        public void run() {
                            if (group.getTag(R.integer.message_key) == message) {
                                message.getTwitterWebView().setVisibility(View.VISIBLE);
                                messageTextView.setVisibility(View.GONE);
                            }
                        }
                    }, mContext);

                    // If the card already finished loading, the callback will not fire for this
                    // bind, so the WebView is shown and the text hidden now.
                    if (message.isTwitterFinishedLoading()) {
                        twitterWebView.setVisibility(View.VISIBLE);
                        tvMessage.setVisibility(View.GONE);
                    }
                }
                // The text is set even when a Twitter card hides it, so the row is correct if the
                // card is never shown.
                tvMessage.setText(decorateText(message));
                // Adds web URL links on top of the internal-link and mention spans from
                // decorateText.
                Linkify.addLinks(tvMessage, Linkify.WEB_URLS);

                // Rows containing a mention drop the TextView click listener, so a tap reaches the
                // ClickableSpans instead. The plain text between mentions is covered by
                // ClickableNoHighlight spans in decorateText. Other rows set it again, as a
                // recycled row may have dropped it.
                tvMessage.setOnClickListener(mMessageViewOnClickListener);
                for (Message.MetaData data : message.getMetaData()) {
                    if (data.getType().equals(Message.MetaData.TYPE_MENTION)) {
                        tvMessage.setOnClickListener(null);
                        break;
                    }
                }

                // The shared LinkMovementMethod is set only when the view has another method or
                // none, so a recycled row keeps the one it already has.
                MovementMethod m = tvMessage.getMovementMethod();
                // required to enable links
                if ((m == null) || !(m instanceof LinkMovementMethod)) {
                    tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                }

                break;
        }
        return v;
    }

    /**
     * Handles only short "youtu.be" links. The Uri is built from the text starting at "youtu.be"
     * up to the next whitespace, so its last path segment is taken as the video id, e.g. "see
     * youtu.be/abc123 now" gives "abc123".
     */
    private void handleYouTube(final ViewGroup viewGroup, final String messageContent) {
        // A message with no youtu.be text leaves the overlay and thumbnail hidden, as
        // getMessageView set them.
        if (messageContent.contains("youtu.be")) {
            final Uri youTubeUri = Uri.parse(messageContent.substring(messageContent.indexOf("youtu.be")).split("\\s")[0]);
            final ImageView ivThumbnail = (ImageView) viewGroup.findViewById(R.id.ivMessage);
            final View playOverlay = viewGroup.findViewById(R.id.play_button_overlay);
            playOverlay.setVisibility(View.VISIBLE);
            ivThumbnail.setVisibility(View.VISIBLE);

            // Arrange layout
            RelativeLayout.LayoutParams ivLayoutParams = (RelativeLayout.LayoutParams) viewGroup.findViewById(R.id.image_message_layout).getLayoutParams();
            // Places the thumbnail under the text; the IMAGE branch of getMessageView clears this
            // rule again.
            ivLayoutParams.addRule(RelativeLayout.BELOW, R.id.message_layout);

            // Render image
            Picasso.with(BanterApplication.getInstance()).load(String.format("http://img.youtube.com/vi/%s/hqdefault.jpg", youTubeUri.getLastPathSegment())).into(ivThumbnail);

            // Handle play
            ivThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event label is the room's topic name for a room adapter, a fixed label
                    // for conversations, and a fixed label for any other subclass.
                    if (MessageAdapter.this instanceof SingleChatRoomAdapter) {
                        int roomId = ((SingleChatRoomAdapter) MessageAdapter.this).mRoomOrConversationId;
                        ChatRoomInfo roomInfo = BanterCache.getInstance().getChatRoomInfoFromId(roomId);
                        // A room whose info is not in the cache logs no play event.
                        if (roomInfo != null) {
                            FlurryUtil.logYouTubePlayEvent(roomInfo.getTopic().getName());
                        }
                    } else if (MessageAdapter.this instanceof SingleConversationAdapter) {
                        FlurryUtil.logYouTubePlayEvent("conversation");
                    } else {
                        FlurryUtil.logYouTubePlayEvent("stream");
                    }
                    // mContext must be an Activity whose layout has the YouTube container views,
                    // or the cast or the lookup fails.
                    final View youtubeLayout = ((Activity)mContext).findViewById(R.id.youtubeContainerLayout);
                    // Each tap adds a new player fragment; tapping the container layout removes it
                    // and hides the layout.
                    final YouTubePlayerFragment youTubePlayerFragment = YouTubePlayerFragment.newInstance();
                    ((Activity)mContext).getFragmentManager().beginTransaction().add(R.id.youTubeContainer, youTubePlayerFragment, "youtube").commit();
                    youtubeLayout.setVisibility(View.VISIBLE);
                    // On success the full-screen button is turned off and the video id from the
                    // link is loaded; a failure leaves the empty player shown.
                    youTubePlayerFragment.initialize(
                            "YOUR_YOUTUBE_API_KEY",
                            new YouTubePlayer.OnInitializedListener() {
                                @Override
                                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                                    youTubePlayer.setShowFullscreenButton(false);
                                    youTubePlayer.loadVideo(youTubeUri.getLastPathSegment());
                                }

                                @Override
                                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

                                }
                            });
                    youtubeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Activity)mContext).getFragmentManager().beginTransaction().remove(youTubePlayerFragment).commit();
                            // The layout stays in the activity and is shown again by the next
                            // thumbnail tap.
                            youtubeLayout.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getCount() {
        // Pending messages are counted too, as they sit in mMessages.
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Skips a message already present by equals. Locks are always nested in the order
     * mPendingMessages, then mPendingNotificationMessages, then mMessages; new code must keep that
     * order.
     */
    public void addMessage(Message message) {
        synchronized (mMessages) {
            if(!mMessages.contains(message)) {
                // Trims from the oldest end before adding. With a limit of 100 and 103 messages,
                // three are removed and the add leaves 101.
                while (mMessages.size() > BanterCache.MESSAGE_LIMIT) { mMessages.remove(0); }
                mMessages.add(message);
            }
        }
        sortMessages();
    }

    /**
     * Items of messages equal to ones already shown are removed from the caller's list itself
     * before the rest are appended.
     */
    public void addMessages(List<? extends Message> messages) {
        synchronized (mMessages) {
            // Duplicates inside messages itself are not removed, only those already in mMessages.
            messages.removeAll(mMessages);
            while (mMessages.size() > BanterCache.MESSAGE_LIMIT) { mMessages.remove(0); }
            mMessages.addAll(messages);
        }
        sortMessages();
    }

    /**
     * Messages from others are shown at once. The user's own message is held while sends are
     * pending, so it does not appear beside its unresolved pending copy.
     */
    public void addNotificationMessage(Message message) {
        // getSender must be non-null here, or this line throws.
        if (message.getSender().getId() != BanterCache.getInstance().getCurrentUserId()) {
            addMessage(message);
        } else {
            synchronized (mPendingMessages) {
                if (mPendingMessages.isEmpty()) {
                    addMessage(message);
                } else {
                    // Hold own messages back until all pending messages are resolved
                    synchronized (mPendingNotificationMessages) {
                        mPendingNotificationMessages.add(message);
                    }
                }
            }
        }
    }

    /**
     * Resolves one send: the pending object stays in mMessages and receives the response through
     * updatePendingMessage, then the list is re-sorted.
     */
    public void addPendingResponseMessage(Message responseMessage, Message pendingMessage)
    {
        synchronized(mPendingMessages) {
            // Removing the message first means the emptiness check below sees whether this was the
            // last send still pending.
            mPendingMessages.remove(pendingMessage);
            pendingMessage.updatePendingMessage(responseMessage);
            sortMessages();
            // When the last pending send resolves, held own messages are added; any that equal the
            // updated pending message are dropped as duplicates.
            if (mPendingMessages.isEmpty()) {
                // Process the queued up messages
                processPendingNotificationMessage();
            }
        }
    }

    /**
     * Called only while mPendingMessages is locked, keeping the lock order. addMessages removes
     * duplicates from this list in place before the clear.
     */
    private void processPendingNotificationMessage() {
        synchronized(mPendingNotificationMessages) {
            if (!mPendingNotificationMessages.isEmpty()) {
                addMessages(mPendingNotificationMessages);
                mPendingNotificationMessages.clear();
            }
        }
    }

    /**
     * Drops a failed or cancelled send from both lists, and flushes held messages if nothing else
     * is pending.
     */
    public void removePendingMessage(Message pendingMessage) {
        synchronized(mMessages) {
            mMessages.remove(pendingMessage);
        }
        synchronized(mPendingMessages) {
            mPendingMessages.remove(pendingMessage);
            if (mPendingMessages.isEmpty()) {
                // Process the queued up messages
                processPendingNotificationMessage();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Pending messages are appended without sorting, so a new send shows at the bottom until it is
     * resolved.
     */
    public void addPendingMessage(Message pendingMessage) {
        synchronized(mMessages) {
            mMessages.add(pendingMessage);
        }
        synchronized(mPendingMessages) {
            mPendingMessages.add(pendingMessage);
        }
        notifyDataSetChanged();
    }

    /**
     * Matches senders with equals; messages with no sender are kept.
     */
    public void removeMessagesFromUser(User user) {
        synchronized (mMessages) {
            ArrayList<Message> messagesToRemove = new ArrayList<Message>();
            for (Message msg : mMessages) {
                if (msg.getSender() != null && msg.getSender().equals(user)) {
                    messagesToRemove.add(msg);
                }
            }

            mMessages.removeAll(messagesToRemove);
        }
        notifyDataSetChanged();
    }

    /**
     * Called after each add so that rows stay in creation-time order; also notifies the list to
     * redraw.
     */
    protected void sortMessages() {
        synchronized(mMessages) {
            Collections.sort(mMessages, Message.getCreatedTimeComparator());
        }
        notifyDataSetChanged();
    }

    public void setOnMessageClickListener(MessageClickListener messageClickListener) {
        mMessageClickListener = messageClickListener;
    }

    /**
     * Collects span and range pairs for internal links, mentions, emoticons and the plain text
     * between mentions, then applies them all to a SpannableString of the content.
     */
    private SpannableString decorateText(final Message message) {
        String fullText = message.getContent();


        // Parse the internal links
        Matcher internalLinkMatcher = mInternalLinkPattern.matcher(fullText);
        ArrayList<SpanWithRange> spans = new ArrayList<SpanWithRange>();

        // Every match gets one ClickableSpan over the whole matched link.
        while (internalLinkMatcher.find()) {
            // The kind of link is read from the current match, so a text may hold both kinds.
            if (internalLinkMatcher.group().contains("/chat/") || internalLinkMatcher.group().contains("/r/")) {

                // The slug's hyphens become spaces to form the topic name; a match ending in
                // /r/cool-cats gives "cool cats".
                final String topicString = internalLinkMatcher.group(internalLinkMatcher.groupCount()).replaceAll("-"," ");

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Intent openTopicIntent = new Intent(mContext, ChatRoomsActivity.class);
                        openTopicIntent.putExtra("extra_topic_name", topicString);
                        mContext.startActivity(openTopicIntent);
                    }
                };

                spans.add(new SpanWithRange(clickableSpan, internalLinkMatcher.start(), internalLinkMatcher.end()));

            } else if (internalLinkMatcher.group().contains("/invite/")) {

                // The invite code is the raw slug, with no hyphen replacement.
                final String inviteCode = internalLinkMatcher.group(internalLinkMatcher.groupCount());

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        acceptAndJoinInvite(inviteCode);
                    }
                };

                spans.add(new SpanWithRange(clickableSpan, internalLinkMatcher.start(), internalLinkMatcher.end()));

            }
        }

        // Mentions are kept in metadata order to compute the gaps between them below.
        ArrayList<MetaData> atMentions = new ArrayList<MetaData>();
        // for each iteration, get start, end of username
        // generate new clickablespan, add to spans ArrayList
        for (final MetaData metaData : message.getMetaData()) {
            // Metadata whose range does not fit in the content is skipped entirely, so no span can
            // be set out of bounds.
            if (!isValidRange(metaData.getStart(), metaData.getEnd(), fullText.length())) {
                continue;
            }
            // link each mention
            if (metaData.getType().equals(MetaData.TYPE_MENTION) && metaData.getStart() < metaData.getEnd()){
                // Only non-empty mention ranges are linked and kept for the gap spans.
                atMentions.add(metaData);
                ClickableSpan clickable = new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        // The username skips the range's first character: range 4 to 8 over "hey
                        // @sam" gives "sam". It is read again at tap time from the same content.
                        String username = message.getContent().substring(metaData.getStart() + 1, metaData.getEnd());

                        AccountFindRequest accountFindRequest = new AccountFindRequest(username, new AccountFindRequest.Response() {
                            @Override
                            public void onUserFound(User user) {
                                mMessageClickListener.onUsernameClicked(user);
                            }

                            @Override
                            public void onUserNotFound() {
                                Toast.makeText(mContext, "User not found", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError() {
                                // NOOP
                            }
                        });
                        accountFindRequest.execute();
                    }
                };
                // Each mention gets four spans: clickable, light gray background, bold, and a text
                // color chosen below.
                spans.add(new SpanWithRange(clickable, metaData.getStart(), metaData.getEnd()));
                spans.add(new SpanWithRange(new BackgroundColorSpan(mColorLightGray),
                        metaData.getStart(), metaData.getEnd()));
                spans.add(new SpanWithRange(new StyleSpan(Typeface.BOLD),
                        metaData.getStart(), metaData.getEnd()));

                // A mention of the current user, compared ignoring case, is purple; every other
                // mention, or any mention while mMe is still null, is dark gray.
                if (mMe != null && mMe.getUsername().equalsIgnoreCase(message.getContent()
                                .substring(metaData.getStart() + 1, metaData.getEnd()))) {
                    spans.add(new SpanWithRange(new ForegroundColorSpan(mColorPurple),
                            metaData.getStart(), metaData.getEnd()));
                } else {
                    spans.add(new SpanWithRange(new ForegroundColorSpan(mColorDarkGray),
                            metaData.getStart(), metaData.getEnd()));
                }
            } else if (metaData.getType().equals(MetaData.TYPE_IMAGE)) {
                // An image entry is drawn as the emoticon that EmoticonManager returns for its
                // url, in place of the covered text.
                spans.add(new SpanWithRange(new ImageSpan(mContext, EmoticonManager
                    .getEmoticonImage((String) metaData.get("url"))), metaData.getStart(),
                        metaData.getEnd()));
            }
        }

        // Fills the text around mentions with spans that open the message, since rows with
        // mentions have no TextView click listener.
        if (atMentions.size() > 0) {
            // The first gap needs no check: the first mention passed isValidRange, so its start
            // lies between 0 and the length.
            spans.add(new SpanWithRange(new ClickableNoHighlight(message), 0, atMentions.get(0).getStart()));
            for (int i = 0; i < atMentions.size() - 1; i++) {
                MetaData curAt = atMentions.get(i);
                MetaData nextAt = atMentions.get(i+1);
                // If the metadata lists mentions out of order or overlapping, the next start falls
                // before the current end and that gap gets no span.
                if (isValidRange(curAt.getEnd(), nextAt.getStart(), fullText.length())) {
                    spans.add(new SpanWithRange(new ClickableNoHighlight(message),
                            curAt.getEnd(), nextAt.getStart()));
                }
            }
            // The last mention's end was checked against the length, so this range is valid.
            spans.add(new SpanWithRange(new ClickableNoHighlight(message),
                    atMentions.get(atMentions.size()-1).getEnd(), fullText.length()));
        }
        // create spannablestring from fulltext
        SpannableString spannable = SpannableString.valueOf(fullText);

        // any spans that need enabled, do so now
        for (SpanWithRange span : spans) {
            // Exclusive on both ends, so the spans do not spread over text inserted at their
            // edges.
            spannable.setSpan(span.span, span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    private static boolean isValidRange(int start, int end, int length) {
        return start >= 0 && start <= end && end <= length;
    }

    /**
     * Appends a space and the moderator symbol to the name, then makes only the symbol bold,
     * purple and 70 percent size.
     */
    protected SpannableString decorateModeratorUserName(String userName) {
        String moderatorSymbol = BanterApplication.getInstance().getApplicationContext().getString(R.string.room_moderator_symbol);
        String fullText = userName + " " + moderatorSymbol;

        ArrayList<SpanWithRange> spans = new ArrayList<SpanWithRange>();
        // The first occurrence is used, so a username that itself contains the symbol text would
        // have that part styled instead.
        int modSymbolIndex = fullText.indexOf(moderatorSymbol);
        int modSymbolIndexEnd = modSymbolIndex + moderatorSymbol.length();

        // With username "sam" and a symbol of length k, the symbol starts at 4 and the spans cover
        // 4 to 4 plus k.
        spans.add(new SpanWithRange(new StyleSpan(Typeface.BOLD),
                modSymbolIndex, modSymbolIndexEnd));
        spans.add(new SpanWithRange(new ForegroundColorSpan(mColorPurple),
                modSymbolIndex, modSymbolIndexEnd));
        spans.add(new SpanWithRange(new RelativeSizeSpan(0.7f),
                modSymbolIndex, modSymbolIndexEnd));

        // create spannablestring from fulltext
        SpannableString spannable = SpannableString.valueOf(fullText);

        // any spans that need enabled, do so now
        for (SpanWithRange span : spans) {
            spannable.setSpan(span.span, span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Keeps a span with its range until the SpannableString exists.
     */
    private static class SpanWithRange {
        CharacterStyle span;
        int start, end;

        public SpanWithRange(CharacterStyle span, int start, int end) {
            this.span = span;
            this.start = start;
            this.end = end;
        }
    }


    /**
     * Dispatches a tap by the id of the tapped view: avatar, image or GIF, and anything else
     * counts as a message tap.
     */
    private class MessageViewOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            View baseView = v;
            Message m = null;
            // Reads the tag before stepping up, so it finds the tag on the view itself or its
            // nearest tagged ancestor; the view must be inside a row bound by getMessageView.
            while (m == null) {
                m = (Message)baseView.getTag(R.integer.message_key);
                baseView = (View)baseView.getParent();
            }
            // A tap on the row root or the text reaches the default case.
            switch (v.getId()) {
                case R.id.ivAvatar:
                    mMessageClickListener.onAvatarClicked(m);
                    break;
                case R.id.ivMessage:
                    mMessageClickListener.onImageClicked(m);
                    break;
                case R.id.ivMessageGif:
                    final View view = v;
                    // Registers a one-time subscriber before the image opens so that closing the
                    // popup can restore the GIF.
                    BusProvider.getBus().register(new Object() {

                        @Subscribe
                        public void onImagePopupClose(CloseImagePopup closePopup) {
                            // Unregisters on the first close event, so each GIF tap adds one
                            // subscriber and it handles exactly one event.
                            BusProvider.getBus().unregister(this);
                            ImageView iv = (ImageView) view;
                            Drawable drawable = iv.getDrawable();
                            if (drawable instanceof GifDrawable) {
                                // Clearing and setting the same GifDrawable makes the ImageView
                                // take it again after the popup closes; other drawables are left
                                // alone.
                                iv.setImageDrawable(null);
                                iv.setImageDrawable(drawable);
                            }
                        }
                    });
                    mMessageClickListener.onImageClicked(m);
                    break;
                default:
                    mMessageClickListener.onMessageClicked(m);
                    break;
            }
        }
    }

    /**
     * A clickable span with no link styling, covering the plain text between mentions so taps
     * there still open the message.
     */
    class ClickableNoHighlight extends ClickableSpan {
        Message mMessage;

        ClickableNoHighlight(Message message) {
            this.mMessage = message;
        }

        @Override
        public void onClick(View v) {
            mMessageClickListener.onMessageClicked(mMessage);
        }

        /**
         * Left empty so the covered text keeps its normal color and gets no underline.
         */
        public void updateDrawState(TextPaint drawState) {
        }
    }

    /**
     * Shows the whole row as pressed while a child is touched.
     */
    private class MessageViewOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Walk up to the view that carries the message tag
            View baseView = v;
            Message m = (Message)baseView.getTag(R.integer.message_key);
            while (m == null) {
                baseView = (View)baseView.getParent();
                m = (Message)baseView.getTag(R.integer.message_key);
            }

            // Only ACTION_DOWN sets the pressed state; any other action, including move, clears
            // it.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    baseView.setPressed(true);
                    break;
                default:
                    baseView.setPressed(false);
            }

            // Returning false here allows other detectors to continue searching for other events
            return false;
        }

    }

    /**
     * A long press on the avatar starts a reply to the sender of that row's message.
     */
    private class AvatarLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            View baseView = v;
            Message m = null;
            while (m == null) {
                m = (Message)baseView.getTag(R.integer.message_key);
                baseView = (View)baseView.getParent();
            }

            // The sender is passed as stored and may be null.
            mMessageClickListener.onUserReply(m.getSender());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    // Accept and join a room from an invite link
    protected void acceptAndJoinInvite(String inviteCode) {
        // One Toast is reused for every outcome of the request, with its text set before showing.
        final Toast toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

        // Execute the request to join the topic
        ProtectedMembershipCreateRequest inviteRequest = new ProtectedMembershipCreateRequest(inviteCode,
                new ProtectedMembershipCreateRequest.Response() {

            @Override
            public void onSuccess(Topic topic) {
                // A null topic counts as a room that does not exist. A found topic is opened,
                // which needs mContext to be a BanterActivity.
                if (topic == null) {
                    toast.setText("Chat room does not exist");
                    toast.show();
                } else {
                    toast.setText("Accepted invite for chat: " + topic.getName());
                    toast.show();
                    ((BanterActivity)mContext).showTopic(topic);
                }
            }

            @Override
            public void onError(String error, String info) {
                toast.setText("Error accepting chat invite");
                toast.show();
                // error must be non-null here; only the unauthorized error is logged as an event.
                if(error.equals("unauthorized")){
                    FlurryUtil.logEvent("Unauthorized Private Invite");
                }
            }
        });
        inviteRequest.execute();
    }

}
