/*
 * Shows one message's image in a full-screen translucent dialog. The image URL and mime type
 * travel in the fragment arguments and are restored in onAttach. The mime type picks either an
 * animated GIF view or a zoomable view loaded by Picasso. When the dialog detaches, it posts
 * CloseImagePopup on the bus.
 */
package me.banter.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.events.CloseImagePopup;
import me.banter.android.gif.NetworkGifImageView;
import me.banter.android.models.Message;
import me.banter.android.net.BusProvider;
import me.banter.android.util.VolleyUtil;
import me.banter.android.views.TouchImageView;

/**
 * Full-screen popup showing a message's image; GIFs are shown animated, other images zoomable.
 */
public class ImageLightBoxDialog extends DialogFragment {

    /**
     * onAttach fills these from the arguments, because after recreation through the no-argument
     * constructor only the arguments remain.
     */
    private String mMessageContent;
    private String mMimeType;
    private Message mMessage;

    private static final String MESSAGE_CONTENT_ARG = "MESSAGE_CONTENT_ARG";
    private static final String MESSAGE_MIME_TYPE  = "MESSAGE_MIME_TYPE";

    /**
     * The framework uses this constructor when it recreates the dialog, and the values then come
     * only from the arguments.
     */
    public ImageLightBoxDialog() {}

    /**
     * The mime type comes from mime_type in the "image" metadata entry. A message without that
     * entry is treated as "image/jpeg" and goes to the zoomable view.
     */
    public ImageLightBoxDialog(Message m) {
        Bundle args = new Bundle();
        args.putString(MESSAGE_CONTENT_ARG, m.getContent());
        if (m.getFirstMetaData("image")!=null) {
            args.putString(MESSAGE_MIME_TYPE, (String) m.getFirstMetaData("image").get("mime_type"));
        } else {
            args.putString(MESSAGE_MIME_TYPE, "image/jpeg");
        }
        setArguments(args);
        mMessage = m;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        // The null checks keep any value already set and read the arguments only when the field is
        // still empty.
        if (mMessageContent == null) {
            mMessageContent = getArguments().getString(MESSAGE_CONTENT_ARG);
        }
        if (mMimeType == null) {
            mMimeType = getArguments().getString(MESSAGE_MIME_TYPE);
        }
    }

    @Override
    public void onDetach() {
        // This is posted before the superclass detach, so subscribers learn which message's popup
        // closed.
        BusProvider.getBus().post(new CloseImagePopup(mMessage));
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent, title-less theme lets the image fill the screen over the activity.
        Dialog results = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        return results;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_popup, container, false);
        TouchImageView pinchImageView = (TouchImageView) v.findViewById(R.id.ivImg);
        NetworkGifImageView animatedImageView = (NetworkGifImageView) v.findViewById(R.id.ivImgAnimated);
        // Only an exact "image/gif" uses the animated view with the GIF loader. Any other type,
        // such as "image/png", is loaded by Picasso into the pinch-zoom view. The unused view is
        // hidden and disabled.
        if (mMimeType.equals("image/gif")) {
            animatedImageView.setVisibility(View.VISIBLE);
            pinchImageView.setVisibility(View.GONE);
            pinchImageView.setEnabled(false);
            animatedImageView.setImageUrl(mMessageContent, VolleyUtil.getInstance().getGifLoader());
        } else {
            pinchImageView.setVisibility(View.VISIBLE);
            animatedImageView.setVisibility(View.GONE);
            animatedImageView.setEnabled(false);
            Picasso.with(BanterApplication.getInstance())
                    .load(mMessageContent).into(pinchImageView);
        }
        return v;
    }
}
