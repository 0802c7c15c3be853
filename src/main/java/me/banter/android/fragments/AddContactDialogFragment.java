/*
 * Lets the user look up another account by username and add it as a friend, all inside one dialog.
 * A search starts from the search button or from the keyboard's search action, and a progress
 * dialog shows until AccountFindRequest answers. When an account is found, the search form is
 * replaced by a cell for that user and an add button. That button sends AddOrRemoveFriendRequest,
 * and the outcome closes the dialog with a toast. Only a successful add posts ContactsChangedEvent
 * on the shared bus.
 */
package me.banter.android.fragments;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.events.ContactsChangedEvent;
import me.banter.android.models.User;
import me.banter.android.net.AccountFindRequest;
import me.banter.android.net.AddOrRemoveFriendRequest;
import me.banter.android.net.BusProvider;
import me.banter.android.ui.ViewFactory;

public class AddContactDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {

    EditText mEdUsernameFind;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root layout params do not come from the
        // dialog's container.
        View v = inflater.inflate(R.layout.add_contact_dialog, null);

        mEdUsernameFind = (EditText) v.findViewById(R.id.editUsernameFind);
        mEdUsernameFind.setOnEditorActionListener(this);
        v.findViewById(R.id.btnUsernameFind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch(mEdUsernameFind.getText().toString());
            }
        });

        // getDialog() is non-null only when the fragment is shown as a dialog, so this fragment
        // must always be shown that way.
        getDialog().setTitle(getString(R.string.add_friends_dialog_action));

        return v;
    }

    /**
     * Passing true asks for an add rather than a remove. Success and failure both dismiss the
     * dialog, but only success posts ContactsChangedEvent, which tells bus subscribers that the
     * contact list changed.
     */
    private void addContact(final User user) {
        new AddOrRemoveFriendRequest(user, true, new AddOrRemoveFriendRequest.Response() {

            @Override
            public void onResult(boolean isAddingFriend) {
                dismiss();
                Toast.makeText(getActivity(), getString(R.string.add_friends_dialog_response,
                        user.getUsername()), Toast.LENGTH_SHORT).show();
                BusProvider.getBus().post(new ContactsChangedEvent());
            }

            @Override
            public void onError(boolean isAddingFriend) {
                BanterApplication.getInstance().playErrorSound();
                Toast.makeText(getActivity(), R.string.user_add_friend_error, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }).execute();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action id is ignored. Returning false keeps the editor's default handling even
        // after a search has started.
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            performSearch(v.getText().toString());
        }
        return false;
    }

    /**
     * The progress dialog is dismissed in the found, not-found and error callbacks. When nothing
     * matches, the field is cleared so that its hint shows the not-found text with the query, for
     * example the search "bob" appears in that hint.
     */
    void performSearch(final String search) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.add_friends_dialog_searching));
        pd.show();
        new AccountFindRequest(search, new AccountFindRequest.Response() {
            @Override
            public void onUserFound(final User user) {
                View v = getView();
                v.findViewById(R.id.layoutFindUser).setVisibility(View.GONE);
                ViewGroup addUserView = (ViewGroup) v.findViewById(R.id.layoutAddUser);
                View userCell = ViewFactory.getInstance().getUserCell(user);
                // The cell's own background is made transparent so it sits on the dialog's
                // background.
                userCell.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                ((ViewGroup) addUserView.findViewById(R.id.container)).addView(userCell);
                addUserView.findViewById(R.id.btnAddContact).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addContact(user);
                    }
                });
                addUserView.setVisibility(View.VISIBLE);
                pd.dismiss();
            }

            @Override
            public void onUserNotFound() {
                BanterApplication.getInstance().playErrorSound();
                mEdUsernameFind.setHint(getString(R.string.add_friends_dialog_not_found, search));
                mEdUsernameFind.setText("");
                pd.dismiss();
            }

            @Override
            public void onError() {
                BanterApplication.getInstance().playErrorSound();
                Toast.makeText(BanterApplication.getInstance(), R.string.add_friends_dialog_error, Toast.LENGTH_SHORT).show();
                pd.dismiss();
            }
        }).execute();
    }
}
