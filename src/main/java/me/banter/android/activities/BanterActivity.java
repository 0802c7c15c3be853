/*
 * Abstract base activity that supplies shared behavior to its subclasses: on the first resume it
 * lays a banner area and a connection-lost view over the content, and between onResume and onPause
 * it keeps itself and an inner bus listener registered so mention, message, connection and
 * room-join events can update the screen. Banners are shown one after another with slide-in and
 * fade-out animations, and the ones waiting are held in mSystemMessagesInQueue. It also runs the
 * photo-attach flow: presentImageOptions saves the room id and target size to preferences and
 * starts the camera or the gallery picker. onActivityResult then scales and rotates the image into
 * a static byte array, and onResume shows that image in a confirmation dialog that posts a
 * SubmitImageEvent.
 */
package me.banter.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.events.ConnectionStatusChangedEvent;
import me.banter.android.events.JumpToConversationEvent;
import me.banter.android.events.MessageReceivedEvent;
import me.banter.android.events.NewMentionEvent;
import me.banter.android.events.RoomsJoinedEvent;
import me.banter.android.events.RoomsJoinedFailedEvent;
import me.banter.android.events.ShowImagePopup;
import me.banter.android.events.SubmitImageEvent;
import me.banter.android.events.UnhandledErrorEvent;
import me.banter.android.events.UserLoggedOutEvent;
import me.banter.android.fragments.ImageLightBoxDialog;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.Conversation;
import me.banter.android.models.ConversationMessage;
import me.banter.android.models.Message;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.SystemMessage;
import me.banter.android.models.Topic;
import me.banter.android.net.API;
import me.banter.android.net.BusProvider;
import me.banter.android.util.FlurryUtil;
import me.banter.android.util.Util;
import me.banter.android.views.CustomDialogBuilder;

public abstract class BanterActivity extends Activity {

    /**
     * Checked only when a slide-in ends, to decide whether another queued banner may join the ones
     * showing; the fade-out callback pulls from the queue without checking it.
     */
    public static final int MAX_SYSTEM_MESSAGES = 2;
    public static final int ANIMATION_DURATION_SLIDE_DOWN = 300;
    public static final int ANIMATION_DURATION_FADE_AWAY = 300;
    /**
     * Used as the fade's start offset, so a banner stays fully visible for 1600 ms and then fades
     * over 300 ms; all these values are milliseconds, as Animation expects.
     */
    public static final int ANIMATION_DELAY_FADE_AWAY = 1600;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 1;
	private static final int REQUEST_IMAGE_CAPTURE = 2;
	/**
	 * Photo state is kept in app preferences rather than fields, so onActivityResult and onResume
	 * can still read it even if they run on a newly created activity instance.
	 */
	private static final String PREF_PHOTO_FILEPATH = "photo_filepath";
	private static final String PREF_PHOTO_ROOMID = "photo_roomid";
	private static final String PREF_PHOTO_WIDTH = "photo_width";
	private static final String PREF_PHOTO_HEIGHT = "photo_height";

	/**
	 * The prepared image waiting for confirmation; non-null means onResume shows the send dialog.
	 * It is static, so any BanterActivity subclass that resumes next shows it, and either dialog
	 * button sets it back to null.
	 */
	private static byte[] mBitmapByteArray;
	/**
	 * MIME type sent along with the bytes in SubmitImageEvent.
	 */
	private static String mBitmapImageType;

	/**
	 * Banners waiting for screen space; every read and write synchronizes on this list.
	 */
	protected final ArrayList<SystemMessage> mSystemMessagesInQueue = new ArrayList<SystemMessage>();
	/**
	 * Shown by subclasses through setCreateAndJoinProgress and dismissed here when a room join
	 * succeeds or fails.
	 */
	protected ProgressDialog mCreateAndJoinProgress;
	/**
	 * Null until addGenericViews runs on the first onResume, so queueSystemMessage needs that to
	 * have happened first.
	 */
	ViewGroup mSystemMessagesLayout;
	private SubscribeListener mSubscribeListener = new SubscribeListener();

	/**
	 * CLEAR_TOP finishes any activities above an existing WizardActivity in the task; it is called
	 * on logout, right before this activity finishes.
	 */
	private void showWizard() {
		Intent intent = new Intent(BanterActivity.this, WizardActivity.class);
		intent.putExtra("show_splash", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * SINGLE_TOP hands the intent to a ConversationsActivity already at the top instead of
	 * stacking a new one; an empty prePopulatedMessage is passed through unchanged.
	 */
	protected void jumpToPrivateRoom(JumpToConversationEvent event) {
		Intent intent = new Intent(BanterActivity.this, ConversationsActivity.class);
		intent.putExtra("extra_room_id", event.roomId);
		intent.putExtra("extra_message", event.prePopulatedMessage);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.medium_delay);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in every subclass's onCreate as part of super.onCreate, so it happens before any
        // subclass code that comes after that call.
        BanterApplication.getInstance().initializeAPI();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		AppEventsLogger.activateApp(BanterApplication.getInstance(), "YOUR_FACEBOOK_APP_ID");
		
		// The connection-lost view acts as a marker that the generic views were already added, so
		// later resumes do not add them a second time.
		if(findViewById(R.id.connection_lost_layout) == null){
			addGenericViews();
		}
		// Registering the activity lets subscriber methods on the activity receive events, while
		// the handlers shared by all screens live on mSubscribeListener.
		BusProvider.getBus().register(this);
		BusProvider.getBus().register(mSubscribeListener);
		
		// Sets the starting visibility here, because change events are only delivered while
		// registered and any change during the pause was missed.
		if(API.getInstance().getConnection().isConnected()){
			findViewById(R.id.connection_lost_layout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.connection_lost_layout).setVisibility(View.VISIBLE);
		}

		// onActivityResult runs before onResume, so after the camera or picker returns, the image
		// it prepared is offered here straight away; a missing room id reads as 0.
		if (mBitmapByteArray != null) {
			showBitmap(mBitmapByteArray, BanterApplication.getInstance().getPrefs().getInt(PREF_PHOTO_ROOMID, 0));
		}
		
		// Reconnect if the socket has disconnected.
		if(!API.getInstance().isConnected()){
			API.getInstance().connect();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getBus().unregister(this);
		BusProvider.getBus().unregister(mSubscribeListener);
		// Hidden while paused; onResume sets it again from the live connection state.
		findViewById(R.id.connection_lost_layout).setVisibility(View.GONE);
		dismissYouTubePopup();
	}

	/**
	 * Inflates with contentView as parent so the layout params match it, but with attachToRoot
	 * false, and then adds both views on top of the activity's own content.
	 */
	private void addGenericViews() {
		ViewGroup contentView = ((ViewGroup) findViewById(android.R.id.content));
		LayoutInflater layoutInflater = getLayoutInflater();
		
		mSystemMessagesLayout = (ViewGroup) layoutInflater.inflate(R.layout.system_messages_layout, contentView, false);
		contentView.addView(mSystemMessagesLayout);
		contentView.addView(layoutInflater.inflate(R.layout.connection_lost_view, contentView, false));
	}

	/**
	 * A banner is shown at once only when none is on screen; otherwise it waits, and the animation
	 * callbacks take it from the queue later.
	 */
	public void queueSystemMessage(SystemMessage systemMessage) {
		if (mSystemMessagesLayout.getChildCount() == 0) {
			addSystemMessage(systemMessage);
		} else {
			synchronized (mSystemMessagesInQueue) {
				mSystemMessagesInQueue.add(systemMessage);
			}
		}
	}

	/**
	 * Returns null if inflation or the view tree observer yields null; otherwise it returns the
	 * banner. The banner is inserted at index 0, so the newest banner is always child 0 and older
	 * ones sit at higher indexes.
	 */
	private View addSystemMessage(SystemMessage systemMessage) {
		final TextView view = (TextView) getLayoutInflater().inflate(R.layout.system_message, mSystemMessagesLayout, false);
		if (view == null)
			return null;
		view.setText(systemMessage.text);
		view.setOnClickListener(systemMessage.onClickListener);

		synchronized (mSystemMessagesLayout) {
			mSystemMessagesLayout.addView(view, 0);
		}

		if (view.getViewTreeObserver() == null)
			return null;
		// Waits for a layout pass so getHeight is real, and removes itself so the slide runs only
		// once; the removal method was renamed at API 16, hence the branch.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < 16) {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				// Moves the whole layout from one banner height above to its resting place; a 48
				// px banner starts 48 px up and slides down.
				TranslateAnimation slideDownAnimation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
				slideDownAnimation.setDuration(ANIMATION_DURATION_SLIDE_DOWN);
				slideDownAnimation.setAnimationListener(new Util.BanterAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						synchronized (mSystemMessagesInQueue) {
							// After a slide ends: if more are waiting and fewer than
							// MAX_SYSTEM_MESSAGES are shown, the next one is added and child 1
							// (the banner that was newest before it) gets its fade scheduled;
							// otherwise the last child, the oldest, does.
							if (mSystemMessagesInQueue.size() > 0 && mSystemMessagesLayout.getChildCount() < MAX_SYSTEM_MESSAGES) {
								addSystemMessage(mSystemMessagesInQueue.remove(0));
								setUpFadeAwayAnimation(mSystemMessagesLayout.getChildAt(1));
							} else {
								setUpFadeAwayAnimation(mSystemMessagesLayout.getChildAt(mSystemMessagesLayout.getChildCount() - 1));
							}
						}
					}
				});
				mSystemMessagesLayout.startAnimation(slideDownAnimation);
			}
		});
		return view;
	}

	/**
	 * When the fade ends the view is removed, then either the next queued banner is added or, if
	 * exactly one banner is left, that one is faded too, so the chain keeps going until the area
	 * is empty.
	 */
	private void setUpFadeAwayAnimation(final View view) {
		AlphaAnimation fadeAwayAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAwayAnimation.setDuration(ANIMATION_DURATION_FADE_AWAY);
		fadeAwayAnimation.setAnimationListener(new Util.BanterAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				synchronized (mSystemMessagesLayout) {
					mSystemMessagesLayout.removeView(view);
				}
				synchronized (mSystemMessagesInQueue) {
					if (mSystemMessagesInQueue.size() > 0) {
						addSystemMessage(mSystemMessagesInQueue.remove(0));
					} else if (mSystemMessagesLayout.getChildCount() == 1) {
						View lastRemainingView = mSystemMessagesLayout.getChildAt(0);
						setUpFadeAwayAnimation(lastRemainingView);
					}
				}
			}
		});
		fadeAwayAnimation.setStartOffset(ANIMATION_DELAY_FADE_AWAY);
		// setAnimation attaches the animation without starting it; it runs when the view is next
		// drawn and replaces any animation already on that view.
		view.setAnimation(fadeAwayAnimation);
	}

	protected void showImagePopup(Message message) {
		ImageLightBoxDialog dialog = new ImageLightBoxDialog(message);
		// The message content doubles as the fragment tag.
		dialog.show(getFragmentManager(), message.getContent());
	}

	protected void showUnhandledError(UnhandledErrorEvent event) {
		Toast.makeText(this, event.getError(), Toast.LENGTH_LONG).show();
	}

	protected void showRateLimitDialog() {
		CustomDialogBuilder builder = new CustomDialogBuilder(this);
		builder.setTitle(getString(R.string.rate_limit_title));
		builder.setMessage(getString(R.string.rate_limit_message));
		builder.setPositiveButton(getString(R.string.rate_limit_ok), null);
		builder.show();
	}

	/**
	 * Home finishes any activity except MainActivity; for MainActivity the case falls through to
	 * default and returns false, leaving the item unhandled. finish() itself also sets the same
	 * exit transition.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!(this instanceof MainActivity)) {
				finish();
				overridePendingTransition(R.anim.medium_delay, R.anim.slide_out_right);
				break;
			}
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	protected void onStart() {
        super.onStart();

		// Flurry Notification
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
        super.onStop();

		// Flurry Notification
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Results are used only when RESULT_OK; a cancelled pick or capture changes nothing.
		switch (requestCode) {
		case REQUEST_CHOOSE_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();

				try {
					if (selectedImage != null) {
						// A type of image/gif makes prepareImage keep the raw bytes; any other
						// type gets decoded and re-encoded.
						String imageType = BanterApplication.getInstance().getContentResolver().getType(selectedImage);
						InputStream inputStream = BanterApplication.getInstance().getContentResolver().openInputStream(selectedImage);
						// Rotation in degrees from the MediaStore orientation column, or 0 when
						// the query gives no single row.
						int orientation = getOrientation(BanterActivity.this, selectedImage);
						prepareImage(inputStream, orientation, imageType);
						inputStream.close();
					} else {
						Toast.makeText(BanterActivity.this, "Couldn't open image.", Toast.LENGTH_LONG).show();
					}

				} catch (FileNotFoundException e) {
					Toast.makeText(this, "Couldn't open image", Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_IMAGE_CAPTURE:
			if (resultCode == RESULT_OK) {
				try {
					// Reads the path saved by dispatchTakePictureIntent; with the empty default,
					// opening it throws FileNotFoundException, which is caught and only printed.
					String fileName = BanterApplication.getInstance().getPrefs().getString(PREF_PHOTO_FILEPATH, "");
					File currentPhoto = new File(fileName);
					FileInputStream fis = new FileInputStream(currentPhoto);
					int orientation = getOrientationFromPhoto(fileName);
                    // Camera output is always passed on as image/jpeg, and its rotation comes from
                    // the file's EXIF data.
                    prepareImage(fis, orientation, "image/jpeg");
					fis.close();
					// Lets the media scanner index the new photo, then clears the saved path so a
					// later capture starts fresh.
					galleryAddPic(fileName);
					BanterApplication.getInstance().getPrefs().edit().putString(PREF_PHOTO_FILEPATH, "").commit();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Saves the room, width and height, each in its own commit, before the user picks; item 0
	 * starts the camera and item 1 the gallery picker.
	 */
	public void presentImageOptions(int width, int height, int roomId) {
		BanterApplication.getInstance().getPrefs().edit().putInt(PREF_PHOTO_ROOMID, roomId).commit();
		BanterApplication.getInstance().getPrefs().edit().putInt(PREF_PHOTO_WIDTH, width).commit();
		BanterApplication.getInstance().getPrefs().edit().putInt(PREF_PHOTO_HEIGHT, height).commit();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new String[] { "Take a photo", "Attach a photo" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
                    dispatchTakePictureIntent();
					break;
				case 1:
					Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(pickPhoto, REQUEST_CHOOSE_PHOTO);
					break;
				}
			}
		});

		builder.show();
	}

	/**
	 * createTempFile adds random characters between the timestamp prefix and .jpg, so two photos
	 * taken in the same second still get different names in the public Pictures folder.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);

		return image;
	}

	/**
	 * Does nothing when no activity can handle ACTION_IMAGE_CAPTURE. The path is committed before
	 * the camera starts, so onActivityResult can find the full-size file that EXTRA_OUTPUT tells
	 * the camera to write.
	 */
	private void dispatchTakePictureIntent() {
		PackageManager packageManager = getPackageManager();
		if (packageManager != null) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(packageManager) != null) {
                File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (IOException e) {
					Toast.makeText(this, "Can not create file for photo", Toast.LENGTH_LONG).show();
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					BanterApplication.getInstance().getPrefs().edit().putString(PREF_PHOTO_FILEPATH, photoFile.getPath()).commit();
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
				}
			}
		}
	}

    /**
     * The target size falls back to 600x600 when presentImageOptions has not stored one. On
     * OutOfMemoryError it shows a toast and logs the error, and mBitmapByteArray keeps whatever it
     * held before.
     */
    private void prepareImage(InputStream inputStream, int orientation, String type) throws IOException {
		try {
			int imageWidth = BanterApplication.getInstance().getPrefs().getInt(PREF_PHOTO_WIDTH, 600);
			int imageHeight = BanterApplication.getInstance().getPrefs().getInt(PREF_PHOTO_HEIGHT, 600);

			// Save the image type so that the user can re-submit the image.
			mBitmapImageType = type;

			if("image/gif".equals(type)) {
				// GIF bytes are stored exactly as read, with no scaling or rotation.
				mBitmapByteArray = readBytes(inputStream);
			} else {
				// Re-size the bitmap so that we don't run out of memory.
                Bitmap reSizedBitmap = Util.createScaledBitmapFromStream(inputStream, imageWidth, imageHeight);
				if (orientation != 0) {
					Matrix matrix = new Matrix();
					// Rotates by the given degrees, and createBitmap returns a new bitmap with the
					// turned size; a 600x400 image rotated 90 becomes 400x600.
					matrix.postRotate(orientation);
					reSizedBitmap = Bitmap.createBitmap(reSizedBitmap, 0, 0, reSizedBitmap.getWidth(), reSizedBitmap.getHeight(), matrix, true);
				}

				// Keep the encoded image so it can be shown again in onResume.
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

				// PNG is lossless, so the quality argument of 0 is ignored.
				reSizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteStream);
				mBitmapByteArray = byteStream.toByteArray();
				byteStream.close();
			}

		} catch (OutOfMemoryError e) {
			Toast.makeText(BanterActivity.this, R.string.failed_to_load_image, Toast.LENGTH_LONG).show();
			FlurryUtil.logOutOfMemoryEvent(e);
		}
	}

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the caller keeps ownership of
     * the stream and closes it.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }
    
    /**
     * Broadcasts a scan request for the file so it appears in the device gallery.
     */
    private void galleryAddPic(String fileName) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(new File(fileName));
	    mediaScanIntent.setData(contentUri);
	    sendBroadcast(mediaScanIntent);
	}
    
	/**
	 * Any result other than exactly one row, including a null cursor, gives 0; otherwise the
	 * column value, in degrees, is returned and the cursor is closed on every path.
	 */
	private int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

		if (cursor == null || cursor.getCount() != 1) {
			if (cursor != null) {
				cursor.close();
			}
			return 0;
		}

		cursor.moveToFirst();
		int orientation = cursor.getInt(0);
		cursor.close();
		return orientation;
	}
	
	/**
	 * Only the three EXIF rotations map to 90, 180 or 270; normal, flipped, missing or unreadable
	 * orientation data all give 0.
	 */
	private int getOrientationFromPhoto(String imagePath) {

        int rotate = 0;
        try {

            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

	/**
	 * Topic ids are passed as an int array in list order; topicToStartOn must not be null. The
	 * message is added only when it is non-empty.
	 */
	public void showTopicsWithMessage(List<Topic> topics, Topic topicToStartOn, String message) {
		Intent intent = new Intent(this, ChatRoomsActivity.class);
		intent.putExtra("extra_topic_id", topicToStartOn.getId());
		int[] topicIdList = new int[topics.size()];
		int index = 0;
		for (Topic topic : topics) {
			topicIdList[index] = topic.getId();
			index++;
		}
		intent.putExtra("EXTRA_TOPIC_IDS_LISTY", topicIdList);
		if(message != null && message.length() > 0){
		    intent.putExtra("extra_message", message);
		}
		startActivity(intent);
	}
	
	public void showTopics(List<Topic> topics, Topic topicToStartOn) {
	    showTopicsWithMessage(topics, topicToStartOn, null);
	}

	/**
	 * Opens ChatRoomsActivity with a one-item list that starts on that topic.
	 */
	public void showTopic(Topic topic) {
		ArrayList<Topic> topics = new ArrayList<Topic>();
		topics.add(topic);
		showTopics(topics, topic);
	}

	/**
	 * Send posts the original bytes, the current static type and the room id, then clears the
	 * pending state and resets the stored room to 0; Cancel does the same without posting. If the
	 * dialog closes without either button, nothing is cleared and the image is offered again on
	 * the next onResume.
	 */
	private void showBitmap(final byte[] bytes, final int roomId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		final ImageView ivPhoto = new ImageView(this);

		builder.setView(ivPhoto);
		builder.setPositiveButton("Send this Image", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BusProvider.getBus().post(new SubmitImageEvent(bytes, mBitmapImageType, roomId));
				mBitmapByteArray = null;
				mBitmapImageType = null;
				BanterApplication.getInstance().getPrefs().edit().putInt(PREF_PHOTO_ROOMID, 0).commit();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBitmapByteArray = null;
				mBitmapImageType = null;
				BanterApplication.getInstance().getPrefs().edit().putInt(PREF_PHOTO_ROOMID, 0).commit();

			}
		});

		ivPhoto.setImageBitmap(bitmap);
		builder.setView(ivPhoto);
		builder.show();
	}
	
	/**
	 * Returns true only when the container exists and is visible; the fragment tagged youtube is
	 * removed and the container hidden, which lets onBackPressed consume the press.
	 */
	protected boolean dismissYouTubePopup(){
		boolean wasDismissed = false;
		View youTubeLayout = findViewById(R.id.youtubeContainerLayout);
		if(youTubeLayout != null && youTubeLayout.getVisibility() == View.VISIBLE){
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(fm.findFragmentByTag("youtube")).commit();
			youTubeLayout.setVisibility(View.GONE);
			wasDismissed = true;
		}
		return wasDismissed;
	}
	
	@Override
	public void onBackPressed(){
		if(!dismissYouTubePopup()){
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
	    super.finish();
	    overridePendingTransition(R.anim.medium_delay, R.anim.slide_out_right);
	}
	
	/*
	 * XML Callback.
	 */
	  public void openLocationSettingsClicked(View v){
	        // Opens the system location settings screen by its action string.
	        Intent locationSettingsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
	        startActivity(locationSettingsIntent);
	    }

	/**
	 * Its handlers receive events only while the activity is resumed, because onResume registers
	 * it and onPause unregisters it.
	 */
	private class SubscribeListener {
		@Subscribe
		public void onNewMentionEvent(final NewMentionEvent event) {
			// Public room info is fetched asynchronously and conversation info is read from the
			// cache synchronously; a failed public lookup shows nothing.
			if (event.roomType == NewMentionEvent.RoomType.PublicRoom) {
				BanterCache.getInstance().requestChatRoomInfoFromId(event.roomId, new BanterCache.RequestRoomInfoFromIdResponse() {
					
					@Override
					public void onReady(ChatRoomInfo chatRoomInfo) {
						handleSystemMessage(event, chatRoomInfo);
					}
					
					@Override
					public void onError() {
						
					}
				});
			} else {
				final RoomInfo roomInfo = BanterCache.getInstance().getConversationFromId(event.roomId);
				handleSystemMessage(event, roomInfo);
			}
		}

		@Subscribe
		public void onUserLoggedOut(UserLoggedOutEvent event) {
			// Opens the wizard before finishing, so the user lands there after logging out.
			showWizard();
			finish();
		}

		/**
		 * A null roomInfo (a room or conversation not in the cache) shows nothing. Public-room
		 * clicks cast it to ChatRoomInfo, which holds because that branch only runs for PublicRoom
		 * events.
		 */
		private void handleSystemMessage(final NewMentionEvent event, final RoomInfo roomInfo) {
			//Don't do anything if they have this room muted.
			if(roomInfo != null && RoomInfo.NotificationType.off != roomInfo.getNotifications()){
				String roomName = roomInfo.getRoomName();
				String username = event.fromUser;
				SystemMessage userMentionedMessage = new SystemMessage();
				// The string resource is filled with the sender's username first and the room name
				// second.
				userMentionedMessage.text = getString(R.string.user_mentioned_message, username, roomName);
				if (event.roomType == NewMentionEvent.RoomType.PublicRoom) {
					userMentionedMessage.onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showTopic(((ChatRoomInfo) roomInfo).getTopic());
						}
					};
				} else {
					userMentionedMessage.onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BusProvider.getBus().post(new JumpToConversationEvent(event.roomId, ""));
						}
					};
				}
				queueSystemMessage(userMentionedMessage);
			}
		}

		@Subscribe
		public void onMessageReceived(final MessageReceivedEvent event) {
			// Acts only on conversation messages that are not for the private room currently open.
			// It refreshes the joined conversations before the lookup, shows a banner only when
			// notifications are explicitly on, and skips messages that mention the current user.
			if (event.message instanceof ConversationMessage
					&& (BanterCache.getInstance().getCurrentPrivateRoom() == null ||
					BanterCache.getInstance().getCurrentPrivateRoom().getRoomId() != event.message.getRoomOrConversationId())){
	
				BanterCache.getInstance().requestJoinedConversations(new BanterCache.RequestJoinedConversationsResponse() {
					@Override
					public void onResult(List<Conversation> conversationList) {
						RoomInfo roomInfo = BanterCache.getInstance().getConversationFromId(event.message.getRoomOrConversationId());
						if(roomInfo != null && RoomInfo.NotificationType.on == roomInfo.getNotifications()) {
							if (!event.message.isUserMentioned(BanterApplication.getInstance().getUserName())) {
								SystemMessage privateMessagedMessage = new SystemMessage();
								privateMessagedMessage.text = getString(R.string.user_received_conversation_message, event.message.getSender().getUsername());
								privateMessagedMessage.onClickListener = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										BusProvider.getBus().post(new JumpToConversationEvent(event.message.getRoomOrConversationId(), ""));
									}
								};
								queueSystemMessage(privateMessagedMessage);
							}
						}
					}
	
					@Override
					public void onError() {
	
					}
				});
			}
		}
	
		@Subscribe
		public void onRoomsJoinedEvent(RoomsJoinedEvent event){
			// Dismissed only if it is showing, so a second event or one with no dialog does
			// nothing.
			if(mCreateAndJoinProgress != null && mCreateAndJoinProgress.isShowing() ){
				mCreateAndJoinProgress.dismiss();
			}
		}
	
		@Subscribe
		public void onRoomsJoinedFailedEvent(RoomsJoinedFailedEvent event){
	        Toast.makeText(BanterActivity.this, "Sorry, couldn't join that room", Toast.LENGTH_LONG).show();
			if(mCreateAndJoinProgress != null && mCreateAndJoinProgress.isShowing() ){
				mCreateAndJoinProgress.dismiss();
			}
		}
		
		@Subscribe
		public void onJumpToPrivateRoom(JumpToConversationEvent event){
			jumpToPrivateRoom(event);
		}
		
		@Subscribe
		public void onConnectionStatusChanged(ConnectionStatusChangedEvent event){
			// Keeps the banner in step with the live connection while the activity is resumed.
			if(event.isConnected){
				findViewById(R.id.connection_lost_layout).setVisibility(View.GONE);
			}else{
				findViewById(R.id.connection_lost_layout).setVisibility(View.VISIBLE);
			}
		}
		
		@Subscribe
		public void onShowImagePopup(ShowImagePopup event) {
			showImagePopup(event.getMessage());
		}
		
		@Subscribe
		public void onUnhandledError(UnhandledErrorEvent event) {
			showUnhandledError(event);
		}
	}

	/**
	 * Lets subclasses hand over the dialog that the room-join events later dismiss.
	 */
	public void setCreateAndJoinProgress(ProgressDialog mCreateAndJoinProgress) {
		this.mCreateAndJoinProgress = mCreateAndJoinProgress;
	}
}
