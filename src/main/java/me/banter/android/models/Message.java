package me.banter.android.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.banter.android.BanterApplication;
import me.banter.android.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * A chat message from a room or a private conversation, built from server data or created locally
 * as a pending message that the server's copy later fills in.
 */
public class Message {

    public static enum CONTENT_TYPE {
        MESSAGE,
        IMAGE,
        UNKNOWN
    }

    // tag strings for metadata
    public static class MetaData {
        public final static String MIME_TYPE_GIF = "image/gif";

        // types
        public static String TYPE_MENTION = "mention";
        public static String TYPE_IMAGE = "image";

        // mime type
        public final static String META_DATA_MIMETYPE = "mime_type";
        public final static String META_DATA_URL = "url";

        String type;
        int index;      // start index for mention, image, or message
        int length;     // length of mention, image string, or message
        Map<String, Object> data; // dictionary of extraneous data as per type

        /**
         * Builds from a server map shaped as {type, range: {index, length}, data}; a missing
         * "range" or range key throws, and the casts fail on numbers sent as strings.
         */
        public MetaData(Map<Object, Object> metaData) {
            this.type = (String)metaData.get("type");
            Map<Object, Object> range = (Map<Object, Object>) metaData.get("range");
            this.index = ((Number) range.get("index")).intValue();
            this.length = ((Number) range.get("length")).intValue();
            this.data = (Map<String, Object>)metaData.get("data");
        }

        public MetaData(String type, int index, int length) {
            this(type, index, length, new HashMap<String, Object>());
        }

        public MetaData(String type, int index, int length, Map<String, Object> data) {
            this.type = type;
            this.index = index;
            this.length = length;
            this.data = data;
        }

        public int getStart() {
            return index;
        }

        /**
         * End is exclusive: index 4 with length 6 covers characters 4 to 9 and returns 10.
         */
        public int getEnd() {
            return index + length;
        }

        public String getType() {
            return type;
        }

        public Object get(String key) {
            return data.get(key);
        }
    }

    long createdTime;
    int id;
    int roomId;
    String linkUri;
    String content;
    User sender;
    CONTENT_TYPE contentType;
    boolean pending;
    List<MetaData> metaDataList = new ArrayList<>();

    public Message(CONTENT_TYPE content_type, int roomOrConvoId) {
        this.contentType  = content_type;
        this.roomId = roomOrConvoId;
        pending = false;
    }

    /**
     * Local message, stamped with the device clock; when pending, the sender is filled in
     * asynchronously, so getSender may return null until the current user arrives.
     */
    public Message(CONTENT_TYPE type, String text, boolean pending) {
        this.contentType = type;
        this.content = text;
        createdTime = new Date().getTime();
        this.pending = pending;
        // todo: fix this, we shouldn't be making this call in the message constructor
        if (pending) {
            BanterCache.getInstance().requestCurrentUser(new BanterCache.CurrentUserResponse() {

                @Override
                public void onResult(User currentUser) {
                    sender = currentUser;
                }

                @Override
                public void onError() {

                }
            });
        }

    }

    /**
     * Parses a server message map; "id", "account", "content_type" and "created_at" must be
     * present or this throws.
     */
    public Message(Map<Object, Object> data) {
        // hand parse the data into the message instance
        id = ((Number) data.get("id")).intValue();
        sender = new User((Map<Object, Object>) data.get("account"));

        // we can have two different types of messages -- rooms and pm converstions
        if (data.containsKey("room_id")) {
            roomId = ((Number) data.get("room_id")).intValue();
        } else if (data.containsKey("conversation_id")) {
            roomId = ((Number) data.get("conversation_id")).intValue();
        }

        if (data.containsKey("uri")) {
            linkUri = (String) data.get("uri");
        }

        content = (String) data.get("content");
        createdTime = ((Number) data.get("created_at")).longValue();

        String typeString = (String)data.get("content_type");
        // Matched by substring, and "image" is checked first, so a type containing both words
        // becomes IMAGE.
        if (typeString.contains("image")) {
            contentType = CONTENT_TYPE.IMAGE;
        } else if(typeString.contains("message")) {
            contentType = CONTENT_TYPE.MESSAGE;
        } else {
            contentType = CONTENT_TYPE.UNKNOWN;
            Log.w("LMT", "Unknown content type " + typeString);
        }

        // generic meta data for the message
        // WARNING: this is unsorted!!
        if (data.containsKey("content_metadata")) {
            ArrayList<Map<Object,Object>> metaDataArrays = (ArrayList<Map<Object,Object>>)data.get("content_metadata");
            for (Map<Object, Object> metaDataInstance : metaDataArrays) {
                metaDataList.add(new MetaData(metaDataInstance));
            }
        }

        // parse out the various types of meta data we care about
        handleTwitter();

        pending = false;
    }

    // todo: there might be a better way to do this, but pending messages can't just have connection errors
    // in them as setting the message field would prevent you from updating the message
    public void updatePendingMessage(Message resolvedMessage) {
        this.id = resolvedMessage.id;
        this.content = resolvedMessage.content;
        this.contentType = resolvedMessage.contentType;
        this.createdTime = resolvedMessage.createdTime;
        this.linkUri = resolvedMessage.linkUri;
        this.roomId = resolvedMessage.roomId;
        this.sender = resolvedMessage.sender;
        this.metaDataList = resolvedMessage.metaDataList;
        this.pending = false;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getId() {
        return id;
    }

    public String getLinkUri() {
        return linkUri;
    }

    public User getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public CONTENT_TYPE getContentType() {
        return contentType;
    }

    public int getRoomOrConversationId() {
        return roomId;
    }

    /**
     * Throws if a mention's data has no "username" entry, since equals is called on the stored
     * value.
     */
    public boolean isUserMentioned(String username) {
        List<MetaData> mentions = getMetaData(MetaData.TYPE_MENTION);

        for (int i = 0; i < mentions.size(); i++) {
            MetaData m = mentions.get(i);
            if (m.data.get("username").equals(username)) {
                return true;
            }
        }

        return false;
    }

    public String toString() {
        // Throws if sender is null, which a pending message can be until its callback runs.
        return String.format("[%s] %s %d, %s", this.getClass().toString(), sender.toString(), roomId, content);
    }

    // sort the messages by created time, earliest first.
    public static Comparator<Message> getCreatedTimeComparator() {
        return sCreatedTimeComparator;
    }

    private static class CreatedTimeComparator implements Comparator<Message> {
        @Override
        public int compare(Message lhs, Message rhs) {
            long ts1 = lhs.getCreatedTime();
            long ts2 = rhs.getCreatedTime();
            // Compares explicitly instead of subtracting, because the difference of two long
            // timestamps cast to int could overflow and flip the sign.
            return ts1 > ts2 ? 1 : (ts1 < ts2 ? -1 : 0);
        }
    }
    private static Comparator<Message> sCreatedTimeComparator = new CreatedTimeComparator();

    /**
     * Equality is by server id only, so all pending messages share id 0 and compare equal; a null
     * argument throws. hashCode is not overridden to match.
     */
    public boolean equals(Object m) {
        return (this.getClass() == m.getClass() && this.id == ((Message) m).getId());
    }

    public boolean getPending() {
        return pending;
    }

    public List<MetaData> getMetaData() {
        return metaDataList;
    }

    /**
     * Returns a new filtered list in server order, since the stored metadata is unsorted; editing
     * it does not change the message.
     */
    public List<MetaData> getMetaData(String type) {
        List<MetaData> typedMetadata = new ArrayList<>();
        for (MetaData metadata : metaDataList) {
            if (metadata.getType().equals(type)) {
                typedMetadata.add(metadata);
            }
        }
        return typedMetadata;
    }

    public MetaData getFirstMetaData(String type) {
        List<MetaData> typedMetadata = getMetaData(type);
        if (typedMetadata.size() > 0) {
            return typedMetadata.get(0);
        }
        return null;
    }

    // todo: We are only supporting one twitter link for now.  It might not make sense to have a webview for
    // todo:     every twitter link in the message.
    private final static String TWITTER_LINK_REGEX = "http(s)?://(mobile.)?twitter.com/[A-Z0-9a-z ]*/status/[0-9]+";
    private static Pattern sTwitterLinkPattern = Pattern.compile(TWITTER_LINK_REGEX);
    String twitterHtml;
    WebView twitterWebView;
    boolean hasTwitterLink = false;
    boolean twitterFinishedLoading = false;

    Runnable twitterHtmlDownloadCallback;

    public WebView getTwitterWebView() {
        return twitterWebView;
    }

    /**
     * Must be called after handleTwitter found a link, since it replaces the client on
     * twitterWebView, which is null otherwise.
     */
    public void setCallbackAndContextForTwitter(Runnable callback, Context context) {
        twitterHtmlDownloadCallback = callback;
        prepWebViewForTwitterLinks(context);
    }

    public boolean hasTwitter() {
        return hasTwitterLink;
    }

    private static String TWITTER_API_URL_FORMAT = "https://api.twitter.com/1/statuses/oembed.json?id=%s&hide_media=true&hide_thread=true&omit_script=false";

    /**
     * Only the first matching tweet link is handled. The WebView is built on the application
     * context, so this must run on the main thread.
     */
    public void handleTwitter() {
        // handle twitter links here
        // TODO: loop through here to pull out twitter JSON metadata
        // TODO:      ... but we only support one per message at the moment
        Matcher m = sTwitterLinkPattern.matcher(this.content);
        if (m.find()) {
            hasTwitterLink = true;

            // have a webview setup here
            twitterWebView = new WebView(BanterApplication.getInstance());

            // invisible webview - it does the work of rendering but not actually drawing the web view
            twitterWebView.setVisibility(View.GONE);

            // standard webview setup
            WebSettings settings = twitterWebView.getSettings();
            settings.setJavaScriptEnabled(true);

            // set the layout of this thing to go under the message layout
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, R.id.message_layout);
            twitterWebView.setId(R.id.twitter_web_view);
            twitterWebView.setLayoutParams(lp);


            // basic web view client
            twitterWebView.setWebViewClient(new WebViewClient(){

                // This default client only records loading state; prepWebViewForTwitterLinks
                // replaces it once a callback and context are available.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // keep track of whether or not Twitter has finished loading its html to update
                    // the view
                    String prevUrl = (String)view.getTag(R.integer.last_url_key);
                    view.setTag(R.integer.last_url_key, url);
                    if (prevUrl != null) {
                        // A request that follows one to the jot URL is taken as the signal that
                        // the embed has finished rendering.
                        if (prevUrl.contains("https://twitter.com/i/jot")) {
                            twitterFinishedLoading = true;
                        }
                    }

                    return super.shouldInterceptRequest(view, url);
                }
            });

            // parse out the twitter url to pull out the tweet
            // TODO: look at the pattern capturing for the whole regex
            String twitterLink = m.group();
            Uri twitterUri = Uri.parse(twitterLink);
            // The last path segment of a status link is the numeric tweet id, for example 123 in
            // /someone/status/123.
            final String tweetId = twitterUri.getLastPathSegment();

            final String url = String.format(TWITTER_API_URL_FORMAT, tweetId);

            // this is an anonymous async task -- do the work then update the web view on the main thread
            new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void[] params) {
                    String html = null;
                    try {
                        // todo: pull out this http networking stuff
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpResponse httpResponse;

                        HttpGet request = new HttpGet(url);
                        httpResponse = httpClient.execute(request);
                        String responseBody = parseResponseBody(httpResponse.getEntity());

                        JSONObject t = new JSONObject(responseBody);
                        html = t.getString("html");
                    } catch (Exception exception) {

                    }

                    return html;
                }

                @Override
                protected void onPostExecute(String result) {
                    twitterHtml = result;
                    twitterWebView.loadDataWithBaseURL("https://twitter.com", result, "text/html", "UTF-8", null);
                }
            }.execute(null, null, null);
        }
    }

    private void prepWebViewForTwitterLinks(final Context context) {
        if (context != null) {
            twitterWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                    // keep track of whether or not Twitter has finished loading its html to update
                    // the view
                    String prevUrl = (String) view.getTag(R.integer.last_url_key);
                    view.setTag(R.integer.last_url_key, url);
                    if (prevUrl != null) {
                        // Taps inside the embed show up as client_event or intent requests; these
                        // run off the main thread, so stopping the load and starting the browser
                        // go through runOnUiThread.
                        if (prevUrl.contains("client_event") || url.contains("https://twitter.com/intent/")) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // don't actually load it
                                    view.stopLoading();

                                    // open it in the browser
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(url);
                                    i.setData(uri);
                                    context.startActivity(i);
                                }
                            });
                        } else if (prevUrl.contains("https://twitter.com/i/jot")) {
                            twitterFinishedLoading = true;

                            if (twitterHtmlDownloadCallback != null) {
                                ((Activity) context).runOnUiThread(twitterHtmlDownloadCallback);
                            }
                        }
                    }

                    return super.shouldInterceptRequest(view, url);
                }
            });
        }
    }

    public boolean isTwitterFinishedLoading() {
        return twitterFinishedLoading;
    }

    /**
     * Lines are joined without separators, which is enough for a single JSON body; on a read error
     * the partial text is returned.
     */
    private String parseResponseBody(HttpEntity entity)  {
        StringBuilder builder = new StringBuilder();

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(entity.getContent()), 65728);
            String line;
            while((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Appends rather than replaces, so calling this twice duplicates the entries.
     */
    public void setMetaData(ArrayList<MetaData> metaData) {
        metaDataList.addAll(metaData);
    }
}
