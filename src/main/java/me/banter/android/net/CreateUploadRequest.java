/*
 * Asks the server for an upload slot for content of a given MIME type. The reply's "data" map
 * supplies an upload URL and an id, both read as strings, which go to the listener. Errors are
 * only logged, and the listener has no error callback.
 */
package me.banter.android.net;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CreateUploadRequest extends Request {

    String mMimeType;
    Response mResponse;

    public CreateUploadRequest(String mimeType, Response response) {
        mMimeType = mimeType;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "upload.create";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("mime_type", mMimeType);
        return params;
    }

    @Override
    public void onResult(Object obj) {
        Map<Object, Object> response = (Map<Object, Object>) obj;
        // The map cast is unchecked; each value is cast to String at the onSuccess call below, so
        // a non-string value there throws ClassCastException.
        Map<String, String> raw = (Map<String, String>) response.get("data");
        Log.d("lmt", "upload url event ready!");
        mResponse.onSuccess(raw.get("upload_url"), raw.get("id"));
    }

    @Override
    public void onError(String error, String info) {
        Log.d("lmt", "errorrrrss");
    }

    public interface Response {
        void onSuccess(String uploadUrl, String id);
    }
}
