/*
 * A singleton that inflates and fills list cells for users, section headers and topics, and shows
 * the dialog for creating a room. Topic cells get a favorite toggle that updates the shared cache
 * and posts an event on the bus. The create-room dialog starts a location request each time it
 * opens and keeps the result in an instance field. That field decides whether the location switch
 * may stay on and which location goes to TopicCreateRequest. If creation fails, the dialog opens
 * again.
 */
package me.banter.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.BanterActivity;
import me.banter.android.events.TopicFavoriteUpdateEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Topic;
import me.banter.android.models.User;
import me.banter.android.net.BusProvider;
import me.banter.android.net.TopicCreateRequest;
import me.banter.android.util.LocationUtil;

public class ViewFactory {

	/**
	 * Created at class load, so BanterApplication's instance must already exist for the inflater
	 * lookup.
	 */
	private static ViewFactory sInstance = new ViewFactory();
	LayoutInflater mInflater;
	/**
	 * The latest result of a create-room location request, shared across dialogs because there is
	 * one instance; null until a fix arrives or when location is unavailable.
	 */
	private Location currentLocation;

	private ViewFactory() {
		mInflater = (LayoutInflater) BanterApplication.getInstance()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static ViewFactory getInstance() {
		return sInstance;
	}

	public View getUserCellForMembersList(User user) {
		// Inflated with a null parent, so layout params on the layout's root element are not
		// applied.
		return setUpUserCell(mInflater.inflate(R.layout.user_cell_members_list,
				null), user);
	}

	public View getUserCell(User user) {
		return setUpUserCell(mInflater.inflate(R.layout.user_cell, null), user);
	}

	/**
	 * Rebinds a recycled view, which must come from a user cell layout so the username and avatar
	 * views exist.
	 */
	public View getUserCell(View convertView, User user) {
		return setUpUserCell(convertView, user);
	}

	protected View setUpUserCell(final View v, final User user) {
		final TextView tvUsername = (TextView) v.findViewById(R.id.tvUsername);
		tvUsername.setText(user.getUsername());
		ImageView ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
		ViewUtil.setupAvatarImageView(user, ivAvatar);
		v.setTag(user);
		return v;
	}

	public View getRoomsHeaderCell(String text) {
		View v = mInflater.inflate(R.layout.topics_header_cell, null);
		TextView tv = (TextView) v.findViewById(R.id.tv);
		tv.setText(text);
		return v;
	}

	public void populateTopicCell(View v, final Topic topic) {
		TextView tvRoomName = (TextView) v.findViewById(R.id.tvRoomName);
		tvRoomName.setText(topic.getName());

    TextView tvMemberCount = (TextView) v.findViewById(R.id.tvMemberCount);

    ImageView ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
    Picasso.with(BanterApplication.getInstance())
           .load(topic.getAvatarUri())
           .into(ivAvatar);


    int memberCount = topic.getMemberCount();
    // Exactly 1 uses the singular string with no number; any other count, 0 included, is formatted
    // into the plural string.
    if (memberCount == 1) {
      tvMemberCount.setText(BanterApplication.getInstance().getString(R.string.chat_room_member_count_singular));
    } else {
      tvMemberCount.setText(BanterApplication.getInstance().getString(R.string.chat_room_member_count_plural, memberCount));
    }
    tvMemberCount.setVisibility(View.VISIBLE);

		View ivProtected = v.findViewById(R.id.ivProtected);
		if (topic.isProtected()) {
			ivProtected.setVisibility(View.VISIBLE);
		} else {
			ivProtected.setVisibility(View.INVISIBLE);
		}

    setFavoriteIcon(v, topic);

    final View favoriteButton = v.findViewById(R.id.favorite_button);
    // Setting a new listener replaces the previous one, which matters when a recycled cell is
    // rebound to another topic.
    favoriteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the model changes here; the star icon is set again only when populateTopicCell runs
        // again.
        topic.setIsFavorite(!topic.isFavorited());

        BanterCache.getInstance().favoriteUpdate(topic);

        // post event on the bus
        BusProvider.getBus().post(new TopicFavoriteUpdateEvent());
      }
    });
	}

  private void setFavoriteIcon(View v, Topic topic) {
    ImageView favoriteIcon = (ImageView) v.findViewById(R.id.favorite_icon);
    if (topic.isFavorited()) {
      favoriteIcon.setImageResource(R.drawable.ic_favorite_star);
    } else {
      favoriteIcon.setImageResource(R.drawable.ic_not_favorite_star);
    }
  }

	public void showCreateRoomDialog(BanterActivity banterActivity, LayoutInflater inflater) {
    showCreateRoomDialog(banterActivity, inflater, false);
	}
  
  public void showCreateRoomDialog(final BanterActivity banterActivity, final LayoutInflater inflater, Boolean isLocationDefault) {
		final Context context = banterActivity;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.create_room));
		final View createRoomDialogContent = inflater.inflate(
				R.layout.dialog_create_room, null);
		final EditText et = (EditText) createRoomDialogContent
				.findViewById(R.id.etCreateRoomName);
		final Switch protectedRoom = (Switch) createRoomDialogContent
				.findViewById(R.id.IsProtectedRoom);
		final Switch locationRoom = (Switch) createRoomDialogContent
				.findViewById(R.id.IsLocationRoom);	
    
    // Setting the state in code does not run the click listener below, so a preset switch is not
    // checked against currentLocation.
    locationRoom.setChecked(isLocationDefault);
      
		locationRoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reached on each tap of the switch. With no known location, the switch is forced
				// back off and a toast explains why.
				if (currentLocation == null) {					
					Toast toast = Toast.makeText(context,
							R.string.room_create_location_unavailable,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					locationRoom.setChecked(false);
				}
			}
		});		
		
		// The callback may arrive after the dialog is shown, and until then the switch is refused.
		LocationUtil.requestLocation(new LocationUtil.RequestLocationResponse() {

			@Override
			public void onLocationReady(Location location) {
				currentLocation = location;
			}

			@Override
			public void onLocationUnavailable() {
				currentLocation = null;
			}
		});

		builder.setView(createRoomDialogContent);
		builder.setPositiveButton(context.getString(R.string.create),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newRoomName = et.getText().toString();
						Boolean isProtected = protectedRoom.isChecked();
						Boolean isLocation = locationRoom.isChecked();

						// A checked switch sends the location held at the moment of the tap on
						// Create, which is null if none has arrived.
						Location location = isLocation ? currentLocation
								: null;
						final ProgressDialog createAndJoinProgress = new ProgressDialog(context);
						banterActivity.setCreateAndJoinProgress(createAndJoinProgress);
						createAndJoinProgress
								.setMessage("Creating and joining room");
						createAndJoinProgress.show();
						new TopicCreateRequest(newRoomName, isProtected,
								location, new TopicCreateRequest.Response() {
									@Override
									public void onTopicCreated(Topic topic) {
										createAndJoinProgress.dismiss();
										banterActivity.showTopic(topic);
									}

									@Override
									public void onFail(String err) {
										String reason = "Sorry, couldn't create that room";
										// A failure message containing "parameters" gets the
										// specific error string; any other failure keeps the
										// generic text.
										if (err.contains("parameters")) {
											reason = context.getString(R.string.room_create_error_message);
										}

										// The variable is final and assigned, so this branch
										// always runs; the new dialog starts with the location
										// switch off and an empty name.
										if (createAndJoinProgress != null) {
											createAndJoinProgress.dismiss();
											ViewFactory.getInstance().showCreateRoomDialog(banterActivity, inflater);
										}
										Toast.makeText(
												context,
												reason,
												Toast.LENGTH_LONG).show();
									}

								}).execute();
					}// end onClick
				}// end inner class
		);
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		// show creates the dialog window, so its content can be looked up by ID only after this
		// call.
		final AlertDialog dialogAlert = builder.show();
    
    // pop-up keyboard
    dialogAlert.findViewById(R.id.etCreateRoomName)
			   .setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Once the name field gains focus, the dialog window asks for the soft
						// keyboard to stay visible.
						if (hasFocus)
							dialogAlert.getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				});
	}
}
