/*
 * Copies one file byte for byte through an 8 KB buffer, and closes both streams even when a read
 * or write fails.
 */
package app.boost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {

    /**
     * The target's folder must exist; an existing target is overwritten.
     */
    public static void copyFile(File from, File to) throws IOException {
        // The output is opened after the input, so a missing source throws before the target is
        // truncated.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }
}
