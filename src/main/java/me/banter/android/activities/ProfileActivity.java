package me.banter.android.activities;

import android.os.Bundle;

import me.banter.android.R;
import me.banter.android.fragments.ProfileFragment;
import me.banter.android.models.User;

/**
 * Shows the profile of the user whose Bundle form came in the extras; the user card opens it for
 * the signed-in user, so the profile can be edited here.
 */
public class ProfileActivity extends BanterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);
        User user = new User(getIntent().getExtras());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(user.getUsername());
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new ProfileFragment()).commit();
        }
    }
}
