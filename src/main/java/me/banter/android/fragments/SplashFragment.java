/*
 * Shows a non-cancelable splash layout in a translucent, title-less dialog that fades out and
 * removes itself. onResume schedules fadeOut 1500 ms later, fadeOut runs a 2000 ms alpha
 * animation, and when it ends the fragment removes itself through the fragment manager.
 */
package me.banter.android.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import me.banter.android.R;
import me.banter.android.util.FlurryUtil;
import me.banter.android.util.Util;

public class SplashFragment extends DialogFragment {

    /**
     * The fade starts 500 ms before this, at 1500 ms.
     */
    private static final int SPLASH_TIME_MS = 2000;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.splash, container);
        } catch (InflateException e) {
            FlurryUtil.logInflateException("splash", e);
            return null;
        }
        setCancelable(false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Handler handler = new Handler();
        // A new post is made on every resume, so each resume schedules another fade.
        handler.postDelayed(new Runnable() {
            public void run() {
                fadeOut();
            }
        }, SPLASH_TIME_MS - 500);
    }

    public void fadeOut() {
        View v = getView();
        if (v != null) {
            Animation anim = new AlphaAnimation(1, 0);
            anim.setDuration(2000);
            v.setAnimation(anim);
            v.startAnimation(anim);
            anim.setAnimationListener(new Util.BanterAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The fragment manager is null once detached; commitAllowingStateLoss lets the
                    // removal run even after the activity has saved its state.
                    FragmentManager fragman = getFragmentManager();
                    if (fragman != null) {
                        fragman.beginTransaction().remove(SplashFragment.this).commitAllowingStateLoss();
                    }
                }
            });
        }
    }
}
