package me.banter.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.banter.android.activities.BanterWebViewActivity;
import me.banter.android.net.API;

/**
 * Shows a web page chosen by its arguments (see BanterWebViewActivity) in a WebView that keeps
 * links inside.
 */
public class WebViewFragment extends Fragment {

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        handleArguments();
        return mWebView;
    }

    /**
     * Loads the page the arguments ask for; before the view exists this waits for onCreateView.
     */
    public void handleArguments() {
        Bundle args = getArguments();
        if (mWebView == null || args == null) {
            return;
        }
        String url = args.getString(BanterWebViewActivity.URL);
        if (args.getSerializable(BanterWebViewActivity.ACTION) == BanterWebViewActivity.Action.LOAD_ROOM_SETTINGS) {
            url = API.getInstance().getRoomAdminUrl() + "/topics/" + args.getInt(BanterWebViewActivity.ROOM_ID);
        }
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }
}
