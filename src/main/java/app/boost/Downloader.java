/*
 * Runs a blocking OkHttp GET for the task's URL and streams the body into the task's file. The
 * listener is called in order: onStart, any number of onProgress, then onComplete or onError.
 * setListener must be called before start, because every step calls the listener directly. Any
 * throwable, including a non-success status, deletes the file and then reaches onError.
 */
package app.boost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one task's URL straight into its file path on the calling thread, reporting the
 * progress in percent when the server sends a length. A failed download removes the partial file.
 */
public class Downloader {

    public interface ProgressListener {
        void onStart();

        void onProgress(float progress);

        void onComplete();

        void onError(Throwable throwable);
    }

    private final DownloadTask task;
    private ProgressListener listener;

    public Downloader(DownloadTask task) {
        this.task = task;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void start() {
        listener.onStart();
        File file = new File(task.filePath);
        try {
            Request request = new Request.Builder().url(task.url).build();
            Response response = HttpClient.getOkHttpClient().newCall(request).execute();
            // A non-success status becomes an IOException, so it takes the same delete-and-report
            // path as a network error.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("download failed, responseCode:" + response.code() + " url:" + task.url);
            }
            // OkHttp gives -1 when the server sends no length, so the check below skips progress
            // instead of dividing by it.
            long total = response.body().contentLength();
            // Creates any missing folders so the FileOutputStream can open the file.
            file.getParentFile().mkdirs();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Percent from 0 to 100, reported after every buffer: 4096 of 16384 bytes
                        // gives 25.0.
                        listener.onProgress(done * 100f / total);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            listener.onComplete();
        } catch (Throwable t) {
            // Runs for every failure, including one thrown by a listener, so no partial file is
            // left to be taken for a complete one.
            file.delete();
            listener.onError(t);
        }
    }
}
