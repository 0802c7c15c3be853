/*
 * Shows a dialog popup about one user, built from a Bundle that the static factory methods fill
 * and onCreate reads back into fields. onCreateView picks a layout from the popup type and from
 * whether the shown user is the signed-in one, then wires each button. Some buttons hand a result
 * to the target fragment through onActivityResult; others start network requests or cache lookups.
 * Many of those callbacks check getActivity() before touching views, because they can return after
 * the dialog is gone. The report-abuse source chosen by the factory decides which ids go into an
 * abuse report.
 */
package me.banter.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.ConversationsActivity;
import me.banter.android.activities.ProfileActivity;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.Conversation;
import me.banter.android.models.User;
import me.banter.android.net.AddOrRemoveBlockRequest;
import me.banter.android.net.AddOrRemoveFriendRequest;
import me.banter.android.net.ConversationCreateConversationRequest;
import me.banter.android.net.ReportAbuseRequest;
import me.banter.android.ui.ViewUtil;
import me.banter.android.util.FlurryUtil;

public class UserPopupFragment extends DialogFragment {
	/**
	 * Bundle keys written by the factories and read in onCreate. The popup type and report source
	 * are stored as enum ordinals, so reordering either enum changes how stored arguments decode.
	 */
	private static final String ARG_ROOMID = "roomId";
	private static final String ARG_REPORTABUSESOURCE = "reportAbuseSource";
	private static final String ARG_MESSAGEID = "messageId";
	private static final String ARG_USER = "user";
	private static final String ARG_POPUPTYPE = "popupType";

    /**
     * Extra keys for the result intents sent to the target fragment: EXTRA_USER carries the User
     * with RESULT_INVITES, and EXTRA_USERNAME carries the username with RESULT_AT_REPLY.
     */
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_USERNAME = "username";


	/*
	 * Popup types
	 */
	public enum UserPopupType {
		/**
		 * Stored by ordinal under ARG_POPUPTYPE. Default and NoReply use the full popup, or the
		 * self popup for the signed-in user; ChatAdd and RoomInvite use the add/invite layout;
		 * RequestAccess uses the private-request layout.
		 */
		UserPopupTypeDefault,
		UserPopupTypeChatAdd,
		UserPopupTypeRoomInvite,
		UserPopupTypeNoReply,
		UserPopupTypeRequestAccess
	};

	/**
	 * Passed as the resultCode argument of the target fragment's onActivityResult, alongside the
	 * target request code.
	 */
	public static final int RESULT_AT_REPLY = 16;
	public static final int RESULT_INVITES = 17;

	/**
	 * Decides which ids and which reason text go into an abuse report. It stays null when the
	 * arguments carry no source, and the report then gives "Unknown Source".
	 */
	private enum ReportAbuseSource {
		PublicRoom, Conversation, Stream, Profile
	};

	User mUser;
	/**
	 * Each id uses -1 for "absent". mRoomId is read from ARG_ROOMID for every popup, including
	 * conversation popups, where the same value is also copied into mConversationId.
	 */
	int mRoomId = -1;
	int mMessageId = -1;
	int mConversationId = -1;
	int mConversationMessageId = -1;

	ReportAbuseSource mReportAbuseSource;
	UserPopupType mUserPopupType;

	/**
	 * Set when the friend list arrives and again after each successful toggle; the next click
	 * sends its negation.
	 */
	boolean mUserIsAFriend;

	/**
	 * Constructor for adding a user to a chat or inviting them to a room
	 */
	public static UserPopupFragment newInstanceAddInvite(User user, UserPopupType type) {
		// Starts with no room or message id, then overwrites the default popup type with the
		// requested add or invite type.
		UserPopupFragment frag = newInstance(user, -1, -1);
		Bundle args = frag.getArguments();

		args.putSerializable(ARG_USER, user);
		args.putInt(ARG_POPUPTYPE, type.ordinal());

		return frag;
	}

	public static UserPopupFragment newInstanceRequestAccess(User user, int roomId) {
		// Keeps the room id, because onCreateView uses it to look up the cached room info for the
		// pre-filled request text.
		UserPopupFragment frag = newInstance(user, roomId, -1);
		Bundle args = frag.getArguments();

		args.putSerializable(ARG_USER, user);
		args.putInt(ARG_POPUPTYPE, UserPopupType.UserPopupTypeRequestAccess.ordinal());

		return frag;
	}

	public static UserPopupFragment newInstanceProfile(User user) {
		// Carries no room or message ids. NoReply hides @Reply, and reports use the reason "From
		// Profile".
		UserPopupFragment frag = newInstance(user, -1, -1);
		Bundle args = frag.getArguments();

		args.putInt(ARG_REPORTABUSESOURCE, ReportAbuseSource.Profile.ordinal());
		args.putInt(ARG_POPUPTYPE, UserPopupType.UserPopupTypeNoReply.ordinal());

		return frag;
	}

	public static UserPopupFragment newInstancePrivateRoomMemberList(User user, int conversationId) {
		// The conversation id is stored under the room-id key. onCreate moves it into
		// mConversationId because the source is Conversation.
		UserPopupFragment frag = newInstance(user, conversationId, -1);
		Bundle args = frag.getArguments();

		args.putInt(ARG_REPORTABUSESOURCE, ReportAbuseSource.Conversation.ordinal());

		return frag;
	}

	public static UserPopupFragment newInstancePrivateRoomMessage(User user, int conversationId,
			int conversationMessageId) {
		// Like the member-list variant, but also stores the conversation message id under the
		// message-id key, so the report names that message.
		UserPopupFragment frag = newInstance(user, conversationId, conversationMessageId);
		Bundle args = frag.getArguments();

		args.putInt(ARG_REPORTABUSESOURCE, ReportAbuseSource.Conversation.ordinal());

		return frag;
	}

	public static UserPopupFragment newInstancePublicRoomMemberList(User user, int roomId) {
		// The public room id feeds both mRoomId and the report; no message id is stored, so the
		// report says "no specific message".
		UserPopupFragment frag = newInstance(user, roomId, -1);
		Bundle args = frag.getArguments();

		args.putInt(ARG_REPORTABUSESOURCE, ReportAbuseSource.PublicRoom.ordinal());

		return frag;
	}

	public static UserPopupFragment newInstancePublicRoomMessage(User user, int roomId, int messageId) {
		// Stores both ids; the report attaches the message id along with the room id.
		UserPopupFragment frag = newInstance(user, roomId, messageId);
		Bundle args = frag.getArguments();

		args.putInt(ARG_REPORTABUSESOURCE, ReportAbuseSource.PublicRoom.ordinal());

		return frag;
	}

	public static UserPopupFragment newInstanceStream(User user, int roomId, int messageId) {
		// Uses NoReply. The stream report always sets the room and message ids, even when they are
		// -1.
		UserPopupFragment frag = newInstance(user, roomId, messageId);
		Bundle args = frag.getArguments();

		args.putInt(ARG_REPORTABUSESOURCE, ReportAbuseSource.Stream.ordinal());
		args.putInt(ARG_POPUPTYPE, UserPopupType.UserPopupTypeNoReply.ordinal());

		return frag;
	}

	/**
	 * Reusable constructor; a room or message id of -1 is left out of the arguments.
	 */
	private static UserPopupFragment newInstance(User user, int roomId, int messageId) {
		UserPopupFragment frag = new UserPopupFragment();
		Bundle args = new Bundle();

		args.putSerializable(ARG_USER, user);
		args.putInt(ARG_POPUPTYPE, UserPopupFragment.UserPopupType.UserPopupTypeDefault.ordinal());

		if (roomId != -1)
			args.putInt(ARG_ROOMID, roomId);

		if (messageId != -1)
			args.putInt(ARG_MESSAGEID, messageId);

		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

		mUser = (User) getArguments().getSerializable(ARG_USER);
		mUserPopupType = UserPopupType.values()[getArguments().getInt(ARG_POPUPTYPE)];
		mRoomId = getArguments().getInt(ARG_ROOMID, -1);

		// For Conversation, the stored ids go to the conversation fields; for every other source,
		// only mMessageId is read, and mRoomId was already set above.
		if (getArguments().containsKey(ARG_REPORTABUSESOURCE)) {
			mReportAbuseSource = ReportAbuseSource.values()[getArguments().getInt(ARG_REPORTABUSESOURCE)];

			if (mReportAbuseSource == ReportAbuseSource.Conversation) {
				mConversationId = getArguments().getInt(ARG_ROOMID, -1);
				mConversationMessageId = getArguments().getInt(ARG_MESSAGEID, -1);

			} else {
				mMessageId = getArguments().getInt(ARG_MESSAGEID, -1);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            // If the fragment is for yourself, just let them edit their profile and do nothing else.
            int userId = mUser.getId();
            int currentId = BanterApplication.getInstance().getUserId();
            // isCurrent is consulted only in the default branch, so the add/invite and
            // request-access layouts appear even for the signed-in user.
            boolean isCurrent = (userId == currentId);

            // Inflate the right version of the layout, and set up it's buttons
            switch (mUserPopupType) {
                // Both types share one layout; setUpOnUserSelectedButton sets the label per type.
                case UserPopupTypeRoomInvite:
                case UserPopupTypeChatAdd:
                    v = inflater.inflate(R.layout.user_popup_add_invite, container, false);
                    setUpOnUserSelectedButton((Button) v.findViewById(R.id.btnAddInviteUser));
                    break;

                case UserPopupTypeRequestAccess:
                    v = inflater.inflate(R.layout.user_popup_private_request, container, false);
                    Button button = (Button) v.findViewById(R.id.btnRequestAccess);
                    button.setText(R.string.request_access);
                    // The room must already be in BanterCache, since its info is used directly to
                    // read the topic's product URL for the pre-filled text.
                    ChatRoomInfo chatRoomInfo = BanterCache.getInstance().getChatRoomInfoFromId(mRoomId);
                    // Request access reuses the send-message flow: it opens a one-to-one
                    // conversation with this user and pre-fills the request text.
                    setUpSendMessageButton(button, getString(R.string.request_access_pre_populated_text, chatRoomInfo.getTopic().getProductUrl()));
                    break;

                // Reached by Default and NoReply.
                default:
                    if (isCurrent) {
                        v = inflater.inflate(R.layout.user_popup_self, container, false);
                        setUpEditProfileButton((Button) v.findViewById(R.id.btnEditProfile));

                    } else {
                        v = inflater.inflate(R.layout.user_popup, container, false);
                        setUpAddRemoveContact((Button) v.findViewById(R.id.btnAddRemoveContact));
                        setUpSendMessageButton((Button) v.findViewById(R.id.btnSendMessage), "");
                        setUpBlockButton((Button) v.findViewById(R.id.btnBlock));
                        setUpReportAbuseButton((Button) v.findViewById(R.id.btnReportAbuse));

                        // NoReply hides both the @Reply button and its divider line.
                        if (mUserPopupType == UserPopupType.UserPopupTypeNoReply) {
                            // if we're type NoReply, hide the @Reply button!
                            // TODO: Change layout so it looks different instead of just hiding.
                            v.findViewById(R.id.btnAtReply).setVisibility(View.GONE);
                            v.findViewById(R.id.atReplyLine).setVisibility(View.GONE);
                        }
						else {
							setUpAtReplyButton((Button) v.findViewById(R.id.btnAtReply));
						}

                    }
                    break;
            }

            // Set up the common view elements
            setUpCommonViews(v);
        }
        catch (InflateException e) {
            FlurryUtil.logInflateException("UserPopupFragment", e);

            // Return null so no view is shown.
            return null;
        }
		return v;
	}

	protected void setUpAtReplyButton(Button btnAtReply) {
		// The popup is dismissed whether or not a target fragment was set.
		btnAtReply.setText(getString(R.string.user_at_reply, mUser.getUsername()));
		btnAtReply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // The caller sets the target fragment and request code; the request code is echoed
                // back so the target can tell which popup replied.
                Fragment target = getTargetFragment();
                if (target != null) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_USERNAME, mUser.getUsername());
                    getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_AT_REPLY, intent);
                }
				dismiss();
			}
		});
	}

	// TODO: Make sure this method no longer runs if the fragment is detached.
	protected void setUpSendMessageButton(Button btnSendMessage, final String prePopulatedText) {
		// The dialog stays open until the conversation is ready. If the activity is gone by then,
		// nothing is started and the popup is not dismissed.
		btnSendMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> users = new ArrayList<Integer>();
				users.add(mUser.getId());
				ConversationCreateConversationRequest request = new ConversationCreateConversationRequest(users, new ConversationCreateConversationRequest.Response() {
					@Override
					public void onConversationReady(Conversation conversation) {
						// TODO: Make sure this works when screen rotates or detaches while loading.
						Activity callingActivity = getActivity();
						if (callingActivity != null) {
							Intent intent = new Intent(callingActivity, ConversationsActivity.class);
							// The new activity receives the room id and the pre-filled message; an
							// empty string means nothing is pre-filled.
							intent.putExtra("extra_room_id", conversation.getRoomId());
							intent.putExtra("extra_message", prePopulatedText);
							startActivity(intent);

							UserPopupFragment.this.dismiss();
						}
					}

					@Override
					public void onError() {
						// Uses the application context, because the activity may already be gone
						// when the request fails.
						Toast.makeText(BanterApplication.getInstance(), R.string.user_conversation_error, Toast.LENGTH_SHORT).show();
					}
				});

				request.execute();
			}
		});
	}

	protected void setUpAddRemoveContact(final Button btnAddRemoveContact) {
		// Stays disabled until the friend list arrives, so the first click cannot toggle from an
		// unknown state.
		btnAddRemoveContact.setEnabled(false);

		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled during each request so repeated taps cannot send duplicates; both
				// callbacks re-enable it.
				btnAddRemoveContact.setEnabled(false);
				// Sends the opposite of the current state. For example, for a friend it sends
				// false (remove); onResult then receives false, stores it and sets the label to
				// "add friend".
				AddOrRemoveFriendRequest request = new AddOrRemoveFriendRequest(mUser, !mUserIsAFriend, new AddOrRemoveFriendRequest.Response() {
					@Override
					public void onResult(boolean isAddingFriend) {
						Activity activity = getActivity();
						if (activity != null) {
							btnAddRemoveContact.setEnabled(true);
							mUserIsAFriend = isAddingFriend;
							if(isAddingFriend) {
								btnAddRemoveContact.setText(R.string.user_remove_friend);
							}
							else {
								btnAddRemoveContact.setText(R.string.user_add_friend);
							}
						}
					}

					@Override
					public void onError(boolean isAddingFriend) {
						Activity activity = getActivity();
						if (activity != null) {
							btnAddRemoveContact.setEnabled(true);
							String errorMessage;

							if(isAddingFriend) {
								errorMessage = getString(R.string.user_add_friend_error);
							}
							else {
								errorMessage = getString(R.string.user_remove_friend_error);
							}

							Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
						}
					}
				});

				request.execute();
			}
		};

		btnAddRemoveContact.setOnClickListener(onClickListener);

		BanterCache.getInstance().requestFriendedUsers(new BanterCache.RequestFriendedUsersResponse() {
			@Override
			public void onResult(List<User> friendedUserResults) {

				// Matches friends by id through userIsInList rather than by object equality.
				if (userIsInList(friendedUserResults, mUser)) {
					mUserIsAFriend = true;
					btnAddRemoveContact.setText(R.string.user_remove_friend);
				} else {
					mUserIsAFriend = false;
					btnAddRemoveContact.setText(R.string.user_add_friend);
				}

				btnAddRemoveContact.setEnabled(true);
			}
		});
	}

	protected void setUpBlockButton(final Button btnBlock) {
		// Fetch the blocked users to set up the button
		BanterCache.getInstance().requestBlockedUsers(new BanterCache.RequestBlockedUsersResponse() {
			@Override
			public void onResult(List<User> blockedUsers) {
				Activity activity = getActivity();
				if (activity != null) {
					// Unlike the friend check, which compares ids, this uses List.contains and so
					// relies on User's equals.
					boolean isBlocked = blockedUsers.contains(mUser);
					if(isBlocked) {
						btnBlock.setText(getString(R.string.user_unblock));
					}
					else {
						btnBlock.setText(getString(R.string.user_block));
					}

					// One response object is shared by every click on this button.
					final AddOrRemoveBlockRequest.Response response = new AddOrRemoveBlockRequest.Response() {
						@Override
						public void onResult(boolean isBlocking) {
							Activity activity = getActivity();
							if (activity != null) {
								if(isBlocking) {
									btnBlock.setText(getString(R.string.user_unblock));
									AlertDialog alert = new AlertDialog.Builder(getActivity())
											.setTitle(getString(R.string.user_block_alert_title))
											.setMessage(getString(R.string.user_block_alert_message))
											.setPositiveButton(getString(R.string.dialog_ok), null)
											.create();
									alert.show();
								}
								else {
									btnBlock.setText(getString(R.string.user_block));
								}
								btnBlock.setEnabled(true);
							}
						}

						@Override
						public void onError(boolean isAddingBlock) {
							Activity activity = getActivity();
							if (activity != null) {
								String errorMessage;
								// On a failure the label goes back to the state the request was
								// trying to leave: a failed block leaves the user unblocked.
								if(isAddingBlock) {
									errorMessage = getString(R.string.user_block_error);
									btnBlock.setText(getString(R.string.user_block));
								}
								else {
									errorMessage = getString(R.string.user_unblock_error);
									btnBlock.setText(getString(R.string.user_unblock));
								}
								btnBlock.setEnabled(true);
								Toast.makeText(BanterApplication.getInstance(), errorMessage, Toast.LENGTH_SHORT).show();
							}
						}
					};

					btnBlock.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							btnBlock.setEnabled(false);
							// Fetches the blocked list again at click time, so the toggle follows
							// the current block state rather than the label set at setup. For
							// example, a blocked user gives isBlocked true, so the request
							// unblocks.
							BanterCache.getInstance().requestBlockedUsers(new BanterCache.RequestBlockedUsersResponse() {
								@Override
								public void onResult(List<User> blockedUsers) {
									boolean isBlocked = blockedUsers.contains(mUser);
									btnBlock.setEnabled(false);
									new AddOrRemoveBlockRequest(mUser, !isBlocked, response).execute();
								}
							});
						}
					});

					btnBlock.setEnabled(true);
				}
			}
		});
	}

	protected void setUpReportAbuseButton(Button btnReportAbuse) {
		// Asks for confirmation first. Confirming shows a progress dialog, builds a report for the
		// user id, attaches context ids from mReportAbuseSource and sends it.
		btnReportAbuse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Report Abuse");
				builder.setMessage("Are you sure you want to report " + mUser.getUsername() + " for abuse?");
				builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
								"Reporting abuse...");

						ReportAbuseRequest report = new ReportAbuseRequest(mUser.getId(),
								new ReportAbuseRequest.Response() {

									@Override
									public void onResult() {
										if (progressDialog != null) {
											progressDialog.dismiss();
										}

										Context context = getActivity();
										if (context != null) {
											// The popup is dismissed only on success; on error it
											// stays open, so the user can try again.
											UserPopupFragment.this.dismiss();
											Toast.makeText(context, "Abuse reported", Toast.LENGTH_SHORT).show();
										}
									}

									@Override
									public void onError() {
										if (progressDialog != null) {
											progressDialog.dismiss();
										}

										Context context = getActivity();
										if (context != null) {
											Toast.makeText(context, "Error in reporting abuse", Toast.LENGTH_SHORT).show();
										}
									}
								});

						// Conversation reports always carry the conversation id, plus the message
						// id when it is not -1; public-room reports carry the room id, plus the
						// message id when present; stream reports set both unconditionally;
						// profile reports carry only a reason.
						if (mReportAbuseSource == ReportAbuseSource.Conversation) {
							report.setConversationId(mConversationId);

							if (mConversationMessageId == -1) {
								report.setReason("From Private room, no specific message");
							} else {
								report.setConversationMessageId(mConversationMessageId);
								report.setReason("From Private room");
							}

						} else if (mReportAbuseSource == ReportAbuseSource.PublicRoom) {

							report.setRoomId(mRoomId);
							if (mMessageId == -1) {
								report.setReason("From Public room, no specific message");
							} else {
								report.setMessageId(mMessageId);
								report.setReason("From Public room");
							}

						} else if (mReportAbuseSource == ReportAbuseSource.Stream) {

							report.setRoomId(mRoomId);
							report.setMessageId(mMessageId);
							report.setReason("From Stream");

						} else if (mReportAbuseSource == ReportAbuseSource.Profile) {
							report.setReason("From Profile");
						} else {
							report.setReason("Unknown Source");
						}

						report.execute();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});
	}

	protected void setUpEditProfileButton(Button btnEditProfile) {
		btnEditProfile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				// The profile screen receives the user as bundle extras, and the slide-in
				// transition is applied to the activity after starting it.
				intent.putExtras(mUser.toBundle());
				startActivity(intent);
				dismiss();
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.medium_delay);
			}
		});
	}

	protected void setUpOnUserSelectedButton(Button btnInviteUser) {
		// Any other type keeps the label from the layout.
		switch(mUserPopupType) {
			case UserPopupTypeRoomInvite:
				btnInviteUser.setText(getString(R.string.user_popup_invite_to_room));
				break;
			case UserPopupTypeChatAdd:
				btnInviteUser.setText(getString(R.string.user_popup_add_to_chat));
				break;
			default:
				break;
		}

		btnInviteUser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_USER, mUser);
				// Sends the selected user back with RESULT_INVITES. A target fragment must have
				// been set, because it is used without a null check.
				getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_INVITES, intent);
				dismiss();

			}
		});
	}

	protected void setUpCommonViews(View view) {
		// Fills the avatar, username and bio, which every popup layout shares.
		ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		ViewUtil.setupAvatarImageView(mUser, ivAvatar);

		TextView tvUsername = (TextView) view.findViewById(R.id.tvUsername);
		tvUsername.setText(mUser.getUsername());

		// Set up the TextView that shows the user's bio. This is cut short if more than 5 lines,
		// and can be scrolled.
		TextView tvBio = (TextView) view.findViewById(R.id.tvBio);
		tvBio.setVisibility(View.VISIBLE);

		// Allow scrolling
		tvBio.setMovementMethod(new ScrollingMovementMethod());

		// Limit it to 5 lines
		tvBio.setMaxLines(5);

		// Set the text
		tvBio.setText(mUser.getBio());
	}

	/**
	 * Matches by id, so equal ids count as the same user even for different objects. For example,
	 * for list ids [3, 9] and user id 9 it returns true; an empty list gives false.
	 */
	protected boolean userIsInList(List<User> list, User user) {
		boolean userIsInList = false;
		for (User userInList : list) {
			if (userInList.getId() == user.getId()) {
				userIsInList = true;
				break;
			}
		}
		return userIsInList;
	}

}
