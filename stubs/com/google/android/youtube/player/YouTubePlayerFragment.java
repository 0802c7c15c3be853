// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: the "player" is a plain dark
// view naming the cued/playing video, with a fullscreen button that reports to the listener.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private final Player mPlayer = new Player();
    private YouTubePlayer.OnInitializedListener mPendingListener;

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    /**
     * The developer key is ignored and no YouTube service is reached, so onInitializationFailure
     * is never called, unlike the real fragment.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (getView() != null) {
            listener.onInitializationSuccess(this, mPlayer, false);
        } else {
            mPendingListener = listener;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.BLACK);
        mPlayer.mText = new TextView(context);
        mPlayer.mText.setTextColor(Color.WHITE);
        frame.addView(mPlayer.mText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mPlayer.mFullscreenButton = new Button(context);
        mPlayer.mFullscreenButton.setText("Fullscreen");
        mPlayer.mFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag flips and the listener hears it; the view's size and the screen
                // orientation stay as they are, unlike the real player.
                mPlayer.mFullscreen = !mPlayer.mFullscreen;
                if (mPlayer.mFullscreenListener != null) {
                    mPlayer.mFullscreenListener.onFullscreen(mPlayer.mFullscreen);
                }
            }
        });
        frame.addView(mPlayer.mFullscreenButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        mPlayer.render();
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPendingListener != null) {
            YouTubePlayer.OnInitializedListener listener = mPendingListener;
            mPendingListener = null;
            listener.onInitializationSuccess(this, mPlayer, false);
        }
    }

    private static class Player implements YouTubePlayer {
        String mVideoId;
        String mState;
        boolean mShowFullscreenButton = true;
        boolean mFullscreen;
        OnFullscreenListener mFullscreenListener;
        TextView mText;
        Button mFullscreenButton;

        @Override
        public void cueVideo(String videoId) {
            mVideoId = videoId;
            mState = "Cued";
            render();
        }

        @Override
        public void loadVideo(String videoId) {
            mVideoId = videoId;
            mState = "Playing";
            render();
        }

        @Override
        public void pause() {
            if ("Playing".equals(mState)) {
                mState = "Paused";
                render();
            }
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            mShowFullscreenButton = show;
            render();
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mFullscreenListener = listener;
        }

        void render() {
            if (mText != null) {
                mText.setText(mVideoId == null ? "" : mState + " " + mVideoId);
                mFullscreenButton.setVisibility(mShowFullscreenButton ? View.VISIBLE : View.GONE);
            }
        }
    }
}
