/*
 * Maps a download URL to its cache path inside the app's private files folder, and holds the one
 * fixed APK URL.
 */
package app.boost;

import android.net.Uri;

import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.base.AppEnvironment;

import java.io.File;

/**
 * Where downloaded APKs are kept: one file per URL, named after the URL's last path segment.
 */
public class FileNames {

    /**
     * The WhatsApp system copy that AppDownloader fetches.
     */
    public static final String WHATSAPP_URL = "https://cdn.example/hw/download/whats.apk";

    /**
     * The folder is created when missing, so the file can be written at once. Example:
     * ".../whats.apk" gives files/superboost/apk/whats.apk.
     */
    public static String getCachedFile(String url) {
        File dir = new File(SuperBoostApplication.getInstance().getFilesDir(), AppEnvironment.StoragePaths.APK_DIR);
        dir.mkdirs();
        // Only the last segment counts, so two URLs ending in the same name share one file; Uri
        // keeps the query string out of the path segment.
        return new File(dir, Uri.parse(url).getLastPathSegment()).getAbsolutePath();
    }
}
