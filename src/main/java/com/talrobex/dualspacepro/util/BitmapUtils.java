/*
 * Static helpers that turn drawables into bitmaps, shrink bitmaps by JPEG re-encoding and
 * downsampled decoding, write them to files and rescale them with a matrix. compressAndDownsample
 * passes its decoded result on to compressToLimit. The two scaling helpers recycle their input
 * when they return a new bitmap, so callers must switch to the returned one.
 */
package com.talrobex.dualspacepro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static Bitmap drawableToBitmap(Drawable drawable) {

        // A bitmap-backed drawable hands back its own bitmap, so changing or recycling the result
        // affects the drawable.
        if(drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null){
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap;
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0){
            // 无固有尺寸时使用1x1的bitmap
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }else{
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds match the bitmap so the drawable fills the whole canvas; a drawable with no
        // intrinsic size fills the single pixel.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap compressToLimit(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Quality runs 100, then 90, 80, 70, 60 and 50 while the output is over 100 KB. After the
        // 50 pass, quality drops to 40 and the loop ends, so the result can still exceed 100 KB.
        // Decoding the JPEG drops any transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int quality = 90;
        while ((baos.toByteArray().length / 1024) > 100) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
            if(quality < 50){
                break;
            }
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(bis, null, null);

        return bitmap;
    }


    public static Bitmap compressAndDownsample(Bitmap bitmap){
        int defaultDownsampleRatio = 126;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if(baos.toByteArray().length / 1024 > 1024){
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        }

        ByteArrayInputStream inputBAIS = new ByteArrayInputStream(baos.toByteArray());
        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This decode only fills outWidth and outHeight and consumes the stream, so the real
        // decode opens a new stream over the same bytes.
        BitmapFactory.decodeStream(inputBAIS, null, options);
        options.inJustDecodeBounds = false;

        // Height over 126, truncated: 1000 px gives 7, which the decoder rounds down to the power
        // of two 4. Anything under 126 px gives 0, which is clamped to 1.
        int sampleSize = (int) (options.outHeight / (float) defaultDownsampleRatio);
        options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
        Bitmap b = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, options);
        return compressToLimit(b);
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, String fileName, Bitmap.CompressFormat format){
        File f = new File(path, fileName);
        FileOutputStream fos = null;
        boolean result = false;
        try {
            fos = new FileOutputStream(f);

            bitmap.compress(format, 100, fos);
            // Stays false only when opening or writing the file throws, for example when the
            // directory does not exist.
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    public static Bitmap scaleToSize(Bitmap bitmap, int width, int height) {
        if(bitmap == null){
            return null;
        }
        Bitmap target;
        int sHeight = bitmap.getHeight();
        int sWidth = bitmap.getWidth();
        Matrix matrix = new Matrix();
        // Each axis has its own factor, so the aspect ratio is not kept: 200x100 to 100x100 gives
        // sx 0.5 and sy 1.0.
        float sx = ((float) width/sWidth);
        float sy = ((float) height/sHeight);
        matrix.postScale(sx, sy);
        // The source is recycled afterwards, unless createBitmap returned it, so callers must not
        // use it again.
        target = Bitmap.createBitmap(bitmap, 0, 0, sWidth, sHeight, matrix, false);
        if(!target.equals(bitmap) && !bitmap.isRecycled()){
            bitmap.recycle();
        }
        return target;
    }


    public static Bitmap scaleByFactor(Bitmap bitmap, float scale){
        if(bitmap == null){
            return null;
        }
        Bitmap target;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // One factor for both axes keeps the aspect ratio, so 0.5 turns 200x100 into 100x50.
        matrix.preScale(scale, scale);
        target = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        if(!target.equals(bitmap)){
            bitmap.recycle();
        }
        return target;
    }
}
