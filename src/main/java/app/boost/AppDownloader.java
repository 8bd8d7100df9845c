/*
 * Passes one APK request to DownloadManager, which decides whether to fetch it or reuse a file;
 * the lowest version it will reuse is the update version stored in AppPrefs.
 */
package app.boost;

/**
 * Fetches the WhatsApp system copy, the one APK a clone is installed from instead of the
 * device's copy. A file already on disk is reused when it is at least the version the server
 * last reported.
 */
public class AppDownloader {
    private static final AppDownloader instance = new AppDownloader();

    public static AppDownloader getInstance() {
        return instance;
    }

    /**
     * The callback's onFinished gets the APK's path.
     */
    public void download(DownloadManager.DownloadCallback callback) {
        DownloadManager manager = DownloadManager.getInstance();
        // Passing false for forceRedownload lets a file already on disk be reused instead of
        // fetched again.
        manager.startApkDownload(manager.obtainApkTask("com.whatsapp", FileNames.WHATSAPP_URL,
                AppPrefs.getUpdateWhatsappVersion(), false, callback));
    }
}
