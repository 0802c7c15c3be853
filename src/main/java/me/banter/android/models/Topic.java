/*
 * Models a topic or room from the server, plus two local-only values: the favorite flag and the
 * last viewed time. The map constructor and updateServerInfo share one parsing path, so a refresh
 * overwrites the server fields but keeps the local ones. setIsFavorite also notifies BanterCache.
 */
package me.banter.android.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Topic {
    private int id;
    private String name;
    private boolean isFavorite;
    private boolean hasChildren;
    private int memberCount;
    private String iconUri;
    private String productUrl;
    private Boolean isProtected;
    private ArrayList<User> moderators;
    private long lastViewedTimestamp = 0L;
    /**
     * -1 marks a topic with no location session count, and isNearbyRoom tests for it.
     */
    private int mLocationSessionCount = -1;

    /**
     * Builds a topic from local data only, leaving the server fields at their defaults and
     * moderators null until updateServerInfo runs.
     */
    public Topic(int id, String topicName, long lastViewedTimestamp, boolean isFavorite) {
        this.id = id;
        this.name = topicName;
        this.lastViewedTimestamp = lastViewedTimestamp;
        this.isFavorite = isFavorite;
    }

    public Topic(Map<Object, Object> data) {
        updateServerInfo(data);
    }

    public void updateServerInfo(Map<Object, Object> data) {
        this.name = (String)data.get("name");
        this.id = ((Number)data.get("id")).intValue();
        this.memberCount = ((Number)data.get("member_count")).intValue();
        // A missing or null has_children throws NullPointerException when unboxed, while a missing
        // protected key leaves isProtected null.
        this.hasChildren = (Boolean)data.get("has_children");
        this.iconUri = (String)data.get("icon_uri");
        this.productUrl = (String)data.get("product_url");
        this.isProtected = (Boolean)data.get("protected");
        ArrayList<Map<Object,Object>> mods = (ArrayList<Map<Object, Object>>)data.get("moderators");
        // A missing moderators key yields an empty list, so getModerators is non-null after any
        // server update.
        if (mods == null) {
            this.moderators = new ArrayList<>();
        } else {
            // Wrapped in a new ArrayList because the field is typed ArrayList while parseRawList
            // returns List.
            this.moderators = new ArrayList<>(User.parseRawList(mods));
        }

        // this property is only available for watched rooms with location sessions
        // and it will always be a present value if it does exist
        if (data.containsKey("location_session_count")) {
            // When the key is absent the previous count is kept, so a refresh without it does not
            // turn a nearby room back into a regular one.
            mLocationSessionCount = ((Number)data.get("location_session_count")).intValue();
        }
    }

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getAvatarUri() {
        return iconUri;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public Boolean isProtected() {
        return isProtected;
    }

    public Boolean isFavorited() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;

        // Every call, even one with an unchanged value, is pushed to the shared cache.
        BanterCache.getInstance().favoriteUpdate(this);
    }

    public List<User> getModerators() {
        return moderators;
    }

    public void setLastViewedTimestamp(long timeMillis) {
        this.lastViewedTimestamp = timeMillis;
    }

    public long getLastViewedTimestamp() {
        return this.lastViewedTimestamp;
    }

    public String toString() {
        return String.format("[topic] %s id: %d protected: %s", this.name, this.id, this.isProtected);
    }

    public boolean isNearbyRoom() {
        return mLocationSessionCount != -1;
    }

    public int getLocationSessionCount() {
        return mLocationSessionCount;
    }
}
