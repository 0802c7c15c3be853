/*
 * Adds one InviteUsersToRoomFragment to the container for the room id in the launching intent and
 * enables Up with a string-resource title.
 */
package me.banter.android.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;

import me.banter.android.R;
import me.banter.android.fragments.InviteUsersToRoomFragment;

/**
 * Activity that allows users to invite other users to a chat room
 */
public class InviteUsersToRoomActivity extends InviteUsersActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);

        // This screen reads the "room_id" key, not "extra_room_id"; when absent the fragment
        // receives -1.
        int roomId = getIntent().getIntExtra("room_id", -1);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.container, InviteUsersToRoomFragment.newInstance(roomId));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.invite_friends_to_room));
        ft.commit();
    }

}
