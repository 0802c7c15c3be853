/*
 * Builds invite records for a topic from server-decoded maps and exposes them through read-only
 * getters. parseRawList sends each raw entry through the constructor and keeps the input order.
 */
package me.banter.android.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProtectedInvite {
    private int id = 0;
    private int topicId = 0;
    private long createdBy = 0L;
    private String inviteCode = "";
    private String url = "";
    private long createdAt = 0L;

    /**
     * Every numeric key must be present, because a missing one makes the Number cast unbox null
     * and throw NullPointerException. A missing invite_code or url leaves that string null and
     * replaces the "" default.
     */
    public ProtectedInvite(Map<Object, Object> roomDataRaw) {
        id = ((Number)roomDataRaw.get("id")).intValue();
        topicId = ((Number)roomDataRaw.get("topic_id")).intValue();
        createdBy = ((Number)roomDataRaw.get("created_by")).longValue();
        inviteCode = (String)roomDataRaw.get("invite_code");
        url = (String)roomDataRaw.get("url");
        createdAt = ((Number)roomDataRaw.get("created_at")).intValue();
    }

    public static List<ProtectedInvite> parseRawList(List<Map<Object,Object>> invitesInfoList) {
        // Sized to the input so the list does not grow while it fills; an empty input gives an
        // empty list.
        ArrayList<ProtectedInvite> tmp = new ArrayList<ProtectedInvite>(invitesInfoList.size());
        for (Map<Object,Object> roomDataRaw : invitesInfoList) {
            ProtectedInvite ri = new ProtectedInvite(roomDataRaw);
            tmp.add(ri);
        }
        return tmp;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public int getTopicId() {
        return topicId;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getUrl() {
        return url;
    }

    public String toString() {
        return String.format("[ProtectedInvite] id: %d topicId: %d createdBy: %d inviteCode: %s url: %s createdAt: %d",
                id, topicId, createdBy, inviteCode, url, createdAt);
    }
}
