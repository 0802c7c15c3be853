/*
 * Signs in with a username and password. The login button and any editor action on the password
 * field both run login. login shows a progress dialog that blocks the screen and starts a
 * CreateSessionRequest. On success the request's callback opens MainActivity without the splash
 * and finishes with RESULT_OK; on error it shows the error text and plays the error sound. The
 * forgot-password button opens the reset page in BanterWebViewActivity.
 */
package me.banter.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.models.User;
import me.banter.android.net.API;
import me.banter.android.net.CreateSessionRequest;
import me.banter.android.util.FlurryUtil;

/**
 * Logs in to an existing account. On success it opens the main screen and returns RESULT_OK to
 * the wizard, which then closes; a failed login shows the server's error and stays.
 */
public class LoginActivity extends BanterActivity {
    /**
     * Set once in onCreate; login reads their text each time it runs, so the latest input is what
     * gets sent.
     */
    private EditText mEditUsername;
    private EditText mEditPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Logged each time onCreate runs, so a recreated activity logs the event again.
        FlurryUtil.logEvent(FlurryUtil.HAVE_AN_ACCOUNT_EVENT);

        mEditUsername = (EditText) findViewById(R.id.editUsername);
        mEditPassword = (EditText) findViewById(R.id.editPassword);
        // Any action from the password field's editor (Done, Go, or an Enter key event) starts a
        // login, and returning true consumes it.
        mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                login();
                return true;
            }
        });
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.btnForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, BanterWebViewActivity.class);
                intent.putExtra(BanterWebViewActivity.ACTION, BanterWebViewActivity.Action.LOAD_URL);
                // The reset URL is fetched from API when the button is clicked, not when the
                // screen is built.
                intent.putExtra(BanterWebViewActivity.URL, API.getInstance().getForgotPasswordUrl());
                intent.putExtra(BanterWebViewActivity.ACTIVITY_TITLE, getString(R.string.forgot_password));
                startActivity(intent);
            }
        });
    }

    private void login() {
        // Indeterminate and not cancelable, so the user cannot dismiss it; only onSuccess or
        // onError below dismiss it.
        final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.login_progress), true, false);
        // The fields are sent as typed, even when empty, with no local check here; the request's
        // answer arrives in one of the two callbacks.
        new CreateSessionRequest(mEditUsername.getText().toString(), mEditPassword.getText().toString(),
                new CreateSessionRequest.Response() {
            @Override
            public void onSuccess(User user) {
                pd.dismiss();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // false stops MainActivity from showing the splash over the screen it opens.
                intent.putExtra("show_splash", false);
                startActivity(intent);
                // The result is set before finish, so the activity that started this one receives
                // RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String error) {
                pd.dismiss();
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.login_error)
                        .setMessage(error)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                // The error sound plays after the alert is shown, and the login screen stays open
                // so the user can try again.
                BanterApplication.getInstance().playErrorSound();
            }
        }).execute();
    }
}
