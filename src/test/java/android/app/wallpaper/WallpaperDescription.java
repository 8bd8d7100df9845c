package android.app.wallpaper;

/**
 * Test-classpath shim, not app code: Robolectric 4.18.1's WallpaperManager shadow names this
 * Android 16 class, which the SDK 35 android-all jar lacks, so WallpaperManager could not load.
 */
public final class WallpaperDescription {
}
