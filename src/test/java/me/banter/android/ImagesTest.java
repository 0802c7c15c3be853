/*
 * Checks that a still image and a GIF attached to a chat room message both appear in their list
 * rows and in a full-screen popup. gif() makes real GIF bytes; PhotoTest.attach sends each file,
 * and the test confirms the uploaded GIF is stored unchanged. shown() polls until an ImageView
 * holds a drawable with real width, and lightBox() taps an image, checks the popup and closes it
 * with Back. NATIVE graphics mode makes Robolectric decode bitmaps natively, so the drawables
 * report their true sizes.
 */
package me.banter.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.models.Message;
import pl.droidsonroids.gif.GifDrawable;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends MediaTestCase {

    /**
     * Encodes an all-black w×h image as a GIF in memory; only the format and the size matter to
     * the tests.
     */
    static byte[] gif(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "gif", out);
        return out.toByteArray();
    }

    /**
     * Waits for the image view to get a picture, letting frames pass for loaders that wait for a
     * layout. A cleared row holds an empty BitmapDrawable, which has no width.
     */
    static ImageView shown(View view, int id) {
        ImageView iv = view.findViewById(id);
        waitFor(() -> {
            // Idling 20 ms on each poll lets loaders that were posted to wait for layout run
            // before the drawable is checked.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return iv.getDrawable() != null && iv.getDrawable().getIntrinsicWidth() > 0;
        });
        assertEquals(View.VISIBLE, iv.getVisibility());
        return iv;
    }

    /** Taps the image, checks the full-screen popup shows it in the given view, and closes it with Back. */
    static void lightBox(ChatRoomsActivity room, ImageView image, Message message, int viewId) {
        image.performClick();
        // The popup fragment is tagged with the message content, so the test can find it and later
        // confirm that it is gone.
        waitFor(() -> room.getFragmentManager().findFragmentByTag(message.getContent()) != null);
        DialogFragment box = (DialogFragment) room.getFragmentManager().findFragmentByTag(message.getContent());
        assertTrue(box.getDialog().isShowing());
        shown(box.getView(), viewId);
        box.getDialog().onBackPressed();
        waitFor(() -> room.getFragmentManager().findFragmentByTag(message.getContent()) == null);
    }

    @Test
    public void imagesAndGifsShowInTheListAndFullScreen() throws Exception {
        signUp("alice", "secret1");
        ActivityController<ChatRoomsActivity> c = open(join("new users"));
        ChatRoomsActivity room = c.get();
        ListView list = room.findViewById(R.id.messages_list);
        // PNG bytes are sent with an image/jpeg type; the row is still expected to show them in
        // ivMessage.
        Message photo = PhotoTest.attach(c, PhotoTest.png(80, 60), "image/jpeg", 0);
        byte[] gif = gif(40, 30);
        Message anim = PhotoTest.attach(c, gif, "image/gif", 0);
        // Downloading from the message's address returns exactly the bytes that were sent.
        assertArrayEquals(gif, new URL(anim.getContent()).openStream().readAllBytes());
        ImageView iv = shown(row(list, photo), R.id.ivMessage);
        ImageView gv = shown(row(list, anim), R.id.ivMessageGif);
        assertTrue(gv.getDrawable() instanceof GifDrawable);
        // The GIF drawable's width matches the 40 pixels the GIF was made with.
        assertEquals(40, gv.getDrawable().getIntrinsicWidth());
        lightBox(room, iv, photo, R.id.ivImg);
        lightBox(room, gv, anim, R.id.ivImgAnimated);
    }
}
