/*
 * Maps image names and URLs to absolute paths in one image cache directory that is chosen and
 * created on first use. External storage is used when storage permission is granted and it reports
 * free space; otherwise the app's internal files directory is used. The choice is kept in a static
 * field, so later permission or storage changes do not move it, and empty input yields an empty
 * path without touching the disk.
 */
package app.boost;

import android.text.TextUtils;

import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.util.StoragePaths;
import com.talrobex.dualspacepro.util.StorageUtils;
import com.talrobex.framework.utils.FileUtils;
import com.talrobex.framework.utils.HashUtils;

import java.io.File;

public class ImagePaths {
    
    //存储图片的目录
    private static String cachedDir = null;
    
    private static String resolveCacheDir() {
        String imageCacheDir;
        if (PermissionSettings.hasStoragePermission() && StorageUtils.getAvailableSize(StoragePaths.externalDir) > 0) {
            imageCacheDir = StoragePaths.externalDir + "/image";
        } else {
            imageCacheDir = new File(SuperBoostApplication.getInstance().getFilesDir(), "image").getAbsolutePath();
        }
        
        File imageCacheFile = new File(imageCacheDir);
        // A regular file already holding the directory name would block directory creation, so it
        // is deleted first.
        if (imageCacheFile.isFile()) {
            FileUtils.deleteFile(imageCacheFile);
        }
        
        FileUtils.createOrExistsDir(imageCacheDir);
        return imageCacheDir;
    }
    
    public static String hashedImagePath(final String imageUrl) {
        String imagePath = "";
        if (!TextUtils.isEmpty(imageUrl)) {
            // Naming by the MD5 of the URL maps the same URL to the same path every time.
            final String fileName = HashUtils.md5(imageUrl);
            if (cachedDir == null) {
                cachedDir = resolveCacheDir();
            }
            imagePath = new File(cachedDir, fileName).getAbsolutePath();
        }
        return imagePath;
    }
    
    public static String imagePath(final String fileName) {
        String imagePath = "";
        if (!TextUtils.isEmpty(fileName)) {
            if (cachedDir == null) {
                cachedDir = resolveCacheDir();
            }
            imagePath = new File(cachedDir, fileName).getAbsolutePath();
        }
        return imagePath;
    }
    
    /**
     * Same as imagePath but appends ".jpg", so "cover" becomes cover.jpg inside the cache
     * directory.
     */
    public static String jpgImagePath(final String fileName) {
        String imagePath = "";
        if (!TextUtils.isEmpty(fileName)) {
            if (cachedDir == null) {
                cachedDir = resolveCacheDir();
            }
            imagePath = new File(cachedDir, fileName + ".jpg").getAbsolutePath();
        }
        return imagePath;
    }
}
