// Stand-in for the support library's MultiDexApplication, which Maven Central does not serve: the
// JVM needs no multidex set-up, so it is a plain Application.
package android.support.multidex;

import android.app.Application;

/**
 * Unlike the support library class, attachBaseContext does not call MultiDex.install here.
 */
public class MultiDexApplication extends Application {
}
