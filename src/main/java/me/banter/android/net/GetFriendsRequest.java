/*
 * Loads the account's friend list and hands it to the listener as User objects, parsed by
 * User.parseRawList from the reply's "data" entry. Errors are swallowed, so the listener hears
 * nothing on failure. On success the listener must be non-null.
 */
package me.banter.android.net;

import java.util.List;
import java.util.Map;

import me.banter.android.models.User;

public class GetFriendsRequest extends Request
{
     private Response mResponse;

     public GetFriendsRequest(Response response)
     {
         mResponse = response;
     }

    @Override
    public String getEndpoint()
    {
        return "account/friends.find";
    }

    @Override
    public Map<Object, Object> getParams()
    {
        // No parameters are sent with this request.
        return null;
    }

    @Override
    public void onResult(Object obj)
    {
        Object data = ((Map)obj).get("data");

        List<User> friends = User.parseRawList((List)data);
        mResponse.onSuccess(friends);
    }

    @Override
    public void onError(String error, String info)
    {

    }

    public interface Response
    {
        void onSuccess(List<User> friends);
    }
}
