/*
 * Loads avatar images with Picasso into square image views sized from the avatar width dimension
 * and cropped to the center, with user avatars also made circular. It also picks rounded list-cell
 * backgrounds by position.
 */
package me.banter.android.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.squareup.picasso.Picasso;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.User;

public class ViewUtil {

    /**
     * Both fields are read once at class load from the application instance, so that instance must
     * exist before this class is first used.
     */
    private static Context context = BanterApplication.getInstance();
	private static int avatarWidthPx = context.getResources().getDimensionPixelSize(
			R.dimen.avatar_width);

    public static void setupAvatarImageView(User user, ImageView ivAvatar) {
        setupAvatarImageView(user.getAvatarUrl(), ivAvatar);
    }

	public static void setupAvatarImageView(ChatRoomInfo roomInfo,
			ImageView ivAvatar) {
		// Room avatars skip the circle transform and stay square.
		Picasso.with(context)
                .load(roomInfo.getTopic().getAvatarUri())
				.resize(avatarWidthPx, avatarWidthPx).centerCrop().into(ivAvatar);
	}

    public static void setupAvatarImageView(String avatarUrl, ImageView ivAvatar) {
        Picasso.with(context)
               .load(avatarUrl)
               .resize(avatarWidthPx, avatarWidthPx)
               .centerCrop()
               .transform(CircleTransform.getInstance()).into(ivAvatar);
    }

	public static void styleListAdapterView(int position, ListAdapter adapter,
			View v) {

		// A single-item list matches both checks and is rounded at top and bottom. With 3 items,
		// positions 0, 1 and 2 get the top, plain and bottom backgrounds.
		if (position == 0 && position == adapter.getCount() - 1) {
			// first and last in list
			v.setBackgroundResource(R.drawable.cell_selector_off_white_rounded);
		} else if (position == 0) {
			// first in list
			v.setBackgroundResource(R.drawable.cell_selector_off_white_rounded_top);
		} else if (position == adapter.getCount() - 1) {
			// last in list
			v.setBackgroundResource(R.drawable.cell_selector_off_white_rounded_bottom);
		} else {
			// somewhere in the middle
			v.setBackgroundResource(R.drawable.cell_selector_off_white);
		}
	}

}
