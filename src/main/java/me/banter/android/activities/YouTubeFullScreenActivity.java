/*
 * Plays one YouTube video in a YouTubePlayerFragment. The link passed in the intent extra is
 * parsed, its last path segment is cued as the video id, and any full-screen change pauses the
 * player and closes the activity.
 */
package me.banter.android.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import me.banter.android.R;

public class YouTubeFullScreenActivity extends Activity {
    /**
     * Key under which callers pass the video link as a string extra.
     */
    public static String YOU_TUBE_LINK_EXTRA_KEY = "YOU_TUBE_LINK_EXTRA_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);

        // The extra must be present, since Uri.parse throws on null; a link whose path ends in
        // "/v/abc" gives the video id "abc".
        final Uri youTubeUri = Uri.parse(getIntent().getStringExtra(YOU_TUBE_LINK_EXTRA_KEY));
        YouTubePlayerFragment f = YouTubePlayerFragment.newInstance();
        getFragmentManager().beginTransaction().add(R.id.container, f).show(f).commit();
        f.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean b) {
                // cueVideo loads the video without starting playback.
                youTubePlayer.cueVideo(youTubeUri.getLastPathSegment());
                youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean b) {
                        // Runs on entering or leaving full screen alike, so either toggle ends the
                        // activity.
                        youTubePlayer.pause();
                        YouTubeFullScreenActivity.this.finish();
                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            }
        });
    }
}
