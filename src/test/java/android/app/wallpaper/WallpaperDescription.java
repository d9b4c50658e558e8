// For the host only: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in
// methods that SDK 35 never calls, and without it WallpaperManager can't load on SDK 35.
package android.app.wallpaper;

/**
 * Empty: only the class has to exist for loading.
 */
public class WallpaperDescription {
}
