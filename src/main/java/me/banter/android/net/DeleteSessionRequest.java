/*
 * Ends the current session on the server. No parameters are sent, the reply is ignored, and the
 * listener, which must be non-null, gets onSuccess or onError without details.
 */
package me.banter.android.net;

import java.util.Map;

public class DeleteSessionRequest extends Request
{
     private Response mResponse;

     public DeleteSessionRequest(Response response)
     {
         mResponse = response;
     }

    @Override
    public String getEndpoint()
    {
        return "account/session.delete";
    }

    @Override
    public Map<Object, Object> getParams()
    {
        // Returns null rather than an empty map because there is nothing to send.
        return null;
    }

    @Override
    public void onResult(Object obj)
    {
         mResponse.onSuccess();
    }

    @Override
    public void onError(String error, String payload)
    {
        mResponse.onError();

    }

    public interface Response
    {
        void onSuccess();
        void onError();
    }
}
