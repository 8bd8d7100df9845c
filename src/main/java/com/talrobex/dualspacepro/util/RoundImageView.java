/*
 * Image view that clips its drawing to a path with rounded top corners and square bottom corners.
 */
package com.talrobex.dualspacepro.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RoundImageView extends AppCompatImageView {
    public RoundImageView(Context context) {
        this(context, null);
        initLayerType(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initLayerType(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayerType(context,attrs);
    }

    private void initLayerType(Context context, AttributeSet attributeSet) {
        // Path clipping is not supported under hardware acceleration before API 18, so those
        // versions draw in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
             setLayerType(LAYER_TYPE_SOFTWARE, null);//低版本使用软件绘制
    }

    float viewWidth;
    float viewHeight;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size is cached at layout time and read by onDraw to build the clip path.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    /**
     * 顶部圆角的大小。
     */
    private static final int CORNER_RADIUS = 15;
    @Override
    protected void onDraw(Canvas canvas) {
        // A view narrower than 12 px or no taller than 12 px draws without clipping.
        if (viewWidth < 12 || viewHeight <= 12) {
            super.onDraw(canvas);
        } else {
            // 使用Path裁剪出顶部圆角
            Path path = new Path();
            path.moveTo(CORNER_RADIUS, 0);
            path.lineTo(viewWidth - CORNER_RADIUS, 0);
            path.quadTo(viewWidth, 0, viewWidth, CORNER_RADIUS);
            // The bottom corners use a radius of 0, so those quadTo calls end where they start and
            // the bottom stays square; the top corners bend over 15 px.
            path.lineTo(viewWidth, viewHeight - 0);
            path.quadTo(viewWidth, viewHeight, viewWidth - 0, viewHeight);
            path.lineTo(0, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - 0);
            path.lineTo(0, CORNER_RADIUS);
            path.quadTo(0, 0, CORNER_RADIUS, 0);
            canvas.clipPath(path);

            super.onDraw(canvas);
        }


    }

}
