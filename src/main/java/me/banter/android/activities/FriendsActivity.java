/*
 * Lists the user's friends and blocked users in one swipeable list, each section under a header
 * showing its count, by merging two adapters with header views and a spacer footer. Swiping a user
 * row removes it locally at once and offers a single undo popup; only when that undo is discarded
 * is the unfriend or unblock request sent, and a failed request puts the user back. Tapping a user
 * opens a profile popup, the action bar opens an add-contact dialog, and bus events for contact or
 * block changes refresh the adapters and header counts. updateViews must run after any change to
 * either adapter so the headers stay accurate.
 */
package me.banter.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;

import de.timroes.android.listview.EnhancedListView;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.adapters.BlockedUsersAdapter;
import me.banter.android.adapters.ContactsAdapter;
import me.banter.android.adapters.UserListAdapter;
import me.banter.android.events.BlockedUsersChangedEvent;
import me.banter.android.events.ContactsChangedEvent;
import me.banter.android.fragments.AddContactDialogFragment;
import me.banter.android.fragments.UserPopupFragment;
import me.banter.android.models.User;
import me.banter.android.net.AddOrRemoveBlockRequest;
import me.banter.android.net.AddOrRemoveFriendRequest;
import me.banter.android.ui.ViewFactory;

public class FriendsActivity extends BanterActivity {
    ContactsAdapter mContactsAdapter;
    BlockedUsersAdapter mBlockedUsersAdapter;
    EnhancedListView mListView;
    MergeAdapter mMergeAdapter;
    /**
     * Both header cells are kept so updateViews can rewrite their count text in place instead of
     * rebuilding the list.
     */
    View      mContactsHeader;
    View      mBlockedHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mContactsAdapter = new ContactsAdapter();
        mBlockedUsersAdapter = new BlockedUsersAdapter();
        mListView = (EnhancedListView) findViewById(R.id.contacts_blocked_listView);

        // Merge the adapters
        mMergeAdapter = new MergeAdapter();
        // The headers start with the counts the new adapters report at creation; later counts come
        // only from updateViews.
        // Contacts
        mContactsHeader = ViewFactory.getInstance().getRoomsHeaderCell(getString(R.string.friends_header, mContactsAdapter.getCount()));
        // Blocked
        mBlockedHeader = ViewFactory.getInstance().getRoomsHeaderCell(getString(R.string.blocked_header, mBlockedUsersAdapter.getCount()));

        // Adding order sets list order: contacts header, contacts, blocked header, blocked users,
        // footer; the positions given to the swipe and dismiss callbacks index this merged order.
        mMergeAdapter.addView(mContactsHeader);
        mMergeAdapter.addAdapter(mContactsAdapter);
        mMergeAdapter.addView(mBlockedHeader);
        mMergeAdapter.addAdapter(mBlockedUsersAdapter);

        // A blank footer, one small margin tall, adds space below the last row; it belongs to no
        // user adapter, so it can't be swiped.
        View footer = new View(this);
        AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.small_margin));
        footer.setLayoutParams(footerParams);
        mMergeAdapter.addView(footer);

        mListView.setAdapter(mMergeAdapter);
        // The callback fields are set by field initializers when the activity is constructed, so
        // they are already non-null when onCreate passes them here.
        mListView.setDismissCallback(mDismissCallback);
        mListView.setShouldSwipeCallback(mShouldSwipeCallback);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
        mListView.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        mListView.enableSwipeToDismiss();
        // Removals are committed through the Undoable's discard, either when the popup goes away
        // after this 4000 millisecond delay or when onStop forces it.
        mListView.setUndoHideDelay(4000);
        mListView.setRequireTouchBeforeDismiss(false);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contacts, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_contact:
                new AddContactDialogFragment().show(getFragmentManager(), null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mListView != null) {
            // Discarding pending undos when the activity stops sends the server requests for any
            // removals still waiting, instead of leaving them only local.
            mListView.discardUndo();
        }
    }

    @Subscribe
    public void onContactsChanged(ContactsChangedEvent event) {
        // The adapter is notified before updateViews so the list and the header count reflect the
        // same data.
        mContactsAdapter.notifyDataSetChanged();
        updateViews();

    }
    @Subscribe
    public void onBlockedUsersChanged(BlockedUsersChangedEvent event) {
        mBlockedUsersAdapter.notifyDataSetChanged();
        updateViews();
    }


    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Through the merge adapter a position can also be a header or footer, so only User
            // items open the popup, tagged with the username.
            Object obj = parent.getItemAtPosition(position);
            // Get the object to display a user popup for
            if (obj instanceof User) {
                User u = (User) obj;
                UserPopupFragment userPopupFragment = UserPopupFragment.newInstanceProfile(u);
                userPopupFragment.show(getFragmentManager(), u.getUsername());
            }
        }
    };
    //region Callbacks for dismiss and should swipe
    private EnhancedListView.OnShouldSwipeCallback mShouldSwipeCallback = new EnhancedListView.OnShouldSwipeCallback() {
        @Override
        public boolean onShouldSwipe(EnhancedListView listView, int position) {
            // Returns true only when the merged position maps to a UserListAdapter, so header and
            // footer views never swipe.
            BaseAdapter adapter = (BaseAdapter)mMergeAdapter.getAdapter(position);
            if(adapter instanceof UserListAdapter){
                return true;
            } else {
                return false;
            }
        }
    };

    private EnhancedListView.OnDismissCallback mDismissCallback = new EnhancedListView.OnDismissCallback() {
        @Override
        public EnhancedListView.Undoable onDismiss(EnhancedListView listView, int position) {
            final BaseAdapter parent = (BaseAdapter)mMergeAdapter.getAdapter(position);
            // Returning null for rows outside a UserListAdapter means nothing is removed and no
            // undo is offered.
            if (!(parent instanceof UserListAdapter)) {
                return null;
            }
            final User userToDelete = (User)mMergeAdapter.getItem(position);
            // The index is read before removal so undo or a failed request can put the user back
            // in the same spot; e.g. a user at index 2 returns to index 2.
            final int userIndex = ((UserListAdapter)parent).getUserIndex(userToDelete);
            ((UserListAdapter)parent).remove(userToDelete);
            updateViews();

            // The Undoable keeps the owning adapter, the user and its old index; the server is
            // contacted only in discard.
            return new EnhancedListView.Undoable() {
                @Override
                public void undo() {
                    // Put the item back in its adapter
                    ((UserListAdapter)parent).insert(userIndex, userToDelete);
                    updateViews();
                }

                @Override
                public String getTitle() {
                    // The title depends on which adapter lost the row, so blocked rows read as
                    // unblocked and others as removed.
                    if (parent instanceof BlockedUsersAdapter) {
                        return "Unblocked " + userToDelete.getUsername();
                    } else {
                        return "Removed " + userToDelete.getUsername();
                    }
                }

                @Override
                public void discard() {
                    // Send the removal to the server
                    if(parent instanceof  ContactsAdapter) {
                        new AddOrRemoveFriendRequest(userToDelete, false, new AddOrRemoveFriendRequest.Response() {
                            @Override
                            public void onResult(boolean isAddingFriend) {

                            }

                            @Override
                            public void onError(boolean isAddingFriend) {
                                // Only a failed removal restores the user at its old index with a
                                // toast; the error sound plays on this friend path alone.
                                if(!isAddingFriend) {
                                    BanterApplication.getInstance().playErrorSound();
                                    ((UserListAdapter)parent).insert(userIndex, userToDelete);
                                    updateViews();
                                    Toast.makeText(FriendsActivity.this, "Removing friend failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).execute();
                    } else {
                        new AddOrRemoveBlockRequest(userToDelete, false, new AddOrRemoveBlockRequest.Response() {
                            @Override
                            public void onResult(boolean isAddingBlock) {}

                            @Override
                            public void onError(boolean isAddingBlock) {
                                // The same restore-on-failure rule applies to a failed unblock,
                                // without the error sound.
                                if (!isAddingBlock) {
                                    ((UserListAdapter) parent).insert(userIndex, userToDelete);
                                    updateViews();
                                    Toast.makeText(FriendsActivity.this, "Unblock failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).execute();
                    }
                }
            };
        }
    };

    //endregion

    //region Helper methods
    private void updateViews() {
        // Counts are re-read from both adapters and formatted with the same string resources used
        // to build the headers in onCreate.
        TextView tvContacts = (TextView) mContactsHeader.findViewById(R.id.tv);
        tvContacts.setText(getString(R.string.friends_header, mContactsAdapter.getCount()));

        TextView tvBlocked = (TextView) mBlockedHeader.findViewById(R.id.tv);
        tvBlocked.setText(getString(R.string.blocked_header, mBlockedUsersAdapter.getCount()));
    }
    //endregion
}
