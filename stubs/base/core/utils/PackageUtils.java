// Stand-in for the maker's SDK package helpers, which no registry serves: reads this app's
// manifest and the PackageManager.
package base.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    /** The keyboard app's package, from the manifest's keyboard_package meta-data. */
    public static String getKeyboardPackageName(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("keyboard_package");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    /** The package's versionCode, or -1 where it is not installed. */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
