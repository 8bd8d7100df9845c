/*
 * Blurs a bitmap with the RenderScript intrinsic blur and returns a new bitmap. The result is null
 * when the platform is older than API 17 or when any step throws.
 */
package com.talrobex.dualspacepro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import app.boost.Logger;

/**
 * RenderScript模糊
 */
public class RenderScriptBlur {
    // 如果发现性能出现问题，可以通过调整比例提高模糊性能，但效果会变差。
    private final static float BLUR_SCALE = 1f;

    /**
     * 通过RenderScript模糊一个bitmap.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, float radius) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return null;
        }
        Bitmap outBitmap = null;
        RenderScript rs = null;
        try {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * BLUR_SCALE), Math.round(bitmap.getHeight() * BLUR_SCALE), false);

            Bitmap blurredBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), scaledBitmap.getConfig());
            rs = RenderScript.create(context);
            // U8_4 means four 8-bit channels, matching ARGB_8888. The intrinsic accepts radii
            // above 0 up to 25; any other value throws here and the method returns null.
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, scaledBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, blurredBitmap);
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            // The pixels are copied out of the output allocation into blurredBitmap before finally
            // destroys the context.
            tmpOut.copyTo(blurredBitmap);
            outBitmap = blurredBitmap;
        } catch (Throwable e) {
            Logger.trace(e);
        } finally {
            // Destroying the context releases the script and allocations made on it.
            if (rs != null) {
                rs.destroy();
            }
        }
        return outBitmap;
    }
}
