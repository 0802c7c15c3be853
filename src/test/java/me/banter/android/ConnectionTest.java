package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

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
}
