// Stand-in for the Facebook SDK's AppEventsLogger: logs app activations via android.util.Log.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i("AppEventsLogger", "activateApp " + context.getPackageName() + " appId=" + applicationId);
    }
}
