/*
 * Serves the emoticon manifest and PNG images from a local HTTP server, and checks two things:
 * that emoticons picked from the keyboard popup become text that a sent message renders as image
 * spans, and that EmoticonManager still loads both images after manifest or image responses are
 * truncated, fail or lack a date. The static counters set by a test make the handler inject each
 * fault, and the handler counts them down to zero; the tests wait on that.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.emoticons.EmoticonManager;
import me.banter.android.util.Prefs;

/**
 * The emoticon host the app has fixed in its code, assets.example, is mapped to this machine by the
 * test run's hosts file (pom.xml); this serves its manifest and images on port 80.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmoticonsTest extends MediaTestCase {
    static final String SMILE = "http://assets.example/smile.png", FROWN = "http://assets.example/frown.png";
    static HttpServer assets;
    /** How many of the next manifest answers are cut short or carry no date, and image answers fail. */
    static volatile int cuts, undated, failures;

    @BeforeClass
    public static void startAssets() throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        assets = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        assets.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            boolean manifest = p.equals("/emoticons.json");
            // Image requests fail with status 500 and no body while failures remain. Manifest
            // requests are never failed this way.
            if (!manifest && failures > 0) {
                failures--;
                x.sendResponseHeaders(500, -1);
                x.close();
                return;
            }
            byte[] out = manifest
                    ? ("[{\"key\":\"smile\",\"text\":\":)\",\"url\":\"" + SMILE + "\"},"
                    + "{\"key\":\"frown\",\"text\":\":(\",\"url\":\"" + FROWN + "\"}]").getBytes(StandardCharsets.UTF_8)
                    : png(p.equals("/smile.png") ? 16 : 24);
            if (manifest && undated > 0) {
                undated--;
            } else {
                x.getResponseHeaders().set("Last-Modified", "Tue, 3 Jun 2008 11:05:30 GMT");
            }
            int sent = out.length;
            if (manifest && cuts > 0) {
                cuts--;
                // The header still declares the full length but only half the bytes are written,
                // so the client sees a truncated manifest. A 200-byte manifest, for example, sends
                // 100.
                sent /= 2;
            }
            x.sendResponseHeaders(200, out.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(out, 0, sent);
            }
        });
        assets.start();
    }

    @AfterClass
    public static void stopAssets() {
        assets.stop(0);
    }

    static byte[] png(int size) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encodes a blank transparent ARGB square of the given size. The checked exception is
            // rethrown unchecked so the server handler can call it directly.
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The width of the emoticon image drawn for the span covering [start, end) of the text. */
    static int spanWidth(Spanned text, int start, int end) {
        // Returns -1 unless a span covers exactly [start, end).
        ImageSpan[] spans = text.getSpans(start, end, ImageSpan.class);
        for (ImageSpan span : spans) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == end) {
                return ((BitmapDrawable) span.getDrawable()).getBitmap().getWidth();
            }
        }
        return -1;
    }

    @Test
    public void keyboardInsertsAnEmoticonWhichTheMessageShowsAsItsImage() throws Exception {
        // Waits for the frown image because loading the manifest's images is assumed to be done
        // once it is present.
        waitFor(() -> EmoticonManager.getEmoticonImage(FROWN) != null);
        signUp("alice", "secret1");
        ChatRoomsActivity room = open(join("new users")).get();
        room.findViewById(R.id.btnEmoticons).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View keyboard = popup.getContentView();
        waitFor(() -> {
            // Idles the main looper in small steps until the popup's content is attached to a
            // window.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return keyboard.getWindowToken() != null;
        });
        // Explicit measure and layout give the pager its first page and let the grid create the
        // child views searched below.
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        keyboard.layout(0, 0, 480, 400);
        GridView grid = ((ViewPager) keyboard.findViewById(R.id.emoticons_pager)).getChildAt(0).findViewById(R.id.emoticons_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 300);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView item = grid.getChildAt(i).findViewById(R.id.item);
            // Matches on bitmap identity with the manager's cached smile image to find the smile
            // cell.
            if (((BitmapDrawable) item.getDrawable()).getBitmap() == EmoticonManager.getEmoticonImage(SMILE)) {
                item.performClick();
            }
        }
        EditText box = room.findViewById(R.id.messaging_edit_text);
        assertEquals(":) ", box.getText().toString());
        // the button showed the keyboard; hiding it twice leaves it hidden
        InputMethodManager imm = (InputMethodManager) room.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        BanterApplication.getInstance().hideKeyboard(box);
        BanterApplication.getInstance().hideKeyboard(box);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        box.append("and \uD83D\uDE00:(:)");
        room.findViewById(R.id.btnSend).performClick();
        ListView list = room.findViewById(R.id.messages_list);
        waitFor(() -> sent(list) != null);
        Spanned text = (Spanned) ((TextView) row(list, sent(list)).findViewById(R.id.tvMessage)).getText();
        // The text reads ":) and ", then a two-char surrogate pair at 7-8, ":(" at 9-10 and ":)"
        // at 11-12. So the spans are smile at [0,2), frown at [9,11) and smile at [11,13), while
        // the surrogate pair gets none.
        assertEquals(16, spanWidth(text, 0, 2));
        assertEquals(24, spanWidth(text, 9, 11));
        assertEquals(16, spanWidth(text, 11, 13));
    }

    @Test
    public void emoticonsLoadAfterACutManifestFailedImagesOrAManifestWithoutDate() throws Exception {
        waitFor(() -> EmoticonManager.getEmoticonImage(FROWN) != null);
        // Reads the manager's loaded map through reflection so each step can empty it.
        Map<?, ?> loaded = (Map<?, ?>) getStatic(EmoticonManager.class, "mEmoticonMap");
        for (int step = 0; step < 3; step++) {
            loaded.clear();
            Prefs.setEmoticonsManifest("");
            Prefs.setEmoticonsLastModifiedDate(new Date(0));
            // Each step injects one fault: step 0 cuts one manifest, step 1 fails two image
            // responses, and step 2 sends two manifests without a date.
            cuts = step == 0 ? 1 : 0;
            failures = step == 1 ? 2 : 0;
            undated = step == 2 ? 2 : 0;
            File[] cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "emoticons").listFiles();
            // Removes the cached image files so every step must fetch from the server again.
            for (File f : cached != null ? cached : new File[0]) f.delete();
            // the next start's load (run after this one) finds what this one left
            EmoticonManager.initEmoticons(RuntimeEnvironment.getApplication());
            EmoticonManager.initEmoticons(RuntimeEnvironment.getApplication());
            // Waits until every injected fault has been used and both images are loaded again.
            waitFor(() -> cuts + failures + undated == 0
                    && EmoticonManager.getEmoticonImage(SMILE) != null && EmoticonManager.getEmoticonImage(FROWN) != null);
        }
    }
}
