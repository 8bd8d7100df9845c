/*
 * Holds two blurred wallpaper bitmaps. The first is the device's current wallpaper, filled once by
 * preload and published through volatile fields so that other threads see it. The second is the
 * built-in wallpaper, made lazily under the instance lock the first time it is asked for. Both
 * come from loadBlurred, which draws the wallpaper drawable into a bitmap and blurs it.
 */
package app.boost;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.util.BitmapUtils;
import com.talrobex.dualspacepro.util.RenderScriptBlur;

/**
 * The blurred device wallpaper shown behind the app's screens. preload runs at process start off
 * the main thread; until it has a bitmap, screens fall back to the blurred built-in wallpaper.
 */
public class BackgroundCache {

    private static final float BLUR_RADIUS = 25f;

    private static final BackgroundCache instance = new BackgroundCache();

    /** 壁纸已加载 */
    public volatile boolean wallpaperReady;
    private volatile Bitmap bitmap;
    private Bitmap defaultBitmap;

    public static BackgroundCache getInstance() {
        return instance;
    }

    private BackgroundCache() {
    }

    public void preload() {
        bitmap = loadBlurred(false);
        // wallpaperReady is written after bitmap, so a reader that sees it true also sees the
        // bitmap; a failed load leaves it false.
        wallpaperReady = bitmap != null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The lock keeps two first callers from both blurring; after that the bitmap is kept for the
     * life of the process.
     */
    public synchronized Bitmap getDefaultBitmap() {
        if (defaultBitmap == null) {
            defaultBitmap = loadBlurred(true);
        }
        return defaultBitmap;
    }

    /**
     * Reading the current wallpaper can need the storage permission, so a SecurityException just
     * leaves no bitmap. When the blur gives null, the sharp wallpaper is used.
     */
    private static Bitmap loadBlurred(boolean builtIn) {
        Context context = SuperBoostApplication.getInstance();
        try {
            WallpaperManager manager = WallpaperManager.getInstance(context);
            Drawable drawable = builtIn ? manager.getBuiltInDrawable() : manager.getDrawable();
            // Without a wallpaper drawable there is nothing to blur, so null is returned and
            // callers keep their fallback.
            if (drawable == null) {
                return null;
            }
            Bitmap source = BitmapUtils.drawableToBitmap(drawable);
            Bitmap blurred = RenderScriptBlur.blur(context, source, BLUR_RADIUS);
            return blurred != null ? blurred : source;
        } catch (SecurityException e) {
            Logger.trace(e);
            return null;
        }
    }
}
