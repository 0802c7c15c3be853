/*
 * Downloads an emoticon manifest in the background, loads each listed image from a one-day disk
 * cache or the network, and keeps the results in a static map keyed by image URL. initEmoticons
 * runs the work on an AsyncTask. getEmoticonJson supplies the manifest text, Gson turns it into
 * Emoticon objects, and loadEmoticonImage fills each bitmap and adds it to the map. When a pass
 * over a non-empty manifest ends, a flag is raised and an EmoticonsLoadedEvent is posted on the
 * main thread.
 */
package me.banter.android.emoticons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.banter.android.events.EmoticonsLoadedEvent;
import me.banter.android.net.BusProvider;
import me.banter.android.util.Prefs;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EmoticonManager {

    // Parses the last-modified headers returned for the emoticon manifest, whose names are English
    private static final DateFormat LAST_MODIFIED_DATE_PARSER = new SimpleDateFormat("EEE, d MMM y H:m:s z", Locale.US);

    // Filled by the background task while the UI thread reads it
    private static Map<String, Emoticon> mEmoticonMap = Collections.synchronizedMap(new HashMap<String, Emoticon>());

    /**
     * Volatile so the UI thread sees the true written by the background task; it turns true even
     * if some images failed to load.
     */
    private static volatile boolean mEmoticonsLoaded = false;

    private static final String EMOTICON_CACHE_DIR = "emoticons";

    private static final String EMOTICON_URL = "http://assets.example/emoticons.json";

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private static final long EMOTICON_IMAGE_CACHE_EXPIRATION = 1000 * 60 * 60 * 24;

    /**
     * Returns at once; callers learn that loading finished through areEmoticonsLoaded or the
     * posted EmoticonsLoadedEvent.
     */
    public static void initEmoticons(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long ts = System.currentTimeMillis();
                String emoticonString = getEmoticonJson();
                if (emoticonString != null && !emoticonString.isEmpty()) {
                    Gson gson = new Gson();
                    // Expects a JSON array of objects with key, text and url fields; image stays
                    // null until loadEmoticonImage sets it.
                    Emoticon[] emoticons = gson.fromJson(emoticonString, Emoticon[].class);
                    for (Emoticon emoticon : emoticons) {
                        // The map is keyed by url, so an emoticon already loaded with this url is
                        // not fetched again, while one whose earlier load failed is tried again.
                        if (!mEmoticonMap.containsKey(emoticon.url)) {
                            loadEmoticonImage(context, emoticon);
                        }
                    }
                    Log.d("LMT", "loaded " + mEmoticonMap.size() + " emoticons!");
                    // Set before the event is posted, so a subscriber that checks
                    // areEmoticonsLoaded already sees true.
                    mEmoticonsLoaded = true;
                    // The Handler on the main looper moves delivery of the event from this
                    // background thread to the UI thread.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            BusProvider.getBus().post(new EmoticonsLoadedEvent());
                        }
                    });
                    Log.d("LMT", "time to load emoticons: " + (System.currentTimeMillis() - ts) + "ms");
                } else {
                    Log.d("LMT", "emoticons could not be loaded");
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns null both for an unknown url and for a known emoticon whose cached file could not be
     * decoded.
     */
    public static Bitmap getEmoticonImage(String url) {
        Bitmap emoticon = null;
        if (mEmoticonMap != null && mEmoticonMap.containsKey(url)) {
            emoticon = mEmoticonMap.get(url).image;
        } else {
            Log.d("LMT", "didn't have emoticon for " + url);
        }
        return emoticon;
    }

    public static Emoticon getEmoticon(String url) {
        Emoticon emoticon = null;
        if (mEmoticonMap != null && mEmoticonMap.containsKey(url)) {
            emoticon = mEmoticonMap.get(url);
        } else {
            Log.d("LMT", "didn't have emoticon for " + url);
        }
        return emoticon;
    }

    public static ArrayList<String> getEmoticonUrls() {
        // Returns a copy, so the caller's list does not change as the background task adds
        // entries.
        return new ArrayList<>(mEmoticonMap.keySet());
    }

    public static boolean areEmoticonsLoaded() {
        return mEmoticonsLoaded;
    }

    /**
     * Returns the stored manifest when the server's last-modified date is not newer than the saved
     * one and the stored copy is non-empty. Otherwise it returns the downloaded body, which is
     * also saved. Returns null after an IOException or when the response has no body.
     */
    private static String getEmoticonJson() {
        String manifest = null;
        InputStream instream = null;
        HttpGet req = new HttpGet(EMOTICON_URL);
        HttpClient client = new DefaultHttpClient();
        Header lastModified;
        try {
            HttpResponse response = client.execute(req);
            lastModified = response.getFirstHeader("last-modified");

            // If the remote file has been updated since the last download, download a new copy;
            // otherwise reuse the stored manifest when there is one. A response without the header
            // is downloaded like one whose date can't be read.
            try {
                Date lastModifiedDate = LAST_MODIFIED_DATE_PARSER.parse(lastModified != null ? lastModified.getValue() : "");
                if (lastModifiedDate.after(Prefs.getEmoticonsLastModifiedDate())) {
                    Prefs.setEmoticonsLastModifiedDate(lastModifiedDate);
                } else {
                    manifest = Prefs.getEmoticonsManifest();
                    if (!manifest.isEmpty()) {
                        return manifest;
                    }
                }
            } catch (ParseException e) {
                Log.d("LMT", "parse exception " + e.getMessage());
            }

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                instream = entity.getContent();
                manifest = convertStreamToString(instream);
                instream.close();
                Prefs.setEmoticonsManifest(manifest);
                return manifest;
            }

        } catch (IOException ioe) {
            Log.d("LMT", "IOException " + ioe.getMessage());
        }
        return null;
    }

    /**
     * Any IOException, including a refused cache path, is logged and leaves the emoticon out of
     * the map, so lookups return null for it.
     */
    private static void loadEmoticonImage(Context context, Emoticon emoticon) {
        try {
            File cacheDir = context.getCacheDir();
            File emoticonDir = new File(cacheDir, EMOTICON_CACHE_DIR);
            if (!emoticonDir.exists()) {
                emoticonDir.mkdir();
            }

            File emoticonCacheFile = new File(emoticonDir, emoticon.key + ".png");
            // The key comes from the downloaded manifest, so a key such as ../x, which resolves to
            // cacheDir/x.png, is refused instead of being written outside the emoticon folder.
            if (!isInsideDir(emoticonDir, emoticonCacheFile)) {
                throw new IOException("cache file outside emoticon folder for " + emoticon.key);
            }
            // A cached file is reused while it is at most one day old; an older or absent file is
            // downloaded and overwritten, which resets its age.
            if (emoticonCacheFile.exists() && (System.currentTimeMillis() - emoticonCacheFile.lastModified()) <= EMOTICON_IMAGE_CACHE_EXPIRATION) {
                Log.d("LMT", "retrieving bitmap " + emoticon.key + " from " + emoticonCacheFile.getAbsolutePath());
                Bitmap emoticonBmp = BitmapFactory.decodeFile(emoticonCacheFile.getAbsolutePath());
                emoticon.setImage(emoticonBmp);
            } else {
                Log.d("LMT", "loading and caching bitmap " + emoticon.key + " from " + emoticon.url);
                // Picasso's get() loads synchronously, which fits here because this runs on the
                // AsyncTask's background thread.
                Bitmap emoticonBmp = Picasso.with(context).load(emoticon.url).get();
                FileOutputStream fout = new FileOutputStream(emoticonCacheFile);
                emoticonBmp.compress(Bitmap.CompressFormat.PNG, 85, fout);
                emoticon.setImage(emoticonBmp);
                fout.flush();
                fout.close();
            }

            mEmoticonMap.put(emoticon.url, emoticon);
        } catch (IOException e) {
            Log.d("LMT", "ioexception: " + e.getMessage() + " " + emoticon.url);
        }
    }

    /**
     * Canonical paths resolve .. first. The added separator stops a sibling passing as inside:
     * cache/emoticons2/a.png starts with cache/emoticons but not with cache/emoticons/.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Adds a newline after each line read, so a\r\nb becomes a\nb\n. Decodes with the platform
     * default charset and closes the stream even when reading fails.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
