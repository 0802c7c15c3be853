package me.banter.android.activities;

/**
 * Base of the screens that pick users to invite, to a room or to a conversation. Each one sets
 * its own single-fragment content and Up title; Up finishes through BanterActivity.
 */
public abstract class InviteUsersActivity extends BanterActivity {
}
