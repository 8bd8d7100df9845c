/*
 * Plain holders of one download's settings. The two subclasses each add the value that decides
 * whether a file already at filePath can be reused. The base constructor is package-private, so
 * code outside app.boost creates tasks only through the public subclass constructors.
 */
package app.boost;

/**
 * One download for DownloadManager: where from, where to, and who hears about it.
 */
public class DownloadTask {

    public final String id;
    public final String url;
    public final String filePath;
    public final boolean forceRedownload;
    /**
     * Not final, so the callback can be swapped after the task is built.
     */
    public DownloadManager.DownloadCallback callback;
    /**
     * Set and cleared by DownloadManager.enqueue on different threads.
     */
    public volatile boolean downloading;

    DownloadTask(String id, String url, String filePath, boolean forceRedownload,
                 DownloadManager.DownloadCallback callback) {
        this.id = id;
        this.url = url;
        this.filePath = filePath;
        this.forceRedownload = forceRedownload;
        this.callback = callback;
    }

    /**
     * A file already on disk is reused when its APK version is at least minVersionCode.
     */
    public static class ApkDownloadTask extends DownloadTask {
        /**
         * Compared with the version of the APK already on disk; AppTasks passes the server's
         * version code here.
         */
        public final long minVersionCode;

        public ApkDownloadTask(String id, String url, String filePath, boolean forceRedownload,
                               long minVersionCode, DownloadManager.DownloadCallback callback) {
            super(id, url, filePath, forceRedownload, callback);
            this.minVersionCode = minVersionCode;
        }
    }

    /**
     * A file already on disk is reused when expectedMd5 is empty or matches it.
     */
    public static class FileDownloadTask extends DownloadTask {
        public final String expectedMd5;

        public FileDownloadTask(String id, String url, String filePath, boolean forceRedownload,
                                String expectedMd5, DownloadManager.DownloadCallback callback) {
            super(id, url, filePath, forceRedownload, callback);
            this.expectedMd5 = expectedMd5;
        }
    }
}
