package me.banter.android.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.banter.android.R;
import me.banter.android.fragments.SingleChatRoomFragment;
import me.banter.android.fragments.SingleConversationFragment;
import me.banter.android.fragments.SingleRoomFragment;
import me.banter.android.fragments.UserPopupFragment;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.User;
import me.banter.android.ui.ViewFactory;

/**
 * Pages through rooms (public rooms or conversations) with a ViewPager, keeps the cache in step
 * with the page shown, and holds the members drawer and the YouTube player container. Up leads to
 * the main screen's tab for these rooms when the screen was opened from outside the app.
 */
public abstract class RoomsActivity extends BanterActivity {

    public interface PagerAdapterResponse {
        void onSuccess(FragmentStatePagerAdapter adapter);
    }

    protected FragmentStatePagerAdapter mAdapter;
    protected ViewPager mViewPager;
    protected int mCurrentRoomId = -1;
    protected boolean mAppStartedExternally;
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rooms);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mAppStartedExternally = getIntent().getBooleanExtra("extra_launched_externally", false);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCurrentRoomInCache(position);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rooms that came with no launching intent to build them from are listed by the subclass.
        if (mAdapter == null) {
            createRoomsPagerAdapter(new PagerAdapterResponse() {
                @Override
                public void onSuccess(FragmentStatePagerAdapter adapter) {
                    if (mAdapter == null && adapter.getCount() > 0) {
                        setUpAdapter(adapter);
                        updateCurrentRoomInCache(0);
                    }
                }
            });
        } else {
            updateCurrentRoomInCache(mViewPager.getCurrentItem());
        }
    }

    /**
     * Lists the rooms for the pager when the launching intent named none; by default there is no
     * such list and the intent alone decides the rooms.
     */
    protected void createRoomsPagerAdapter(PagerAdapterResponse pagerAdapterResponse) {
    }

    protected abstract int getParentActivityFragmentIndex();

    protected abstract void updateCurrentRoomInCache(int position);

    protected void setUpAdapter(FragmentStatePagerAdapter adapter) {
        mAdapter = adapter;
        mViewPager.setAdapter(adapter);
    }

    protected void scrollToRoom(List<? extends RoomInfo> rooms, int roomId) {
        int position = 0;
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).getRoomId() == roomId) {
                position = i;
                break;
            }
        }
        mViewPager.setCurrentItem(position);
        updateCurrentRoomInCache(position);
    }

    /**
     * Opens the drawer with the moderators (none for a conversation) and then the members; a tap on
     * a user opens the user's card, whose @reply goes back to the given room fragment.
     */
    public void showMembersList(List<User> members, List<User> moderators, final SingleRoomFragment fragment) {
        ViewGroup list = (ViewGroup) findViewById(R.id.members_list);
        list.removeAllViews();
        if (moderators != null) {
            list.addView(ViewFactory.getInstance().getRoomsHeaderCell(getString(R.string.moderators)));
            addMemberRows(list, moderators, fragment);
            list.addView(ViewFactory.getInstance().getRoomsHeaderCell(getString(R.string.members)));
        }
        addMemberRows(list, members, fragment);
        mDrawerLayout.openDrawer(GravityCompat.END);
    }

    private void addMemberRows(ViewGroup list, List<User> users, final SingleRoomFragment fragment) {
        for (final User user : users) {
            View row = ViewFactory.getInstance().getUserCellForMembersList(user);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment popup = fragment instanceof SingleChatRoomFragment
                            ? UserPopupFragment.newInstancePublicRoomMemberList(user, ((SingleChatRoomFragment) fragment).getRoomId())
                            : UserPopupFragment.newInstancePrivateRoomMemberList(user, ((SingleConversationFragment) fragment).getRoomId());
                    popup.setTargetFragment(fragment, 17);
                    popup.show(getFragmentManager(), user.getUsername());
                }
            });
            list.addView(row);
        }
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mAppStartedExternally) {
            Intent upIntent = new Intent(this, MainActivity.class);
            upIntent.putExtra("show_splash", false);
            upIntent.putExtra("selectedFragment", getParentActivityFragmentIndex());
            startActivity(upIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
