/*
 * Uploads a file in two steps. First, CreateUploadRequest obtains an upload URL and id for the
 * content type. Then a new background thread PUTs the file's bytes to that URL. Only on HTTP 200
 * does it call upload.update with the id and status "completed", and the "access_url" from that
 * reply goes to the callback. Every other outcome ends without a callback.
 */
package me.banter.android.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Upload {

    public interface Response {
        void onUploadComplete(String uri);
    }

    public Upload() {
        BusProvider.getBus().register(this);
    }

    private File mFile;
    private String mContentType;
    private Response mResponseCallback;

    /**
     * Use one instance per upload: the file, type and callback live in fields that the later
     * thread reads, so a second call before the PUT starts replaces them.
     */
    public void upload(File file, String contentType, Response callback) {
        mFile = file;
        mContentType = contentType;
        mResponseCallback = callback;

        new CreateUploadRequest(contentType, new CreateUploadRequest.Response() {
            @Override
            public void onSuccess(final String url, final String id) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InputStream is = null;
                        try {
                            is = new FileInputStream(mFile);
                            HttpPut httpPut = new HttpPut(url);
                            // Declares the content length as the file's size, so the body is sent
                            // with a known length rather than chunked.
                            httpPut.setEntity(new InputStreamEntity(is, mFile.length ()));
                            HttpClient httpClient = new DefaultHttpClient();
                            httpPut.addHeader("Content-type", mContentType);

                            HttpResponse response = httpClient.execute(httpPut);
                            // Only status 200 counts. Any other code, including other 2xx codes,
                            // ends with no update call and no callback.
                            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("id", id);
                                params.put("status", "completed");
                                API.getInstance().apiCall("upload.update", params, new WampClient.CallHandler() {
                                    @Override
                                    public void onResult(Object result) {
                                        // The reply's "data" map holds the final "access_url",
                                        // which is the value the callback receives.
                                        Map<String, String> data = (Map<String, String>) ((Map<String, Object>) result).get("data");
                                        if (mResponseCallback != null) {
                                            mResponseCallback.onUploadComplete(data.get("access_url"));
                                        }
                                    }

                                    @Override
                                    public void onError(String error, String payload) {

                                    }
                                });
                            }
                        } catch (IOException ignored) {
                        } finally {
                            // The stream is closed whether the PUT succeeded, failed or threw, and
                            // any failure to close it is ignored.
                            try {
                                if (is != null) is.close();
                            } catch (IOException ignored) {}
                        }
                    }
                }).start();
            }
        }).execute();

    }

}
