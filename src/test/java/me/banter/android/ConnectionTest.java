package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import me.banter.android.models.BanterCache;
import me.banter.android.models.User;
import me.banter.android.net.API;
import me.banter.android.net.CreateSessionRequest;

public class ConnectionTest extends AppTestCase {

    @Test
    public void signUpStoresTheSessionAndWrongPasswordIsRefused() {
        User user = signUp("alice", "secret1");
        BanterApplication app = BanterApplication.getInstance();
        assertEquals(user.getId(), app.getUserId());
        assertEquals("alice", app.getUserName());
        assertNotNull(app.getToken());

        final String[] error = new String[1];
        new CreateSessionRequest("alice", "wrong", new CreateSessionRequest.Response() {
            @Override
            public void onSuccess(User u) {
            }

            @Override
            public void onError(String e) {
                error[0] = e;
            }
        }).execute();
        waitFor(() -> error[0] != null);
        assertEquals("unauthorized", error[0]);
    }

    @Test
    public void pushesOnTheUserChannelReachTheApp() throws Exception {
        User user = signUp("alice", "secret1");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        Map<String, Object> conversation = bob.call("account/conversations.create",
                OtherUser.map("member_ids", Arrays.asList(user.getId())));
        int id = ((Number) conversation.get("id")).intValue();
        waitFor(() -> BanterCache.getInstance().getConversationFromId(id) != null);
        bob.close();
    }
}
