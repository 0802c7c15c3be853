/*
 * Launches the activity that the manifest marks as the launcher, inside Robolectric with native
 * graphics so drawing makes real pixels. It prints the text of every visible text view on the
 * window and writes the drawn window to a PNG file. The server and the app's endpoints come from
 * AppTestCase's setup, which runs before this method.
 */
package me.banter.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): launches the launcher activity from the
 * manifest against the stand-in server, prints what the screen shows and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER entry, so the class
        // started here follows whatever activity the manifest names.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the window is laid out before it is read below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The condition is true on its first check, so waitFor returns at once without idling the
        // main looper.
        waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        print(screen, "  ");
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Walks the tree depth first, and a view that is not VISIBLE is skipped together with all its
     * children. The indent is passed down unchanged, so every printed line has the same prefix.
     * Any TextView subclass, such as a Button or EditText, is printed when it holds text.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
