/*
 * Drives account signup through one reusable text field, stepping through username, password,
 * password confirmation and optional email before creating the account. nextState checks the field
 * text for the step held in mState and, when the text passes, stores it and calls changeState.
 * changeState clears and reconfigures the field, the Continue label and Skip visibility for the
 * new step, then records that step in mState. Entering CREATE_USER sends the account request, then
 * a topic search, an optional email attachment and a profile-ready bus event, and finally asks the
 * host WizardActivity to launch main. The Continue button, Skip button and keyboard action all
 * feed nextState, onBackPressed steps backward, and a login link hands off to LoginActivity, whose
 * successful result finishes the host.
 */
package me.banter.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.LoginActivity;
import me.banter.android.activities.WizardActivity;
import me.banter.android.events.UserProfileReadyEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Topic;
import me.banter.android.models.User;
import me.banter.android.net.API;
import me.banter.android.net.BusProvider;
import me.banter.android.net.CreateAccountExternalWithEmailRequest;
import me.banter.android.net.CreateSessionRequest;
import me.banter.android.net.CreateUserRequest;
import me.banter.android.net.TopicsFindRequest;
import me.banter.android.net.TopicsFindSearchRequest;
import me.banter.android.net.UsernameExistsRequest;
import me.banter.android.util.FlurryUtil;

/**
 * Acts as the editor action listener for mEditLogin only; actions from any other view are logged
 * and ignored.
 */
public class WelcomeFragment extends Fragment implements TextView.OnEditorActionListener {

    private EditText mEditLogin;
    private TextView mBtnSkip;
    private Button mBtnContinue;

    /**
     * Values collected by earlier steps and read when the account is created at CREATE_USER;
     * mUsername is also written back into the field whenever the username step is shown again.
     */
    private String mUsername;
    private String mPassword;
    private String mEmail;

    /**
     * Current step; nextState and onBackPressed read it to decide what Continue and Back do, and
     * only changeState writes it, as its last action.
     */
    private STATE mState;

    /**
     * True when Skip was used on the email step; nextState and the post-creation code read it to
     * decide whether an email is validated and attached.
     */
    private boolean mSkippingEmail;

    /**
     * Inflates the layout, wires the field, buttons and links, then enters CHOOSE_USERNAME; when
     * inflation fails it returns null, and when no activity is attached the view is returned
     * without any wiring.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.fragment_wizard_welcome, container, false);
        }
        catch (InflateException e) {
            // this might be a bad crash coming on, so lets log it.
            FlurryUtil.logInflateException("fragment_wizard_welcome", e);
            return null;
        }

        Activity activity = getActivity();
        if (activity == null || v == null) {
            return v;
        }

        // hide the keyboard
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // setup the edittext
        mEditLogin = (EditText) v.findViewById(R.id.tvLogin);
        mEditLogin.setOnEditorActionListener(this);
        // Keeps Continue enabled only while the field holds text; this watcher reads mBtnContinue,
        // which is assigned below before changeState first edits the text.
        mEditLogin.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                mBtnContinue.setEnabled(s.length() > 0);
            }
        });

        mBtnContinue = (Button) v.findViewById(R.id.btnContinue);
        // Starts disabled; the watcher above enables it as soon as text is typed or restored, for
        // example when changeState refills a saved username.
        mBtnContinue.setEnabled(false);
        mBtnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nextState();
            }
        });

        mBtnSkip = (TextView) v.findViewById(R.id.btnSkip);
        // Skip is visible only on the email step because changeState hides it for every other
        // step; the flag must be set before nextState reads it.
        mBtnSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSkippingEmail = true;
                nextState();
            }
        });

        TextView disclaimerTv = (TextView) v.findViewById(R.id.txtDisclaimer);
        // Makes links embedded in the disclaimer text clickable.
        disclaimerTv.setMovementMethod(LinkMovementMethod.getInstance());

        v.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginActivity();
            }
        });

        // Applies the first step's field setup and sets mState, which nextState and onBackPressed
        // need to be non-null.
        changeState(STATE.CHOOSE_USERNAME);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            // If log in was successful from this screen, go to main.
            getActivity().finish();
        }
    }

    // Request code for the login activity.
    private static final int LOGIN_REQUEST = 123;

    /**
     * Advances on the keyboard's Next action, on a null event (what Android passes when the action
     * did not come from an Enter key), or on an Enter key-down, so one Enter press advances only
     * once. Returning false leaves the default action handling in place.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == null || !v.equals(mEditLogin)) {
            Log.e("LMT", "Message from unknown tv");
        }
        else if (actionId == EditorInfo.IME_ACTION_NEXT || event == null
                || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
            nextState();
        }

        return false;
    }

    /**
     * Steps in wizard order; nextState moves forward through them and onBackPressed moves back
     * across the first three.
     */
    private enum STATE {
        CHOOSE_USERNAME,
        CHOOSE_PASSWORD,
        PASSWORD_CONFIRM,
        ADD_EMAIL,
        CREATE_USER,
    }

    /**
     * Checks the field text for the current step and calls changeState only when it passes; each
     * failure shows a dialog and plays the error sound, keeping the current step except on a
     * confirmation mismatch. CREATE_USER falls to default, so Continue does nothing while the
     * account is being made.
     */
    private void nextState() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        String editText = mEditLogin.getText().toString();
        switch (mState) {
            case CHOOSE_USERNAME:
                // Usernames must be 4 to 64 characters; for example "bob" (3) fails here, while
                // "bob smith" (9) passes the length test and is rejected by the character check
                // below for its space.
                if (editText == null || editText.length() < 4 || editText.length() > 64) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.welcome_username_length_error);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    BanterApplication.getInstance().playErrorSound();
                }
                else if (!editText.matches("[A-Za-z0-9_]*")) { // check for a-z, A-Z, 0-9 or _
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.welcome_username_invalid);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    BanterApplication.getInstance().playErrorSound();
                }
                else {
                    // The name is stored and the wizard advances only once the server reports it
                    // free; a taken name keeps the user on this step.
                    new UsernameExistsRequest(editText, new UsernameExistsRequest.Response() {

                        @Override
                        public void usernameExists() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.welcome_username_taken);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                            BanterApplication.getInstance().playErrorSound();
                        }

                        @Override
                        public void usernameDoesNotExist() {
                            mUsername = editText;
                            changeState(STATE.CHOOSE_PASSWORD);
                        }
                    }).execute();
                }
                break;
            case CHOOSE_PASSWORD:
                // Only a minimum of 4 characters is enforced for passwords; no upper limit is
                // applied here.
                if (editText == null || editText.length() < 4) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.welcome_password_short);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    BanterApplication.getInstance().playErrorSound();
                }
                else {
                    mPassword = editText;
                    changeState(STATE.PASSWORD_CONFIRM);
                }
                break;
            case PASSWORD_CONFIRM:
                // A mismatch sends the user back to choose the password again with an empty field;
                // mPassword keeps the first entry until it is replaced on that step.
                if (!editText.equals(mPassword)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.welcome_passwords_dont_match);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    BanterApplication.getInstance().playErrorSound();
                    changeState(STATE.CHOOSE_PASSWORD);
                }
                else {
                    changeState(STATE.ADD_EMAIL);
                }
                break;
            case ADD_EMAIL:
                // mSkippingEmail is set by the Skip button and cleared each time this step is
                // shown, so a skip holds only for the account creation that follows it.
                if (!mSkippingEmail) {
                    if (!android.util.Patterns.EMAIL_ADDRESS.matcher(editText).matches()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.email_invalid_title);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                        BanterApplication.getInstance().playErrorSound();
                    }
                    else {
                        mEmail = editText;
                        changeState(STATE.CREATE_USER);
                    }
                }
                else {
                    changeState(STATE.CREATE_USER);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the shared field, Skip button and Continue label to defaults, applies the per-step
     * input type, hint and analytics event, then records the step; with no attached activity it
     * returns before changing anything, mState included.
     */
    private void changeState(STATE state) {
        Context context = getActivity();

        if (context == null) {
            return;
        }
        Resources res = context.getResources();
        // Clearing the text also disables Continue through the text watcher, so each new step
        // starts disabled until something is typed.
        mEditLogin.setText("");
        mBtnSkip.setVisibility(View.INVISIBLE);
        mBtnContinue.setText(res.getString(R.string.welcome_continue));
        switch (state) {
            case CHOOSE_USERNAME:
                mEditLogin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                mEditLogin.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Removing the transformation shows the username in plain text after returning
                // from a masked password step.
                mEditLogin.setTransformationMethod(null);
                mEditLogin.setHint(res.getString(R.string.welcome_username_pick_hint));
                // Restores the previously accepted name when coming back from a later step or
                // after a failed account creation.
                mEditLogin.setText(mUsername);
                FlurryUtil.logEvent("View Splash");
                break;
            case CHOOSE_PASSWORD:
                mEditLogin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                mEditLogin.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Applying a password input type can switch the field to a monospace font;
                // resetting to the default keeps the look the same between steps.
                mEditLogin.setTypeface(Typeface.DEFAULT);
                mEditLogin.setTransformationMethod(new PasswordTransformationMethod());
                mEditLogin.setHint(res.getString(R.string.welcome_password_pick_hint));
                FlurryUtil.logEvent("Enter Password");
                break;
            case PASSWORD_CONFIRM:
                mEditLogin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                mEditLogin.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mEditLogin.setTypeface(Typeface.DEFAULT);
                mEditLogin.setTransformationMethod(new PasswordTransformationMethod());
                mEditLogin.setHint(res.getString(R.string.welcome_password_confirm_hint));
                FlurryUtil.logEvent("Confirm Password");
                break;
            case ADD_EMAIL:
                // Cleared on every entry so an earlier skip does not carry into a later pass
                // through this step.
                mSkippingEmail = false;
                mBtnContinue.setText(res.getString(R.string.welcome_finish));
                mBtnSkip.setVisibility(View.VISIBLE);
                mEditLogin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                mEditLogin.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                mEditLogin.setTypeface(Typeface.DEFAULT);
                mEditLogin.setTransformationMethod(null);
                mEditLogin.setHint(res.getString(R.string.welcome_email_hint));
                FlurryUtil.logEvent("Add Email Screen");
                break;
            case CREATE_USER:
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard as the progress dialog appears.
                mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                final ProgressDialog pd = new ProgressDialog(getActivity());
                pd.setMessage(res.getString(R.string.welcome_creating_account));
                // Cancelling the progress dialog returns the user to the first step.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        changeState(STATE.CHOOSE_USERNAME);
                    }
                });
                pd.show();
                // Account creation chains three stages: create the user, search for the "new
                // users" topic, then finish signup; mUsername, mPassword and, unless skipped,
                // mEmail must already be set by earlier steps.
                new CreateUserRequest(mUsername, mPassword, new CreateSessionRequest.Response() {

                    @Override
                    public void onSuccess(final User user) {
                        new TopicsFindSearchRequest("new users", new TopicsFindRequest.Response() {

                            @Override
                            public void onTopicsReady(List<Topic> topics) {
                                if (topics.size() > 0) {
                                    // Sets the "new users" topic to be favorited.
                                    topics.get(0).setIsFavorite(true);
                                    BanterCache.getInstance().favoriteUpdate(topics.get(0));
                                    API.getInstance().joinTopic(topics.get(0).getId());
                                }

                                // Email attachment reuses the chosen password; both of its
                                // callbacks do nothing, so signup finishes whether or not it
                                // succeeds.
                                if (!mSkippingEmail) {
                                    // Add the email address to the account.
                                    FlurryUtil.logEvent("Email Added");
                                    new CreateAccountExternalWithEmailRequest(mEmail, mPassword,
                                            new CreateAccountExternalWithEmailRequest.Response() {

                                        @Override
                                        public void onSuccess() {
                                            // Nothing to do.
                                        }

                                        @Override
                                        public void onError(String error) {
                                            // Nothing to do.
                                        }
                                    }).execute();
                                }

                                // The profile event is posted before the progress dialog closes
                                // and main is launched.
                                BusProvider.getBus().post(new UserProfileReadyEvent(user));
                                pd.dismiss();

                                // The search can return after the fragment is detached.
                                if (getActivity() != null) {
                                    ((WizardActivity) getActivity()).launchMain();
                                }
                            }

                            // A failed topic search finishes signup as an empty result does.
                            @Override
                            public void onError(String error) {
                                onTopicsReady(new ArrayList<Topic>());
                            }
                        }).execute();
                    }

                    @Override
                    public void onError(String error) {
                        // An "invalid_parameters" error shows a dialog whose OK restarts at the
                        // username step; any other error, null included, shows a toast and
                        // restarts at once. The progress dialog is dismissed in both cases.
                        if (error != null && error.equals("invalid_parameters")) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                    getActivity());
                            dialogBuilder.setTitle(R.string.dialog_password_invalid_title)
                                    .setMessage(R.string.dialog_password_invalid_message)
                                    .setPositiveButton(R.string.dialog_ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    changeState(STATE.CHOOSE_USERNAME);
                                                }
                                            });
                            dialogBuilder.show();
                            BanterApplication.getInstance().playErrorSound();
                        }
                        else {
                            Toast.makeText(getActivity(), "Unknown error", Toast.LENGTH_SHORT)
                                    .show();
                            changeState(STATE.CHOOSE_USERNAME);
                        }

                        pd.dismiss();
                    }

                }).execute();
                break;
        }
        // Recorded only after the step's setup is applied; nextState and onBackPressed read it.
        mState = state;
    }

    /**
     * Steps back one screen: from the username step it finishes the host activity, and from each
     * password step it returns to the previous step; ADD_EMAIL and CREATE_USER have no case, so
     * Back does nothing there.
     */
    public void onBackPressed() {
        switch (mState) {
            case CHOOSE_USERNAME:
                Activity activity = getActivity();
                if (activity != null) {
                    getActivity().finish();
                }
                break;
            case CHOOSE_PASSWORD:
                changeState(STATE.CHOOSE_USERNAME);
                break;
            case PASSWORD_CONFIRM:
                changeState(STATE.CHOOSE_PASSWORD);
                break;
        }
    }

    /**
     * Uses LOGIN_REQUEST so onActivityResult can recognise a successful login and finish the host;
     * the slide-in animation applies to this launch.
     */
    private void showLoginActivity() {
        startActivityForResult(new Intent(getActivity(), LoginActivity.class), LOGIN_REQUEST);
        getActivity().overridePendingTransition(R.anim.slide_in_up,R.anim.medium_delay);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so each register is paired
        // with one unregister.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }
}
