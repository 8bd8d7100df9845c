/*
 * Runs APK and generic file downloads on a pool of three threads and reports their progress on the
 * main thread. Callers first obtain a task, cached per URL so repeated requests share one task and
 * only swap its callback, then pass it to startApkDownload or startFileDownload. Those methods
 * reuse an existing file when it passes a version-code or MD5 check, delete it otherwise, and hand
 * the task to enqueue. enqueue marks the task as downloading so it is not queued twice, and the
 * main-thread callbacks clear that flag when the download completes or fails.
 */
package app.boost;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.talrobex.dualspacepro.R;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.framework.utils.ContextUtils;
import com.talrobex.framework.utils.HashUtils;
import com.talrobex.framework.utils.NetworkUtils;
import com.talrobex.framework.utils.ThreadUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    
    static final String LOG_TAG = "DownloadMgr";
    public static final String TYPE_APK = "10001";
    public static final String TYPE_PACKAGE = "20001";
    public static final String TYPE_IMAGE = "20002";
    private static final int  MAX_THREADS = 3;
    
    /**
     * Download events arrive on the main thread, but onFinished for a reused file and onError when
     * offline run on the caller's thread. The loaded flag is true when an existing file was reused
     * and false after a fresh download.
     */
    public interface DownloadCallback {
        void onStart();
        
        void onProgressText(String text);
        
        void onFinished(String path, boolean loaded);
        
        void onError();
    }
    
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DownloadManager instance = null;
    /**
     * Keyed by download URL; nothing in this class removes entries, so a task object stays for the
     * life of the process and keeps its most recent callback.
     */
    private final Map<String, DownloadTask.ApkDownloadTask> apkTasks;
    private final Map<String, DownloadTask.FileDownloadTask> fileTasks;
    private ExecutorService executor;
    Handler mainHandler;
    
    private DownloadManager() {
        apkTasks = new ConcurrentHashMap<>();
        fileTasks = new ConcurrentHashMap<>();
        // At most three downloads run at once; further tasks wait inside the executor.
        executor = Executors.newFixedThreadPool(MAX_THREADS);
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Synchronized together with startFileDownload so file checks and deletions for concurrent
     * starts do not interleave. The cast throws ClassCastException for any task that is not an
     * ApkDownloadTask.
     */
    public synchronized void startApkDownload(final DownloadTask apkt) {
        DownloadTask.ApkDownloadTask task = (DownloadTask.ApkDownloadTask) apkt;
        File filePath = new File(apkt.filePath);
        // A forced download always removes the old file first.
        if (task.forceRedownload) {
            //强行下载
            if (filePath.exists()) {
                filePath.delete();
            }
        } else {
            //如果文件存在,检查版本号
            if (filePath.exists()) {
                final Context context = ContextUtils.getContext();
                PackageInfo packageInfo =
                        context.getPackageManager().getPackageArchiveInfo(apkt.filePath, PackageManager.GET_ACTIVITIES);
                // The file is reused only if it parses as an APK whose versionCode is at least
                // minVersionCode: file version 12 with minimum 10 is reused, version 9 is deleted
                // and fetched again, and an unparsable file gives null and is deleted too.
                if (packageInfo != null && packageInfo.versionCode >= task.minVersionCode) {
                    if (apkt.callback != null) {
                        apkt.callback.onFinished(apkt.filePath, true);
                    }
                    return;
        
                } else {
                    filePath.delete();
                }
            }
        }
        // Reached when the file was absent, forced out, or failed its check and was deleted.
        enqueue(apkt);
    }
    
    public synchronized void startFileDownload(final DownloadTask filet) {
        DownloadTask.FileDownloadTask task = (DownloadTask.FileDownloadTask) filet;
        File filePath = new File(filet.filePath);
        
        if (task.forceRedownload) {
            //强行下载
            if (filePath.exists()) {
                filePath.delete();
            }
        } else {
            //如果文件存在,检查md5
            if (filePath.exists()) {
                // Without an expected MD5, any existing file counts as complete.
                if (TextUtils.isEmpty(task.expectedMd5)) {
                    if (filet.callback != null) {
                        filet.callback.onFinished(filet.filePath, true);
                    }
                    return;
        
                } else {
                    // A hash that differs from the expected one means a partial or changed file,
                    // so it is deleted before downloading again.
                    String fileMd5 = HashUtils.md5(filePath);
                    if (fileMd5.equals(task.expectedMd5)) {
                        if (filet.callback != null) {
                            filet.callback.onFinished(filet.filePath, true);
                        }
                        return;
        
                    } else {
                        filePath.delete();
                    }
                }
            }
        }
        enqueue(filet);
    }
    
    /**
     * 获得一个ApkDownloadTask
     * @param id 包名或id
     * @param url 下载路径
     * @param versionCode 验证版本号
     * @param redownload 是否重新下载
     * @param callback DownloadCallback
     * @return DownloadTask ApkDownloadTask
     */
    public DownloadTask obtainApkTask(final String id, final String url, final long versionCode,
                                      final boolean redownload, final DownloadCallback callback) {
        // One task per URL: a repeat call for the same URL returns the existing task, ignoring the
        // new id, versionCode and redownload values and replacing only the callback. The storage
        // path comes from FileNames.getCachedFile.
        DownloadTask.ApkDownloadTask task = apkTasks.get(url);
        if (task == null) {
            String path = FileNames.getCachedFile(url);
            task = new DownloadTask.ApkDownloadTask(id, url, path, redownload, versionCode, callback);
            apkTasks.put(url, task);
        } else {
            task.callback = callback;
        }
        return task;
    }
    
    /**
     * 获得一个FileDownloadTask
     * @param id 包名或id
     * @param url 下载路径
     * @param expectedMd5 检验的md5值
     * @param redownload 是否重新下载
     * @param callback DownloadCallback
     * @return DownloadTask FileDownloadTask
     */
    public DownloadTask obtainFileTask(final String id, final String url,
                                       final String expectedMd5, final boolean redownload,
                                       DownloadCallback callback) {
        DownloadTask.FileDownloadTask task = fileTasks.get(url);
        if (task == null) {
            // The file lives in the image cache directory, named by the MD5 of the URL.
            String path = ImagePaths.hashedImagePath(url);
            task = new DownloadTask.FileDownloadTask(id, url, path, redownload, expectedMd5, callback);
            fileTasks.put(url, task);
        } else {
            task.callback = callback;
        }
        return task;
    }
    
    /**
     * @param id id
     * @param url url
     * @param expectedMd5 校验文件
     * @param filePath 文件存储全路径
     * @param redownload 重新下载
     * @param callback callback
     * @return FileDownloadTask
     */
    public DownloadTask obtainFileTaskWithPath(final String id, final String url,
                                       final String expectedMd5, final String filePath,
                                       final boolean redownload,
                                       DownloadCallback callback) {
        // Shares fileTasks with obtainFileTask, so if a task for this URL already exists its
        // stored path is kept and filePath is ignored.
        DownloadTask.FileDownloadTask task = fileTasks.get(url);
        if (task == null) {
            task = new DownloadTask.FileDownloadTask(id, url, filePath, redownload, expectedMd5, callback);
            fileTasks.put(url, task);
        } else {
            task.callback = callback;
        }
        return task;
    }


    /**
     * A task already running is ignored. When offline, a toast is shown on the main thread and
     * onError is reported without queueing anything.
     */
    public void enqueue(final DownloadTask task) {
        if (task.downloading) {
            return;
        }
        
        if (!NetworkUtils.isConnected()) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SuperBoostApplication.getInstance(),
                            SuperBoostApplication.getInstance().getString(R.string.network_send_error),
                            Toast.LENGTH_SHORT).show();
                }
            });
            if (task.callback != null) {
                task.callback.onError();
            }
            return;
        }
        
        executor.execute(new Runnable() {
            // Last whole percent sent to the callback, used to drop updates that do not change the
            // integer value; for example 41.2 then 41.9 both become 41, so only the first is
            // reported.
            private int lastProgress = 0;
            
            @Override
            public void run() {
                Downloader downloader = new Downloader(task);
                downloader.setListener(new Downloader.ProgressListener() {
                    @Override
                    public void onStart() {
                        lastProgress = 0;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (task.callback != null) {
                                    task.callback.onStart();
                                }
                            }
                        });
                    }
                    
                    @Override
                    public void onProgress(final float progress) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (task.callback != null) {
                                    int p = (int) progress;
                                    if (p != lastProgress) {
                                        task.callback.onProgressText(String.valueOf(p));
                                    }
                                    lastProgress = p;
                                }
                            }
                        });
                    }
                    
                    @Override
                    public void onComplete() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared on the main thread before the callback runs, so the
                                // callback may enqueue the same task again.
                                task.downloading = false;
                                if (task.callback != null) {
                                    task.callback.onFinished(task.filePath, false);
                                }
                            }
                        });
                    }
                    
                    @Override
                    public void onError(Throwable throwable) {
                        Logger.debug("HUDEBUG_error", throwable.getMessage());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                task.downloading = false;
                                if (task.callback != null) {
                                    task.callback.onError();
                                }
                            }
                        });
                    }
                    
                });
                downloader.start();
            }
        });
        // Set on the calling thread right after submission; later enqueue calls for this task
        // return early until completion or an error clears the flag.
        task.downloading = true;
    }
}
