/*
 * Appends each message as one line to a daily file under the external storage root, opening and
 * closing the file for every message.
 */
package app.boost;

import android.os.Environment;

import com.talrobex.dualspacepro.base.AppEnvironment;
import com.talrobex.framework.utils.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writers that keep the log.
 */
public class LogWriters {

    /**
     * Appends each message to a file per day, superboost/log/yyyy-MM-dd.log on external storage.
     */
    public static class FileLogWriter implements LogSupport.LogWriter {

        @Override
        public synchronized void write(Logger.LogLevel level, String tag, String message) {
            File dir = new File(Environment.getExternalStorageDirectory(), AppEnvironment.StoragePaths.LOG_DIR);
            // When the folder is missing and can't be made, the message is dropped without notice.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            Date now = new Date();
            // Example line: "14:03:07.125 WARN/Logger AppTasks: update download failed", with the
            // level printed by its enum name.
            String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)
                    + " " + level + "/" + tag + " " + message + "\n";
            // true opens the file in append mode, so each day's file grows across runs.
            try (OutputStream out = new FileOutputStream(new File(dir, DateUtils.formatDate(now) + ".log"), true)) {
                out.write(line.getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
