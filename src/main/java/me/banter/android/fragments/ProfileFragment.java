/*
 * Shows the signed-in user's profile header (username, bio, avatar) and lets the user edit the
 * bio, email, password and profile image. onCreateView builds the header, wires the click
 * listeners and asks the server for the current email, while onResume loads the current user from
 * BanterCache into mUser and redraws through updateViews. A new avatar travels from the activity's
 * image picker as a SubmitImageEvent on the bus, is written to a JPEG temp file, uploaded, and its
 * returned URL is saved to the account before the view shows it. The email and password dialogs
 * both store their current-password field in mTvCurrentPassword, so it always points at the dialog
 * opened last.
 */
package me.banter.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.BanterActivity;
import me.banter.android.events.SubmitImageEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.User;
import me.banter.android.net.AccountExternalFindEmailRequest;
import me.banter.android.net.AccountUpdateRequest;
import me.banter.android.net.BusProvider;
import me.banter.android.net.CreateAccountExternalWithEmailRequest;
import me.banter.android.net.Upload;
import me.banter.android.ui.ViewUtil;
import me.banter.android.views.CustomDialogBuilder;

public class ProfileFragment extends BanterFragment {

    /**
     * Requested size, in pixels, for a picked profile image. Both values are passed to
     * presentImageOptions together with the SubmitImageEvent.PROFILE_IMAGE marker.
     */
    public static final int PROFILE_IMAGE_WIDTH = 256;
    public static final int PROFILE_IMAGE_HEIGHT = 256;

    /**
     * Same view that updateViews looks up as ivAvatar; setAvatar writes new images into it.
     */
    ImageView mAvatarImageView;
    /**
     * Reassigned every time showEmailDialog or showPasswordDialog runs.
     */
    TextView mTvCurrentPassword;
    TextView mTvNewPassword;
    TextView mTvPasswordConfirm;
    TextView mTvEmail;
    TextView mCurrentEmailTextView;
    /**
     * Null until requestCurrentUser answers in onResume; updateViews hides the username and bio
     * while it is null, and the bio dialog reads its bio and username.
     */
    User mUser;

    /**
     * Registered in onResume and unregistered in onPause, so image events reach this fragment only
     * while it is resumed.
     */
    SubscribeListener mSubscribeListener = new SubscribeListener();

    /**
     * Root of the header; updateViews finds the username, bio and avatar views inside it.
     */
    View mProfileHeader;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        mProfileHeader = v.findViewById(R.id.profileHeader);
        mAvatarImageView = (ImageView)mProfileHeader.findViewById(R.id.ivAvatar);
        mAvatarImageView.setBackgroundResource(R.drawable.avatar_circle_white);

        //---Profile Photo Change---
        mAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PROFILE_IMAGE marks the picked image as a profile image
                ((BanterActivity)getActivity()).presentImageOptions(PROFILE_IMAGE_WIDTH, PROFILE_IMAGE_HEIGHT, SubmitImageEvent.PROFILE_IMAGE);
            }
        });

        //---Profile Text Change---
        final TextView editBio = ((TextView)mProfileHeader.findViewById(R.id.editBio));
        // updateViews at the end of this method hides the bio again while mUser is still null.
        editBio.setVisibility(View.VISIBLE);
        ((TextView)mProfileHeader.findViewById(R.id.tvUsername)).setTextColor(Color.WHITE);

        //Set The Listeners
        View editPassword = v.findViewById(R.id.editPassword);
        editPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordDialog();
            }
        });

        View updateEmailLayout = v.findViewById(R.id.updateEmailLayout);
        updateEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailDialog();
            }
        });
        mCurrentEmailTextView = (TextView)v.findViewById(R.id.tvCurrentEmail);

        // Runs asynchronously; a null email or an error leaves the current-email text as the
        // layout defines it.
        new AccountExternalFindEmailRequest(new AccountExternalFindEmailRequest.Response() {
            @Override
            public void onSuccess(String email) {
                if (email != null){
                    mCurrentEmailTextView.setText(email);
                }
            }

            @Override
            public void onError() {

            }
        }).execute();


        //Bio click listeners
        editBio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                //Inflate the dialog custom view
                View dialogLayout = inflater.inflate(R.layout.dialog_bio_edit, null);
                final EditText etBio = (EditText) dialogLayout.findViewById(R.id.tvBioEdit);
                // Prefills the editor with the bio currently held in mUser.
                etBio.setText(mUser.getBio());
                builder.setView(dialogLayout);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Setup and send request to update bio

                        AccountUpdateRequest req = new AccountUpdateRequest(new AccountUpdateRequest.Response() {
                            @Override
                            public void onResult(String message) {
                                // The cache takes the new bio only once the server accepts it.
                                BanterCache.getInstance().onUserBioChanged(etBio.getText().toString());
                                showToast("Bio updated");
                            }
                            @Override
                            public void onError(String message) {
                                showToast(message);
                            }
                        });
                        // The request names the user and carries only the bio, so no other account
                        // field is changed.
                        req.setUsername(mUser.getUsername());
                        req.setBio(etBio.getText().toString());
                        req.execute();

                        // The header shows the edited bio right away, before the server replies;
                        // onError only shows the message.
                        editBio.setText(etBio.getText().toString());
                    }
                });
                builder.show();
            }
        });

        mProfileHeader.findViewById(R.id.tvTapToEdit).setVisibility(View.VISIBLE);
        // On first creation mUser is null here, so the username and bio stay hidden until
        // onResume's callback calls updateViews again.
        updateViews();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the header reflects changes made elsewhere while the fragment
        // was paused.
        BanterCache.getInstance().requestCurrentUser(new BanterCache.CurrentUserResponse() {
            @Override
            public void onResult(User currentUser ) {
                mUser = currentUser;
                updateViews();
            }

            @Override
            public void onError() {
            }
        });

        BusProvider.getBus().register(mSubscribeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(mSubscribeListener);
    }

    @Override
    public String getFlurryEventName() {
        return "Profile";
    }

    /**
     * Redraws the header from mUser; with no user the text views are made INVISIBLE so they still
     * take up their space.
     */
    private void updateViews() {
        TextView tvUsername = (TextView)mProfileHeader.findViewById(R.id.tvUsername);
        TextView tvBio = (TextView)mProfileHeader.findViewById(R.id.editBio);
        ImageView ivAvatar = (ImageView)mProfileHeader.findViewById(R.id.ivAvatar);

        if (mUser == null) {
            tvUsername.setVisibility(View.INVISIBLE);
            tvBio.setVisibility(View.INVISIBLE);
        }else {
            tvUsername.setText(mUser.getUsername());
            tvUsername.setVisibility(View.VISIBLE);
            tvBio.setText(mUser.getBio());
            tvBio.setVisibility(View.VISIBLE);

            // The avatar is loaded only when a URL exists and the fragment is attached; otherwise
            // the image view keeps the white circle background set in onCreateView.
            if(mUser.getAvatarUrl() != null) {
                Context context = getActivity();
                if (context != null) {
                    ViewUtil.setupAvatarImageView(mUser, ivAvatar);
                }
            }
        }
    }

    public int getIcon() {
        return R.drawable.ic_tabbar_profile;
    }

    private void showEmailDialog() {
        // First, create the custom alert dialogue
        final CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.update_email_alert, null);
        mTvCurrentPassword = (TextView) v.findViewById(R.id.tvCurrentPassword);
        mTvEmail = (TextView)v.findViewById(R.id.tvEmail);

        mTvCurrentPassword.setTypeface(Typeface.DEFAULT);
        mTvEmail.setTypeface(Typeface.DEFAULT);

        builder.setCustomView(v);
        builder.setTitle("Update Email");
        // No listener here; the real one is attached to the button after show(), because
        // AlertDialog creates its buttons only on show and a listener set directly on the button
        // does not close the dialog, which keeps it open after a failed try.
        builder.setPositiveButton("Update email", null);
        builder.setNegativeButton("Cancel", null);
        final AlertDialog alert = builder.show();

        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = mTvEmail.getText().toString();

                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    // The new email is sent together with the typed current password.
                    CreateAccountExternalWithEmailRequest request = new CreateAccountExternalWithEmailRequest(email, mTvCurrentPassword.getText().toString(), new CreateAccountExternalWithEmailRequest.Response() {
                        @Override
                        public void onSuccess() {
                            // The dialog closes only after a successful update.
                            alert.dismiss();
                            Toast.makeText(BanterApplication.getInstance(), "Email Updated!", Toast.LENGTH_SHORT).show();
                            mCurrentEmailTextView.setText(email);
                        }

                        @Override
                        public void onError(String error) {
                            // On failure the email dialog stays open behind this alert so the user
                            // can correct the input and retry.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.email_error);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                            BanterApplication.getInstance().playErrorSound();
                        }
                    });
                    request.execute();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.email_invalid_title);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    BanterApplication.getInstance().playErrorSound();
                }
            }
        });
    }

    private void showPasswordDialog() {
        // First, create the custom alert dialogue
        final CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
        builder.setTitle("Change Password");

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.change_password_alert, null);
        mTvCurrentPassword = (TextView)v.findViewById(R.id.tvCurrentPassword);
        mTvNewPassword = (TextView)v.findViewById(R.id.tvNewPassword);
        mTvPasswordConfirm = (TextView)v.findViewById(R.id.tvPasswordConfirm);

        mTvCurrentPassword.setTypeface(Typeface.DEFAULT);
        mTvNewPassword.setTypeface(Typeface.DEFAULT);
        mTvPasswordConfirm.setTypeface(Typeface.DEFAULT);

        builder.setCustomView(v);
        // This listener is set through the builder, so the dialog closes on click whatever the
        // input; setNewPassword reports problems by toast.
        builder.setPositiveButton("Change password", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setNewPassword();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Checks run in order and stop at the first failure: empty current password, then an empty new
     * or confirm field, then a mismatch, so "abc" and "abd" give "Passwords do not match." and
     * send nothing.
     */
    private void setNewPassword() {
        String oldPass = mTvCurrentPassword.getText().toString();
        String newPass = mTvNewPassword.getText().toString();
        String newPass2 = mTvPasswordConfirm.getText().toString();

        if (TextUtils.isEmpty(oldPass)) {
            showToast("Enter your password");
        }else if ( TextUtils.isEmpty(newPass) || TextUtils.isEmpty(newPass2) ) {
            showToast("Enter your new password");
        }else if ( !newPass.equals(newPass2) ) {
            showToast("Passwords do not match.");
        }else {
            AccountUpdateRequest req = new AccountUpdateRequest(new AccountUpdateRequest.Response() {
                @Override
                public void onResult(String message) {
                    showToast("Password updated");
                }
                @Override
                public void onError(String message) {
                    showToast(message);
                }
            });
            // Only the old and new passwords are sent; the confirmation field is used only for the
            // local match check.
            req.setPassword(oldPass, newPass);
            req.execute();
        }

    }

    /**
     * Loads the image at url into the header avatar; called once the server has accepted the new
     * avatar URL.
     */
    protected void setAvatar(String url) {
        ViewUtil.setupAvatarImageView(url, mAvatarImageView);
    }

    private class SubscribeListener {
        @Subscribe
        public void onSubmitImage(SubmitImageEvent event) {
            // PROFILE_IMAGE is the profile-image marker passed to presentImageOptions. Images sent
            // to any other room id are left to other subscribers.
            if (event.roomId != SubmitImageEvent.PROFILE_IMAGE) {
                return;
            }
            Upload upload = new Upload();
            File tempFile = null;
            try {
                // The temp file goes to the app's cache directory, so it needs no storage
                // permission.
                tempFile = File.createTempFile("Banter", ".jpg", BanterApplication.getInstance().getCacheDir());
                FileOutputStream fos = new FileOutputStream(tempFile);
                try {
                    // If the bytes can't be decoded, the decoder returns null and the resulting
                    // exception on compress is handled by the catch below like any write failure.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(event.bytes, 0, event.bytes.length);
                    // Re-encodes the picked image as JPEG at quality 90, matching the "image/jpeg"
                    // type given to the upload.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                        throw new IOException("Image not written");
                    }
                } finally {
                    // Closing in finally releases the stream even when decoding or compressing
                    // throws.
                    fos.close();
                }
            } catch (Exception e) {
                // An image that can't be read or written is not uploaded.
                showToast("Sorry, failed to update account");
                return;
            }

            // Copied to a final local so the anonymous upload callback can reach the file.
            final File fileUpload = tempFile;
            upload.upload(fileUpload, "image/jpeg", new Upload.Response() {
                @Override
                public void onUploadComplete(final String access_url) {

                    // The temp file is deleted as soon as the upload finishes, before the account
                    // update is attempted.
                    fileUpload.delete();
                    AccountUpdateRequest req = new AccountUpdateRequest(new AccountUpdateRequest.Response() {
                        @Override
                        public void onResult(String message) {
                            // The header shows the new image only after the account update
                            // succeeds, so a failed update leaves the old avatar in place.
                            setAvatar(access_url);
                            showToast("Profile image updated");
                        }
                        @Override
                        public void onError(String message) {
                            showToast("Sorry, failed to update account");
                        }
                    });
                    // The account stores the URL returned by the upload, not the local file.
                    req.setAvatar(access_url);
                    req.execute();
                }
            });
        }
    }
}
