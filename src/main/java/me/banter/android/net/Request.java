/*
 * Base class for every API call. Subclasses supply the endpoint name, the parameter map, and the
 * result and error handlers, and execute hands the request to the API singleton's queue. compareTo
 * ranks each TopicsJoinRequest ahead of every other request and treats all the rest as equal, so
 * any ordering by compareTo puts joins first.
 */
package me.banter.android.net;

import java.util.Map;

public abstract class Request implements Comparable<Request> {
    private long requestTime;

    public abstract String getEndpoint();
    public abstract Map<Object, Object> getParams();
    public abstract void onResult(Object result);
    public abstract void onError(String error, String payload);

    public void execute() {
        API.getInstance().queueRequest(this);
    }

    @Override
    public int compareTo(Request request) {
        // Keep join requests at the top of the list.
        if (this instanceof TopicsJoinRequest) {
            if (request instanceof TopicsJoinRequest) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return request instanceof TopicsJoinRequest ? 1 : 0;
        }
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public long getRequestTime() {
        return requestTime;
    }
}
