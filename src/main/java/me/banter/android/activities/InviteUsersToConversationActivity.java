/*
 * Hosts a single invite fragment for a conversation, passing on the room id and any message from
 * the launching intent, and sets the action bar title and Up button. When the intent marks the
 * launch as external, Up first starts MainActivity and then finishes.
 */
package me.banter.android.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.banter.android.R;
import me.banter.android.fragments.InviteUsersToConversationFragment;

public class InviteUsersToConversationActivity extends InviteUsersActivity {
    private boolean mLaunchedExternally;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);

        // A missing room id extra becomes -1 and is handed to the fragment unchanged.
        int conversationId = getIntent().getIntExtra("extra_room_id", -1);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        InviteUsersToConversationFragment inviteUsersToConversationFragment;
        if(getIntent() != null){
            // The external-launch flag defaults to false, so Up only finishes unless the intent
            // sets it.
            mLaunchedExternally = getIntent().getBooleanExtra("extra_launched_externally", false);
            String message = getIntent().getStringExtra("extra_message");
            inviteUsersToConversationFragment = InviteUsersToConversationFragment.newInstance(conversationId, message);
        } else {
            inviteUsersToConversationFragment = InviteUsersToConversationFragment.newInstance(conversationId);
        }
        ft.add(R.id.container, inviteUsersToConversationFragment);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Invite to chat");
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // From an external launch, Up opens MainActivity with show_splash off and
                // selectedFragment 1 before finishing; in every case this activity finishes and
                // the item still goes to the superclass.
                if (mLaunchedExternally) {
                    Intent upIntent = new Intent(this, MainActivity.class);
                    upIntent.putExtra("show_splash", false);
                    upIntent.putExtra("selectedFragment", 1);
                    startActivity(upIntent);
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
