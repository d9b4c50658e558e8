// Stand-in for the maker's SDK activity tracker, which no registry serves: keeps the live
// activities and the current one.
package base.kit.common.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityTracker {
    private static final List<Activity> activities = new ArrayList<>();
    private static Activity current;

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void setup(Activity activity) {
        current = activity;
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
        if (current == activity) {
            current = null;
        }
    }
}
