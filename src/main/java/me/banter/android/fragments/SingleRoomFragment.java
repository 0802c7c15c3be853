/*
 * Provides the message-entry half of a chat room screen on top of MessagesFragment: the text box,
 * the send and camera buttons, an emoticon panel shown in a PopupWindow where the soft keyboard
 * sits, and the outgoing-message path. Typed text goes through sendMessage, which adds a pending
 * message to mAdapter at once, then sends it as text or, for a URL whose looked-up MIME type
 * starts with "image", as an image. Subclasses supply the room data and do the real send through
 * sendMessageWithPending and createMessage. The measured keyboard height is shared state that
 * sizes the emoticon popup. The popup exists only after emoticons have loaded, built either at
 * view creation or from the bus event received between onResume and onPause.
 */
package me.banter.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.adapters.EmoticonsGridAdapter.EmoticonSelectedListener;
import me.banter.android.adapters.EmoticonsPagerAdapter;
import me.banter.android.emoticons.Emoticon;
import me.banter.android.emoticons.EmoticonManager;
import me.banter.android.events.EmoticonsLoadedEvent;
import me.banter.android.events.PresentImageOptionsEvent;
import me.banter.android.models.Message;
import me.banter.android.models.Message.CONTENT_TYPE;
import me.banter.android.models.Message.MetaData;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.RoomInfo.NotificationType;
import me.banter.android.models.User;
import me.banter.android.net.BusProvider;
import me.banter.android.net.URLUtil;
import me.banter.android.net.Upload;
import me.banter.android.util.FlurryUtil;
import me.banter.android.views.KeyboardAwareRelativeLayout;
import me.banter.android.views.KeyboardAwareRelativeLayout.IKeyboardChanged;

public abstract class SingleRoomFragment extends MessagesFragment implements TextWatcher, OnEditorActionListener, EmoticonSelectedListener
{

	protected ImageButton mEmoticonButton;
	protected ImageButton mCameraButton;
	protected Button mSendButton;
	/**
	 * Cached notification setting, re-read from getRoomInfo on resume and drawn by
	 * updateNotificationType.
	 */
	protected NotificationType mNotificationType = NotificationType.on;
	protected static final int IMAGE_CLICKED = 17;
	protected EditText mEditText;
	/**
	 * -1 means no room id was found in the arguments; set by loadRoomId.
	 */
	protected int mRoomId = -1;
	/**
	 * Text to place in the box when the view is next created; cleared once applied and on any
	 * edit.
	 */
	private String mPrePopulatedMessage = "";
	/**
	 * Set on the first emoticon-button tap before emoticons are loaded, so the loading toast shows
	 * once and the loaded toast shows when the event arrives.
	 */
	private boolean mDisplayEmoticonLoadedMessageWhenLoaded = false;
	private EmoticonsLoadedListener mEmoticonsLoadedListener = new EmoticonsLoadedListener();
	/**
	 * Last plausible soft-keyboard height in pixels, used as the popup height; stays 0 until a
	 * height over 100 px is measured.
	 */
	private int mKeyboardHeight;
	/**
	 * Null until setUpEmoticonKeyboard runs; the emoticon button treats null as emoticons not
	 * ready.
	 */
	private PopupWindow popupWindow;
	private View popUpView;
	private EmoticonsPagerAdapter mEmoticonsPagerAdapter;
	/**
	 * Last gap between root view height and visible frame bottom, used to ignore layout passes
	 * that change it by 10 px or less.
	 */
	int previousHeightDifference = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A null view from the parent is passed straight through; otherwise the cast below
		// requires the root to be a KeyboardAwareRelativeLayout.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if(v == null)
		{
			return null;
		}
		((KeyboardAwareRelativeLayout) v).addKeyboardStateChangedListener(new IKeyboardChanged()
		{

			@Override
			public void onKeyboardShown(int keyboardHeight)
			{
				if(keyboardHeight > 100)
				{// Just in case keyboard height is wrong or zero
					mKeyboardHeight = keyboardHeight;
				}
			}

			@Override
			public void onKeyboardHidden()
			{
				// Hiding the keyboard also hides the emoticon panel, which takes the keyboard's
				// height and sits at the bottom.
				mEmoticonButton.setSelected(false);
				if(popupWindow != null && popupWindow.isShowing())
				{
					popupWindow.dismiss();
				}
			}

		});

		// Inflated once without a parent; it becomes the popup content in setUpEmoticonKeyboard.
		popUpView = inflater.inflate(R.layout.emoticon_keyboard, null);

		mEmoticonButton = (ImageButton) v.findViewById(R.id.btnEmoticons);
		mCameraButton = (ImageButton) v.findViewById(R.id.btnCamera);
		mSendButton = (Button) v.findViewById(R.id.btnSend);
		mEditText = (EditText) v.findViewById(R.id.messaging_edit_text);
		// The IME send action is routed to the send button's click, so both paths share the same
		// checks.
		mEditText.setOnEditorActionListener(this);

		mEditText.addTextChangedListener(this);
		mSendButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String sendText = mEditText.getText().toString();
				// Empty text is ignored; after a send the box is cleared, the button disabled, and
				// the list scrolls to its last row, where the pending message was added.
				if(sendText.length() >= 1)
				{
					sendMessage("message", sendText);
					mEditText.setText("");
					mSendButton.setEnabled(false);
					mListView.smoothScrollToPosition(mListView.getCount() - 1);
				}
			}
		});

		mCameraButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Posted on the shared bus with the 612 x 612 target size for large images.
				BusProvider.getBus().post(new PresentImageOptionsEvent(LARGE_IMAGE_WIDTH, LARGE_IMAGE_HEIGHT));
			}
		});

		// If emoticons loaded before this view existed, build the popup now; otherwise
		// EmoticonsLoadedListener builds it when the load event arrives.
		if(EmoticonManager.areEmoticonsLoaded())
		{
			setUpEmoticonKeyboard();
		}
		// Starts tracking keyboard height from layout changes of this view.
		checkKeyboardHeight(v);
		mEmoticonButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Focus and the keyboard come first so there is a keyboard area for the popup to
				// cover.
				mEditText.requestFocus();
				BanterApplication.getInstance().showKeyboard(mEditText);
				// Three states: no popup yet (still loading, toast once), popup hidden (size it to
				// the last keyboard height and show), popup showing (dismiss).
				if(popupWindow == null)
				{
					if(!mDisplayEmoticonLoadedMessageWhenLoaded)
					{
						mDisplayEmoticonLoadedMessageWhenLoaded = true;
						Toast.makeText(v.getContext(), "Emoticons loading...", Toast.LENGTH_SHORT).show();
						mEmoticonButton.setSelected(false);
					}
				}
				else if(!popupWindow.isShowing())
				{
					popupWindow.setHeight(mKeyboardHeight);
					Log.d("LMT-E", "set height " + mKeyboardHeight);
					showEmoticonKeyboard();
					mEmoticonButton.setSelected(true);
				}
				else
				{
					popupWindow.dismiss();
					mEmoticonButton.setSelected(false);
				}
			}
		});
		TextView errorMessage = (TextView) v.findViewById(R.id.fragment_messages_error_msg);
		// The error text names the room via the subclass's getRoomName.
		String error = getString(R.string.single_room_error, getRoomName());
		errorMessage.setText(error);
		// Setting the text fires afterTextChanged, which also swaps in the send button.
		if(!mPrePopulatedMessage.isEmpty())
		{
			mEditText.setText(mPrePopulatedMessage);
			mPrePopulatedMessage = "";
		}
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mNotificationType = getNotificationType();
		// Paired with the unregister in onPause, so load events arrive only while the fragment is
		// resumed.
		BusProvider.getBus().register(mEmoticonsLoadedListener);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		BusProvider.getBus().unregister(mEmoticonsLoadedListener);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// When the page becomes visible, focus the box and jump without animation to the last
		// message; either view may still be null before the view is created.
		if(isVisibleToUser)
		{
			if(mEditText != null)
			{
				mEditText.requestFocus();
			}
			if(mListView != null)
			{
				mListView.setSelection(mListView.getCount() - 1);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean handled = false;
		// Only the IME send action is consumed; returning false leaves other actions to their
		// default handling.
		if(actionId == EditorInfo.IME_ACTION_SEND)
		{
			mSendButton.performClick();
			handled = true;
		}

		return handled;
	}

	// Not used
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	// Not used
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	// When the text in the message box changes so do the contents within the 
	// send/camera buttons.
	public void afterTextChanged(Editable s)
	{
		// Any edit discards a pending pre-populated message.
		mPrePopulatedMessage = "";
		// Camera and send share a slot: empty text shows the camera button, any text shows an
		// enabled send button.
		if(s.length() > 0)
		{
			mCameraButton.setVisibility(View.GONE);
			mSendButton.setVisibility(View.VISIBLE);
			mSendButton.setEnabled(true);
		}
		else
		{
			mCameraButton.setVisibility(View.VISIBLE);
			mSendButton.setVisibility(View.GONE);
			mSendButton.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Notification changes are delegated to the subclass; the super call still runs for every
		// item.
		switch(item.getItemId())
		{
		case R.id.action_notifications:
			rotateNotificationType(item);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void updateNotificationType(MenuItem item, boolean notify)
	{
		// -1 marks no matching case, so no toast is shown.
		int toastMsgId = -1;
		// The icon always follows mNotificationType; notify only decides whether a toast confirms
		// it.
		switch(mNotificationType)
		{
		case mentions:
			item.setIcon(R.drawable.ic_alert_mentions);
			toastMsgId = R.string.action_notifications_mention;
			break;
		case off:
			item.setIcon(R.drawable.ic_alert_off);
			toastMsgId = R.string.action_notifications_off;
			break;
		case on:
			item.setIcon(R.drawable.ic_alert_on);
			toastMsgId = R.string.action_notifications_on;
			break;
		}
		if(notify && toastMsgId != -1)
		{
			Toast.makeText(BanterApplication.getInstance(), toastMsgId, Toast.LENGTH_SHORT).show();
		}
	}

	public abstract RoomInfo getRoomInfo();

	/**
	 * Without room info this returns on but leaves mNotificationType unchanged; otherwise it also
	 * updates the field.
	 */
	public NotificationType getNotificationType()
	{
		if(getRoomInfo() == null)
		{
			return NotificationType.on;
		}
		mNotificationType = getRoomInfo().getNotifications();
		return mNotificationType;
	}

	public abstract String getRoomName();

	protected abstract void rotateNotificationType(MenuItem item);

	protected abstract void sendMessageWithPending(String type, String message, Message pendingMsg);

	@Override
	public void onUserReply(User user)
	{
		insertMentionIntoMessage(user.getUsername());
	}

	@Override
	public void emoticonSelected(Emoticon emoticon)
	{
		// Replaces the selection, or inserts at the cursor when start equals end, with the
		// emoticon text plus a space, then puts the cursor after the space; e.g. cursor at 4 and a
		// two-character emoticon leaves it at 4+2+1 = 7.
		Editable string = mEditText.getText();
		int insertionPointStart = mEditText.getSelectionStart();
		int insertionPointEnd = mEditText.getSelectionEnd();
		string = string.replace(insertionPointStart, insertionPointEnd, emoticon.text + " ");
		mEditText.setText(string);
		mEditText.setSelection(insertionPointStart+emoticon.text.length()+1);
	}

	public void setPrePopulatedMessage(String message)
	{
		mPrePopulatedMessage = message;
	}

	protected void loadRoomId()
	{
		mRoomId = getArguments().getInt("extra_room_id", -1);
	}

	protected void sendPhotoMessage(byte[] byteArray, final String content_type, final Message message)
	{
		// The photo is shown as pending before any file or upload work starts.
		mAdapter.addPendingMessage(message);
		scrollToLastMessage();
		Upload upload = new Upload();
		File tmpFile = null;
		// GIFs are written byte for byte; other formats are decoded to a Bitmap and re-encoded as
		// JPEG at quality 90, which keeps only one frame.
		boolean isGif = content_type.equals("image/gif");
		try
		{
			String suffix = isGif ? ".gif" : ".jpg";
			// The temp file goes in the app cache dir, with a suffix matching the written format.
			tmpFile = File.createTempFile("Banter", suffix, BanterApplication.getInstance().getCacheDir());
			FileOutputStream out = new FileOutputStream(tmpFile);
			try
			{
				if(content_type.equals("image/gif"))
				{
					out.write(byteArray);
				}
				else
				{
					Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					bmp.compress(CompressFormat.JPEG, 90, out);
				}
			}
			finally
			{
				out.close();
			}
		}
		catch(Exception e)
		{
			// Nothing fit to upload was written, so the pending photo is dropped and not sent.
			mAdapter.removePendingMessage(message);
			return;
		}
		final File fileUpload = tmpFile;
		// When the upload returns a URL the temp file is deleted and the subclass sends an image
		// message with that URL, tied to the pending message added above.
		upload.upload(fileUpload, content_type, new Upload.Response()
		{
			@Override
			public void onUploadComplete(String url)
			{
				fileUpload.delete();
				sendMessageWithPending("image", url, message);
			}
		});
	}

	protected void insertMentionIntoMessage(String username)
	{
		// Replaces the selection with "@username " and puts the cursor after the space: text "hi "
		// with cursor at 3 and user "bob" gives "hi @bob " and cursor 3+3+2 = 8.
		String text = (mEditText.getText() != null) ? mEditText.getText().toString() : "";
		int selectionStart = mEditText.getSelectionStart();
		int selectionEnd = mEditText.getSelectionEnd();
		StringBuilder newText = new StringBuilder();
		newText.append(text.substring(0, selectionStart)).append("@").append(username).append(" ").append(text.substring(selectionEnd));
		mEditText.setText(newText);
		int newSelection = selectionStart + username.length() + 2;
		mEditText.setSelection(newSelection, newSelection);
		// Focus and the soft keyboard are requested so typing can continue after the mention.
		mEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	protected void sendMessage(String type_that_must_be_message, final String content)
	{
		// Only type "message" is accepted; any other type returns before a pending message is
		// added.
		final String type = "message";
		if(!type.equals(type_that_must_be_message))
		{
			return; //Ignore this message
		}
		// The pending message is added before any network work, so the list shows it at once
		// whichever path follows.
		final Message pendingMessage = addPendingTextMessage(content);
		// URLs get a background MIME lookup; onPostExecute runs on the main thread and picks image
		// or text from the result, treating null as text.
		if(URLUtil.isValid(content))
		{
			AsyncTask<String, Void, String> contentLookup = new AsyncTask<String, Void, String>()
			{

				@Override
				protected String doInBackground(String... params)
				{
					// The task is executed below with exactly one argument, the message content.
					if(params.length != 1)
					{
						throw new InvalidParameterException("content lookup task expected 1 url but received: " + params.length);
					}
					String url = params[0];
					return URLUtil.getMimeType(url);
				}

				@Override
				protected void onPostExecute(String result)
				{
					if(result != null && result.startsWith("image"))
					{
						// Send image message
						sendImageMessage(content, result, pendingMessage);
					}
					else
					{
						// Send text message
						sendTextMessage(content, pendingMessage);
					}
				}
			};
			contentLookup.execute(content);
		}
		else
		{
			// Send text message
			sendTextMessage(content, pendingMessage);
		}
	}

	/**
	 * Builds a text Message, marks mentions of room members, adds it to the adapter as pending,
	 * and returns it for the later send.
	 */
	Message addPendingTextMessage(String message)
	{
		Message pendingMessage = createMessage("message", message, CONTENT_TYPE.MESSAGE);
		createPendingMentionMetadata(pendingMessage);
		mAdapter.addPendingMessage(pendingMessage);
		return pendingMessage;
	}

	protected void sendTextMessage(String content, Message pendingMessage)
	{
		sendMessageWithPending("message", content, pendingMessage);
		scrollToLastMessage();
		// Text containing youtu.be also logs a share event with the room name.
		if(content.contains("youtu.be"))
		{
			FlurryUtil.logYouTubeShareEvent(getRoomName());
		}
	}

	protected void sendImageMessage(String content, String contentType, Message pendingMessage)
	{
		Message message = createMessage("image", content, CONTENT_TYPE.IMAGE);
		createImageMetadata(message, contentType);
		// The subclass send gets type image, the URL as content, and the pending text message
		// added earlier.
		sendMessageWithPending("image", content, pendingMessage);
		scrollToLastMessage();
	}

	private void setUpEmoticonKeyboard()
	{

		// Keeps up to three pages on each side alive; this fragment is the listener, so taps reach
		// emoticonSelected.
		ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
		pager.setOffscreenPageLimit(3);
		mEmoticonsPagerAdapter = new EmoticonsPagerAdapter(getActivity(), EmoticonManager.getEmoticonUrls(), this);
		pager.setAdapter(mEmoticonsPagerAdapter);
		CirclePageIndicator pageIndicator = (CirclePageIndicator) popUpView.findViewById(R.id.emoticon_pageIndicator);
		pageIndicator.setViewPager(pager);
		// Not focusable, so the text box keeps focus and the keyboard stays up while the panel
		// shows; the height is the keyboard height known now.
		popupWindow = new PopupWindow(popUpView, LayoutParams.MATCH_PARENT, mKeyboardHeight, false);
		ImageButton backSpace = (ImageButton) popUpView.findViewById(R.id.back);
		backSpace.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// A synthetic delete key press sent to the text box erases like the keyboard's
				// backspace.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				mEditText.dispatchKeyEvent(event);
			}
		});
	}

	private class EmoticonsLoadedListener
	{
		@Subscribe
		public void onEmoticonsLoaded(EmoticonsLoadedEvent event)
		{
			// Builds the popup only if none exists yet or its adapter is empty, so a repeated
			// event does not replace a working panel.
			if(mEmoticonsPagerAdapter == null || mEmoticonsPagerAdapter.getCount() == 0)
			{
				setUpEmoticonKeyboard();
			}
			if(mDisplayEmoticonLoadedMessageWhenLoaded)
			{
				Toast.makeText(BanterApplication.getInstance(), "Emoticons Loaded", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void changeKeyboardHeight(int height)
	{
		if(height > 100)
		{// Just in case keyboard height is wrong or zero
			mKeyboardHeight = height;
			// A showing popup is dismissed and shown again so the new height takes effect.
			if(popupWindow != null && popupWindow.isShowing())
			{
				popupWindow.dismiss();
				popupWindow.setHeight(mKeyboardHeight);
				showEmoticonKeyboard();
			}
		}
	}

	private void showEmoticonKeyboard()
	{
		// Shown at the bottom of mViewFlipper's window, where the soft keyboard sits.
		popupWindow.showAtLocation(mViewFlipper, Gravity.BOTTOM, 0, 0);
	}

	private void createPendingMentionMetadata(Message pendingMessage)
	{
		// Each @name match counts only if name is a room member; the entry records the match start
		// and length including the @, e.g. "hi @bob" gives start 3, length 4.
		Matcher m = sMentionPattern.matcher(pendingMessage.getContent());
		ArrayList<MetaData> metadata = new ArrayList<MetaData>();
		while(m.find())
		{
			String username = m.group(1);
			if(isUserInRoom(username))
			{
				metadata.add(new MetaData(MetaData.TYPE_MENTION, m.start(), m.end() - m.start()));
			}
		}
		// The metadata is replaced even when no mention matched, leaving an empty list.
		pendingMessage.setMetaData(metadata);
	}

	private void createImageMetadata(Message pendingMessage, String contentType)
	{
		ArrayList<MetaData> metadata = new ArrayList<MetaData>();
		Map<String, Object> params = new HashMap<>();
		params.put("url", pendingMessage.getContent());
		params.put("mime_type", contentType);
		// One image entry spanning the whole content, carrying the URL and MIME type as
		// parameters.
		MetaData imageMetaData = new MetaData(MetaData.TYPE_IMAGE, 0, pendingMessage.getContent().length(), params);
		metadata.add(imageMetaData);
		pendingMessage.setMetaData(metadata);
	}

	private boolean isUserInRoom(String username)
	{
		// Exact, case-sensitive match against the members of getRoomInfo, which must not be null
		// here.
		for(User user : getRoomInfo().getMembers())
		{
			if(user.getUsername().equals(username))
			{
				return true;
			}
		}
		return false;
	}

	protected abstract Message createMessage(String type, String content, CONTENT_TYPE contentType);

	private static final int LARGE_IMAGE_HEIGHT = 612;
	private static final int LARGE_IMAGE_WIDTH = 612;
	private static final String MENTION_REGEX = "@([A-Za-z0-9_]+)";
	/**
	 * A mention is @ followed by letters, digits or underscores; group 1 is the name without the
	 * @.
	 */
	private static Pattern sMentionPattern = Pattern.compile(MENTION_REGEX);

	private void checkKeyboardHeight(final View parentLayout)
	{
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				// Keyboard height is the root view height minus the visible frame bottom, e.g.
				// root 1920 and frame bottom 1100 gives 820.
				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentLayout.getRootView().getHeight();
				int heightDifference = screenHeight - r.bottom;
				// Only changes over 10 px are passed on, and changeKeyboardHeight also ignores
				// values of 100 or less, so a closed keyboard (difference near 0) keeps the last
				// good height.
				if(Math.abs(previousHeightDifference-heightDifference)>10){
					changeKeyboardHeight(heightDifference);
				}
				previousHeightDifference = heightDifference;
			}
		});
	}
}
