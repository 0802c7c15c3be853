/*
 * Holds the JSON payload a call handler returns, set once at construction.
 */
package com.github.fenvavan.jawamp;

import com.google.gson.JsonElement;

public class CallResult {
    private JsonElement payload;

    public CallResult(JsonElement json) {
        payload = json;
    }

    public JsonElement getPayload() {
        return payload;
    }
}
