// Stand-in for the maker's analytics SDK, which no registry serves: instead of sending events to
// the analytics service, it writes each one to the log (tag "EventLogger"), params as JSON.
package base.core.analytics;

import android.content.Context;
import android.util.Log;

import base.kit.data.EventParams;

public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void init(Context context, String appKey, String appSecret) {
        Log.i(TAG, "init " + appKey);
    }

    public static void logEvent(Context context, String event, String packageName, EventParams.Builder params) {
        Log.i(TAG, event + " " + packageName + (params == null ? "" : " " + params));
    }

    public static void logAction(Context context, String category, String action) {
        Log.i(TAG, category + " " + action);
    }
}
