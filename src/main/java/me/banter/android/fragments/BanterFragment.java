/*
 * Base class for the app's fragments. It ties event-bus registration to the resumed state and
 * forwards topic navigation to the hosting BanterActivity.
 */
package me.banter.android.fragments;

import android.app.Fragment;
import android.widget.Toast;

import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.activities.BanterActivity;
import me.banter.android.models.Topic;
import me.banter.android.net.BusProvider;

public abstract class BanterFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    /**
     * The application instance is the context, so showing a toast does not depend on
     * getActivity().
     */
    protected void showToast(String message) {
        Toast.makeText(BanterApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Name of this fragment for Flurry event logging.
     */
    public String getFlurryEventName() {
        // Subclasses override this with fixed names such as "Public" and "Private".
        return this.toString();
    }

    /**
     * These helpers cast the host, so the fragment must be attached to a BanterActivity or a
     * ClassCastException is thrown.
     */
    protected void showTopic(Topic topic) {
        ((BanterActivity)getActivity()).showTopic(topic);
    }

    protected void showTopics(List<Topic> topics, Topic topicToShow) {
        ((BanterActivity)getActivity()).showTopics(topics, topicToShow);
    }

    protected void showTopicsWithMessage(List<Topic> topics, Topic topicToShow, String pendingShareMessage) {
        ((BanterActivity)getActivity()).showTopicsWithMessage(topics, topicToShow, pendingShareMessage);
    }
}
