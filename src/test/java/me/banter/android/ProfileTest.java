/*
 * Robolectric tests of the profile screens against the test server: editing the bio, changing the
 * avatar, changing the password and adding an email. main opens MainActivity on its profile tab,
 * text reads a label, and account asks the server for one field of an account through another
 * user's connection. This lets a test check that a change reached the server and not only the
 * screen. Each test drives its dialogs through ShadowAlertDialog and decides success by the text
 * of the latest toast or dialog message. Those are global, so helpers reset or wait on them.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.banter.android.activities.MainActivity;
import me.banter.android.activities.ProfileActivity;
import me.banter.android.events.SubmitImageEvent;
import me.banter.android.fragments.UserPopupFragment;
import me.banter.android.models.User;
import me.banter.android.net.BusProvider;

public class ProfileTest extends AppTestCase {

    /**
     * Reads the TextView with the given id as a String; a view of another type fails the cast.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The main screen on its profile tab. */
    private static ActivityController<MainActivity> main() {
        // The extra 3 selects the profile tab; setup takes the activity through create, start and
        // resume.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("selectedFragment", 3)).setup();
    }

    /**
     * Sends account.find for a single id and returns the named field of the first entry in the
     * reply's "list"; an empty list makes get(0) throw.
     */
    private static Object account(OtherUser viewer, int id, String field) throws Exception {
        return ((Map<?, ?>) ((List<?>) viewer.call("account.find", OtherUser.map("ids", Arrays.asList(id))).get("list")).get(0)).get(field);
    }

    @Test
    public void myCardOpensMyProfileWhereTheBioIsEdited() throws Exception {
        OtherUser alice = new OtherUser(server.getWsUrl(), "alice");
        // The bio and email are stored on the server before the app logs in, so the profile screen
        // has to load them rather than show local edits.
        alice.call("account.update", OtherUser.map("bio", "Old bio"));
        alice.call("account/external.create", OtherUser.map("account_id", "alice@example.com", "password", "password", "account_type", "email"));
        User me = FriendsTest.logIn("alice");
        MainActivity main = main().get();
        // The dialog fragment is added through a transaction, so the main looper is idled before
        // findFragmentByTag can find it.
        UserPopupFragment.newInstanceProfile(me).show(main.getFragmentManager(), "me");
        ShadowLooper.idleMainLooper();
        main.getFragmentManager().findFragmentByTag("me").getView().findViewById(R.id.btnEditProfile).performClick();
        // The edit button only starts ProfileActivity; the test builds that activity from the
        // captured intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Both values arrive from the server separately, so the wait covers the two together.
        waitFor(() -> "Old bio".equals(text(profile, R.id.editBio)) && "alice@example.com".equals(text(profile, R.id.tvCurrentEmail)));
        assertEquals("alice", text(profile, R.id.tvUsername));
        profile.findViewById(R.id.editBio).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.tvBioEdit)).setText("New bio");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Bio updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("New bio", text(profile, R.id.editBio));
        // Confirms the edit reached the server, read back through alice's own connection.
        assertEquals("New bio", account(alice, alice.id, "bio"));
    }

    @Test
    public void avatarChangeUploadsOncePerChange() throws Exception {
        User me = signUp("alice", "secret1");
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        ImageView avatar = main.findViewById(R.id.ivAvatar);
        avatar.performClick();
        // Option 1 is the gallery, which the next assertion checks by ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        // A solid opaque colour gives a real 90 by 90 PNG that decodes cleanly.
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery.example/images/7");
        shadowOf(BanterApplication.getInstance().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Stopping and restarting around the result mirrors the app leaving the screen for the
        // gallery and coming back.
        controller.pause().stop();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        controller.restart().start().resume();
        // Runs the posted work that shows the confirmation dialog before its button is pressed.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Profile image updated".equals(ShadowToast.getTextOfLatestToast()));
        // Keeps waiting 1.5 seconds past the first toast so that a second upload's toast, if any,
        // has time to appear before counting.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        // one upload and one account update give one toast
        assertEquals(1, ShadowToast.shownToastCount());
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        // Read as bob through the server, the stored avatar URI must serve a non-empty body.
        assertTrue(new URL((String) account(bob, me.getId(), "avatar_uri")).openStream().readAllBytes().length > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageThatCannotBeReadIsNotUploaded() {
        signUp("alice", "secret1");
        main();
        // Native graphics makes decoding real, so these text bytes fail to decode and the profile
        // image update has to report failure.
        BusProvider.getBus().post(new SubmitImageEvent("not an image".getBytes(), "image/png", SubmitImageEvent.PROFILE_IMAGE));
        waitFor(() -> "Sorry, failed to update account".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String changePassword(MainActivity main, String current, String next, String confirm) {
        // Without the reset, the previous call's toast would satisfy the wait below at once.
        ShadowToast.reset();
        main.findViewById(R.id.editPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.tvCurrentPassword)).setText(current);
        ((TextView) dialog.findViewById(R.id.tvNewPassword)).setText(next);
        ((TextView) dialog.findViewById(R.id.tvPasswordConfirm)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each outcome, whether local check or server reply, ends in a toast, so waiting for any
        // toast text is enough.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordChangeChecksItsFields() {
        signUp("alice", "secret1");
        MainActivity main = main().get();
        // Order matters: the empty-field and mismatch checks come first, and the final call really
        // changes alice's password to newpass.
        assertEquals("Enter your password", changePassword(main, "", "abcd", "abcd"));
        assertEquals("Enter your new password", changePassword(main, "secret1", "abcd", ""));
        assertEquals("Passwords do not match.", changePassword(main, "secret1", "abcd", "abce"));
        // This text comes from the server's error reply, not from a check on the phone.
        assertEquals("unauthorized: The current password is wrong", changePassword(main, "wrong", "abcd", "abcd"));
        assertEquals("Password updated", changePassword(main, "secret1", "newpass", "newpass"));
    }

    @Test
    public void emailIsAddedOnlyWhenWellFormed() {
        signUp("alice", "secret1");
        MainActivity main = main().get();
        main.findViewById(R.id.updateEmailLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.tvCurrentPassword)).setText("secret1");
        ((TextView) dialog.findViewById(R.id.tvEmail)).setText("alice@example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The malformed address is rejected by a second dialog whose message is read, while the
        // email dialog stays in place for another try.
        assertEquals("Please enter a valid email address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((TextView) dialog.findViewById(R.id.tvEmail)).setText("alice@example.com");
        ((TextView) dialog.findViewById(R.id.tvCurrentPassword)).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Could not update your email.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A wrong password leaves the email dialog open so the fields can be corrected.
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.tvCurrentPassword)).setText("secret1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Email Updated!".equals(ShadowToast.getTextOfLatestToast()));
        // Success closes the dialog and updates the email label on the main screen.
        assertFalse(dialog.isShowing());
        assertEquals("alice@example.com", text(main, R.id.tvCurrentEmail));
    }
}
