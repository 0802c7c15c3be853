/*
 * Looks up the protected invite of a topic by "topic_id" and returns it as a ProtectedInvite built
 * from the reply's "data" map. It has the same shape as ProtectedInviteCreateRequest: the same
 * parameter, the same parsing, the same null-tolerant callbacks, and the error code plus info
 * passed through.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.models.ProtectedInvite;

public class ProtectedInviteFindRequest extends Request
{

    private int mTopicId;
    private Response mResponse;

    public ProtectedInviteFindRequest(int topicId, Response response)
    {
        mTopicId = topicId;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "topic/protected_invite.find";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("topic_id", mTopicId);
        return params;
    }

    @Override
    public void onResult(Object obj)
    {
        Map<Object, Object> response = (Map<Object, Object>)obj;
        // The reply must be a map whose "data" entry is a map; otherwise a ClassCastException is
        // thrown before the listener is reached.
        Map<Object, Object> data = (Map<Object, Object>)response.get("data");
        ProtectedInvite protectedInvite = new ProtectedInvite(data);
        if (mResponse != null)
        {
            mResponse.onSuccess(protectedInvite);
        }
    }

    @Override
    public void onError(String error, String info)
    {
        // The listener is optional; with none, errors are silently dropped.
        if (mResponse != null)
        {
            mResponse.onError(error, info);
        }
    }

    public interface  Response
    {
        void onSuccess(ProtectedInvite protectedInvite);
        void onError(String error, String message);
    }
}
