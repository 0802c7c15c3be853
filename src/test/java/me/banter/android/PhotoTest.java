/*
 * Robolectric tests that send photos into a chat room through the camera button and check the
 * image the server ends up holding. choose drives the whole flow. It presses the button, picks a
 * dialog option and hands the started request to a function that acts as the camera or gallery. It
 * then feeds that function's answer back, confirms the dialog shown next, and waits for a new last
 * sent message. attach prepares the Gallery provider's static type and orientation and the image
 * bytes before choosing option 1. uploaded downloads the sent message's content URL and decodes
 * it, so tests can assert on the final pixel size.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.events.SubmitImageEvent;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.Message;
import me.banter.android.net.BusProvider;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends MediaTestCase {

    /** The media provider: the picked image's type and orientation; its file scan keeps the camera's file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because the test sets them on the class while the provider instance is created by
         * Robolectric; attach writes them before each gallery pick.
         */
        static String type;
        static int orientation;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        /**
         * Answers every query with one row holding only the orientation, so the caller must ask
         * for exactly one column; MatrixCursor rejects a row whose length differs from its column
         * count.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {orientation});
            return c;
        }
        /**
         * Whatever method is called, turns the path argument into a file Uri under EXTRA_STREAM,
         * so the app gets back the very file the camera wrote.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Only the dimensions matter: the pixels are blank, and quality 100 has no effect on lossless
     * PNG.
     */
    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Takes the camera button's option, lets the app (camera or gallery) answer, sends the image and waits for it. */
    static Message choose(ActivityController<? extends Activity> c, int option, Function<Intent, Intent> app) {
        Activity room = c.get();
        ListView list = room.findViewById(R.id.messages_list);
        // Kept so the wait below needs a different message object, not just the one already last
        // in the list.
        Message before = sent(list);
        room.findViewById(R.id.btnCamera).performClick();
        // In these tests option 0 is the camera and option 1 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        Intent request = shadowOf(room).getNextStartedActivityForResult().intent;
        // The activity is paused while the other app has the screen and resumed after its result
        // arrives, the order Android uses.
        c.pause();
        shadowOf(room).receiveResult(request, Activity.RESULT_OK, app.apply(request));
        c.resume();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list is read again on each check, so this succeeds only once a message exists that
        // is not the one recorded before the click.
        waitFor(() -> sent(list) != null && sent(list) != before);
        return sent(list);
    }

    /** Attaches the image from the gallery, whose provider gives its type and orientation. */
    static Message attach(ActivityController<? extends Activity> c, byte[] image, String type, int orientation) {
        // Registered under the authority "media" so the content Uri below reaches this provider.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.type = type;
        Gallery.orientation = orientation;
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The app reads the image through this registered stream; a ByteArrayInputStream can be
        // read through only once.
        shadowOf(c.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        return choose(c, 1, request -> {
            assertEquals(Intent.ACTION_PICK, request.getAction());
            return new Intent().setData(uri);
        });
    }

    /**
     * Checks the message is an image, then fetches its content as a URL and requires the server to
     * report the given Content-Type before decoding the body.
     */
    static Bitmap uploaded(Message sent, String type) throws Exception {
        assertEquals(Message.CONTENT_TYPE.IMAGE, sent.getContentType());
        HttpURLConnection get = (HttpURLConnection) new URL(sent.getContent()).openConnection();
        assertEquals(type, get.getContentType());
        return BitmapFactory.decodeStream(get.getInputStream());
    }

    @Test
    public void attachedPhotoIsScaledRotatedUploadedAndSent() throws Exception {
        signUp("alice", "secret1");
        ActivityController<ChatRoomsActivity> c = open(join("new users"));
        // The 1300 by 700 PNG turned by 90 degrees becomes 700 by 1300, and the expected 350 by
        // 650 is exactly that halved.
        Bitmap image = uploaded(attach(c, png(1300, 700), "image/png", 90), "image/png");
        assertEquals(350, image.getWidth());
        assertEquals(650, image.getHeight());
    }

    @Test
    public void takenPhotoIsTurnedByItsExifOrientationAndNotEnlarged() throws Exception {
        signUp("alice", "secret1");
        ActivityController<ChatRoomsActivity> c = open(join("new users"));
        // Without a matching activity the app would find no camera for ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(c.get().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileOutputStream below cannot create missing directories, so the public Pictures
        // directory is made first.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // The provider's call answer is what gives the app the camera's file back as a Uri.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Message sent = choose(c, 0, request -> {
            String path = ((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
            try (FileOutputStream out = new FileOutputStream(path)) {
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                // Closed before ExifInterface opens the file so it reads a complete JPEG;
                // try-with-resources closing it again does nothing.
                out.close();
                ExifInterface exif = new ExifInterface(path);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                exif.saveAttributes();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The camera wrote to EXTRA_OUTPUT, so its answer carries no data and the app has to
            // read the file.
            return new Intent();
        });
        Bitmap image = uploaded(sent, "image/jpeg");
        // The 300 by 200 photo tagged rotate 270 becomes 200 by 300: it is turned but kept at the
        // size it was taken.
        assertEquals(200, image.getWidth());
        assertEquals(300, image.getHeight());
    }

    @Test
    public void photoThatCannotBeWrittenIsDroppedNotUploaded() throws Exception {
        signUp("alice", "secret1");
        ChatRoomInfo room = join("new users");
        ListView list = open(room).get().findViewById(R.id.messages_list);
        int before = messages(list).getCount();
        // Three bytes that no decoder accepts are posted straight to the bus, skipping the dialog;
        // the message count must not change.
        BusProvider.getBus().post(new SubmitImageEvent(new byte[] {1, 2, 3}, "image/png", room.getRoomId()));
        assertEquals(before, messages(list).getCount());
    }
}
