/*
 * Redeems an invite code through the protected-membership endpoint. On success, the "data" map of
 * the reply becomes a Topic, which is added to the shared BanterCache and then passed to the
 * optional callback. Errors are forwarded unchanged with their text and payload.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.models.BanterCache;
import me.banter.android.models.Topic;

public class ProtectedMembershipCreateRequest extends Request {

	public interface Response {
		void onSuccess(Topic topic);
        void onError(String error, String payload);
	}

	private String mInviteCode;

    private Response mResponse;
	
	public ProtectedMembershipCreateRequest(String inviteCode, Response response) {
		mInviteCode = inviteCode;
		mResponse = response;
	}
	
	@Override
	public String getEndpoint() {
		return "account/protected_memberships.create";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("invite_code", mInviteCode);
		return params;
	}

	@Override
	public void onResult(Object obj) {
		Map<String, Object> response = (Map<String, Object>) obj;
        Map<Object, Object> raw = (Map<Object, Object>) response.get("data");
        Topic t = new Topic(raw);
        // The topic is cached before the callback runs, so a listener that reads BanterCache
        // already finds it.
        BanterCache.getInstance().addTopicToCache(t);
        // When no Response was given, the topic is still built and cached, and only the callback
        // is skipped.
        if (mResponse != null) {
            mResponse.onSuccess(t);
        }
	}

    @Override
    public void onError(String error, String payload) {
        if (mResponse != null) {
            mResponse.onError(error, payload);
        }
    }
}
