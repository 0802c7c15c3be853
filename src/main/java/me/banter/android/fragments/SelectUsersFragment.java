/*
 * Shows a checkable list of the signed-in user's friends and lets the user pick several before an
 * abstract invite action runs. Friends load asynchronously into mUserSelect, which the adapter
 * shares by reference and filters locally as the search bar text changes. A search action or a tap
 * on the bar's right drawable asks the server for one account by name and opens a popup; when that
 * popup reports a chosen user through onActivityResult, the user is selected or added. Subclasses
 * supply the hint, the popup type and what inviting does, while mHasInvitees and mInvitingUsers
 * decide whether the invite menu item is enabled.
 */
package me.banter.android.fragments;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.models.User;
import me.banter.android.net.AccountFindRequest;
import me.banter.android.net.GetFriendsRequest;
import me.banter.android.ui.ViewFactory;

public abstract class SelectUsersFragment extends BanterFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = SelectUsersFragment.class.getName();
    /**
     * Request code given to the search popup through setTargetFragment and checked again in
     * onActivityResult.
     */
    private static final int INVITE = 0x10;

    EditText mSearchBar;
    ListView mListView;
    SelectMultipleFriendsAdapter mAdapter;

    /**
     * Master list of every known user and their checked state; the adapter holds this same list,
     * so after adding to it, refreshFilter must run to rebuild the adapter's filtered copy.
     */
    List<UserSelect> mUserSelect = new LinkedList<>();

    /**
     * Cached result of whether any entry is selected, read by onCreateOptionsMenu to enable the
     * invite item.
     */
    boolean mHasInvitees;
    /**
     * Once true, the invite item is disabled whatever mHasInvitees says.
     */
    boolean mInvitingUsers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invite_users, null);

        mSearchBar = (EditText) v.findViewById(R.id.editUsernameFind);
        mSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a server lookup; returning false for
                // other actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // run a search when the right compound drawable is touched
        mSearchBar.setOnTouchListener(new RightDrawableOnTouchListener(mSearchBar) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                performSearch(mSearchBar.getText().toString());
                return true;
            }
        });
        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing only filters friends already loaded, with no network call.
                String text = mSearchBar.getText().toString().toLowerCase(Locale.getDefault());
                mAdapter.setFilter(text);
            }
        });
        mSearchBar.requestFocus();

        Resources res = getResources();
        mListView = (ListView) v.findViewById(R.id.listView);
        mListView.setDivider(new ColorDrawable(res.getColor(R.color.light_gray)));
        mListView.setDividerHeight(res.getDimensionPixelSize(R.dimen.divider_height));
        // The adapter is built while the list is still empty; the friends request fills the shared
        // list later, and refreshFilter is then needed because the adapter shows its own filtered
        // copy.
        mAdapter = new SelectMultipleFriendsAdapter(mUserSelect);
        new GetFriendsRequest(new GetFriendsRequest.Response() {
            @Override
            public void onSuccess(List<User> friends) {
                // The list outlives the view, so a friend kept from an earlier view is not added
                // again.
                for (User user : friends) {
                    boolean listed = false;
                    for (UserSelect userSelect : mUserSelect) {
                        listed |= userSelect.user.equals(user);
                    }
                    if (!listed) {
                        mUserSelect.add(new UserSelect(user, false));
                    }
                }

                mAdapter.refreshFilter();
            }
        }).execute();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        return (v);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The hint comes from the subclass, so it is applied once the view exists.
        mSearchBar.setHint(this.getSearchBarHint());
    }

    protected abstract String getSearchBarHint();

    protected abstract UserPopupFragment.UserPopupType getUserPopupType();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first leaves only the items from R.menu.invite_add in the menu.
        menu.clear();
        inflater.inflate(R.menu.invite_add, menu);

        if(!mInvitingUsers) {
            menu.findItem(R.id.action_invite_add).setEnabled(mHasInvitees);
        } else {
            menu.findItem(R.id.action_invite_add).setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_invite_add:
                // The flag is set and the menu rebuilt before the subclass runs, so the invite
                // item is already disabled and cannot be tapped a second time.
                mInvitingUsers = true;
                this.getActivity().invalidateOptionsMenu();
                onInviteSelectedUsers();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    protected abstract void onInviteSelectedUsers();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's filtered list, not mUserSelect, so the item must come
        // from the adapter.
        UserSelect userSelect = (UserSelect) mAdapter.getItem(position);
        userSelect.selected = !userSelect.selected;

        if(userSelect.selected) {
            mHasInvitees = true;
        } else {
            // A deselection rescans the whole master list, including entries the current filter
            // hides.
            mHasInvitees = hasInvitees();
        }

        mAdapter.notifyDataSetChanged();
        this.getActivity().invalidateOptionsMenu();
    }

    protected boolean hasInvitees() {
        for (UserSelect userSelect : mUserSelect) {
            if (userSelect.selected) {
                return true;
            }
        }

        return false;
    }

    void performSearch(final String search) {
        // The dialog is dismissed in every callback; onError shares the not-found path, so it
        // closes there too.
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("Searching");
        pd.show();
        new AccountFindRequest(search, new AccountFindRequest.Response() {
            @Override
            public void onUserFound(User user) {
                // Finding one's own account shows a plain profile with no target fragment, so no
                // invite result can come back from it.
                boolean userIsSelf = user.getId() == BanterApplication.getInstance().getUserId();
                DialogFragment f;
                if (!userIsSelf) {
                    f = UserPopupFragment.newInstanceAddInvite(user, getUserPopupType());
                    f.setTargetFragment(SelectUsersFragment.this, INVITE);
                } else {
                    f = UserPopupFragment.newInstanceProfile(user);
                }
                f.show(getFragmentManager(), user.getUsername());
                pd.dismiss();
            }

            @Override
            public void onUserNotFound() {
                BanterApplication.getInstance().playErrorSound();
                Toast toast = Toast.makeText(BanterApplication.getInstance(), String.format("%s not found", search), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                pd.dismiss();
            }

            @Override
            public void onError() {
                Log.e(TAG, "ERROR searching for user by name");
                onUserNotFound();
            }
        }).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A user was selected in the popup
        if (requestCode == INVITE && resultCode == UserPopupFragment.RESULT_INVITES) {
            // Clearing the text fires afterTextChanged, which resets the adapter's filter to empty
            // so the whole list shows again.
            mSearchBar.setHint(getSearchBarHint());
            mSearchBar.setText("");

            User user = (User) data.getSerializableExtra(UserPopupFragment.EXTRA_USER);

            // A user already in the list is only checked, matched with equals, so no duplicate
            // entry is added.
            for (UserSelect userSelect : mUserSelect) {
                if (userSelect.user.equals(user)) {
                    userSelect.selected = true;
                    mHasInvitees = true;
                    mAdapter.notifyDataSetChanged();
                    this.getActivity().invalidateOptionsMenu();
                    return;
                }
            }

            // A user not among the friends goes to the front, and refreshFilter rebuilds the
            // filtered copy, which would otherwise leave the new entry out.
            mUserSelect.add(0, new UserSelect(user, true));
            mHasInvitees = true;
            mAdapter.refreshFilter();
            this.getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        // getView stores the row's position in the filtered list as the avatar's tag.
        UserSelect userSelect = (UserSelect) mAdapter.getItem((Integer)v.getTag());
        UserPopupFragment fragment = UserPopupFragment.newInstanceProfile(userSelect.user);
        fragment.show(getFragmentManager(), userSelect.user.getUsername());
    }

    /**
     * Detects touches on the right compound drawable of a TextView.
     */
    public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

        /**
         * Extra pixels of tolerance around the drawable's area, so touches slightly outside it
         * still count.
         */
        private int fuzz = 15;
        Drawable drawable;

        /**
         * The EditText whose compound drawable has to be detected.
         *
         * @param view the EditText
         */
        public RightDrawableOnTouchListener(TextView view) {

            // extract the right Drawable
            final Drawable[] drawables = view.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
            // drawable; without one, drawable stays null and onTouch never fires the callback.
            if (drawables != null && drawables.length == 4) {

                this.drawable = drawables[2];
            }
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {

            // Only the initial press is tested, so a single tap calls onDrawableTouch once.
            if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {

                final int x = (int) event.getX();
                final int y = (int) event.getY();
                // Example: with a view 300 px wide, a drawable 40 px wide and paddingRight 10, a
                // touch hits when x is between 245 and 305 and y lies within the vertical padding,
                // widened by 15 px on each side.
                final Rect bounds = drawable.getBounds();

                // check if the touch occurred at the location of the drawable
                if (x >= (v.getWidth() - bounds.width() - fuzz) && x <= (v.getWidth() - v.getPaddingRight() + fuzz)
                        && y >= (v.getPaddingTop() - fuzz) && y <= (v.getHeight() - v.getPaddingBottom() + fuzz)) {

                    return onDrawableTouch(event);
                }
            }

            // Returning false lets the EditText treat the touch as usual, placing the cursor.
            return false;
        }

        public abstract boolean onDrawableTouch(final MotionEvent event);

    }

    public class SelectMultipleFriendsAdapter extends BaseAdapter {
        private List<UserSelect> mUsers = new ArrayList<>();
        /**
         * The adapter's own list of the rows currently shown; mUsers is replaced in the
         * constructor by the caller's shared list.
         */
        private List<UserSelect> mFilteredUsers = new ArrayList<>();
        /**
         * Always lowercase; empty means no filter.
         */
        private String mFilteredText = "";

        public SelectMultipleFriendsAdapter(List<UserSelect> users) {
            mUsers = users;
            mFilteredUsers.addAll(mUsers);
        }

        @Override
        public int getCount() {
            return mFilteredUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return mFilteredUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handlers work from positions only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserSelect userSelect = mFilteredUsers.get(position);
            CheckBox checkBox;
            View v, ivAvatar;
            // The avatar click listener is attached only when a cell is built here.
            if (convertView == null) {
                v = ViewFactory.getInstance().getUserCell(userSelect.user);
                checkBox = (CheckBox) v.findViewById(R.id.checkBox);
                checkBox.setVisibility(View.VISIBLE);
                ivAvatar = v.findViewById(R.id.ivAvatar);
                ivAvatar.setOnClickListener(SelectUsersFragment.this);
            } else {
                v = ViewFactory.getInstance().getUserCell(convertView, userSelect.user);
                checkBox = (CheckBox) v.findViewById(R.id.checkBox);
                ivAvatar = v.findViewById(R.id.ivAvatar);
            }

            // Matched parts of the username are emphasized only while a filter is active.
            if (mFilteredText.length() > 0) {
                TextView tvUsername = (TextView) v.findViewById(R.id.tvUsername);
                tvUsername.setText(highlight(mFilteredText, tvUsername.getText().toString()));
            }

            // The tag is refreshed on each bind, because a recycled cell may now show a different
            // position.
            ivAvatar.setTag(position);
            checkBox.setChecked(userSelect.selected);

            return v;
        }

        public void refreshFilter() {
            setFilter(mFilteredText);
        }

        /**
         * The filtered list is rebuilt from scratch, so entries added to the shared list since the
         * last call now appear; an empty filter shows every user.
         */
        public void setFilter(String text) {
            mFilteredText = text.toLowerCase(Locale.getDefault());
            mFilteredUsers.clear();
            if (mFilteredText.length() == 0) {
                mFilteredUsers.addAll(mUsers);
            } else {
                for (UserSelect u : mUsers) {
                    // Case-insensitive substring match, e.g. "an" keeps "Dana" and "ANNA".
                    if (u.user.getUsername().toLowerCase(Locale.getDefault()).contains(mFilteredText)) {
                        mFilteredUsers.add(u);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Accents are removed from the username before searching, so the filter also matches
         * letters with diacritics while the spans land on the original text.
         */
        private CharSequence highlight(String search, String s) {
            String normalizedText = Normalizer.normalize(s, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

            int start = normalizedText.indexOf(search);
            if (start < 0) {
                return s;
            } else {
                Spannable spannable = new SpannableString(s);
                while (start >= 0) {
                    // Both ends are clamped to the original string's length, because the
                    // normalized text can be shorter once combining marks are removed.
                    int spanStart = Math.min(start, s.length());
                    int spanEnd = Math.min(start + search.length(), s.length());

                    spannable.setSpan(new UnderlineSpan(), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The next search starts where this match ends, so matches never overlap: in
                    // "aaaa" with search "aa", spans cover 0–2 and 2–4.
                    start = normalizedText.indexOf(search, spanEnd);
                }

                return spannable;
            }
        }
    }

    /**
     * Pairs a user with whether its row is checked; the list and the adapter share and change
     * these objects.
     */
    public class UserSelect {
        public User user;
        public boolean selected;

        public UserSelect(User user, boolean selected) {
            this.user = user;
            this.selected = selected;
        }
    }
}
