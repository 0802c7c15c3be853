/*
 * Global settings; API_ENDPOINT is non-final and starts at the production endpoint.
 */
package me.banter.android;

import me.banter.android.net.API;

public class Configuration {

    public static API.Endpoint API_ENDPOINT = API.PRODUCTION_ENDPOINT;
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    public static final int APP_QUIT_TIMEOUT_MS = 60 * 1000; // 1 minute
}
