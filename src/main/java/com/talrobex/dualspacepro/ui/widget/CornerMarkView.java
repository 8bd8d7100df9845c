/*
 * Draws a filled four-sided band and a line of text inside a square at the view's top-left, whose
 * side is the smaller of width and height. XML attributes are read in the two-argument constructor
 * and copied into two paints, and the chained setters later change the paints or the text and
 * invalidate. onDraw clamps cornerSize to half the square and draws the band. It then turns the
 * canvas about the square's centre by corner * 90 + 45 degrees to place the text, and flips it for
 * corners 1 and 2.
 */
package com.talrobex.dualspacepro.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talrobex.dualspacepro.R;

public class CornerMarkView extends View {

    /**
     * 角标位置，取值 0 ~ 3
     */
    private int corner;
    /**
     * 三角形直角边的长度
     */
    private int cornerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    /**
     * 三角形的角度画笔
     */
    private Paint cornerPaint;
    /**
     * 三角形的角度路径
     */
    private Path cornerPath;
    /**
     * 文字的大小
     */
    private int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());

    private int textColor = 0xffffffff;
    /**
     * 要显示的文字
     */
    private String text = "";
    /**
     * 画字的画笔
     */
    private TextPaint textPaint;

    /**
     * 角标的颜色
     */
    private int cornerColor = Color.RED;

    /**
     * 文字的边界
     * textPadding &lt; 0 时根据cornerSize计算文字位置
     * textPadding &gt;= 0 时根据textPadding值确定文字的边界
     */
    private int textPadding = -1;

    /**
     * Half the smaller side, set in onSizeChanged; 200 x 120 px gives 60, which is a 120 x 120
     * drawing square.
     */
    private int radius;


    public CornerMarkView(Context context) {
        this(context, null);
    }

    public CornerMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before initPaints, which copies cornerColor, textColor and textSize into the
        // paints once.
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CornerMarkView, 0, 0);

        // Only attributes present in the XML are visited, so absent ones keep their field
        // initializer values.
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int index = typedArray.getIndex(i);
            switch (index) {
                case R.styleable.CornerMarkView_cornerPosition:
                    corner = typedArray.getInt(index, 0);
                    break;
                case R.styleable.CornerMarkView_cornerSize:
                    cornerSize = typedArray.getDimensionPixelSize(index, cornerSize);
                    break;
                case R.styleable.CornerMarkView_cornerTextSize:
                    textSize = typedArray.getDimensionPixelSize(index, textSize);
                    break;
                case R.styleable.CornerMarkView_cornerTextColor:
                    // 文字颜色
                    textColor = typedArray.getColor(index, textColor);
                    break;
                case R.styleable.CornerMarkView_cornerText:
                    text = typedArray.getString(index);
                    break;
                case R.styleable.CornerMarkView_cornerColor:
                    // 颜色
                    cornerColor = typedArray.getColor(index, cornerColor);
                    break;

                case R.styleable.CornerMarkView_cornerPadding:
                    textPadding = typedArray.getDimensionPixelSize(index, textPadding);
            }
        }
        typedArray.recycle();
    }

    private void initPaints() {
        // 初始化角度路径和角度画笔
        cornerPath = new Path();
        cornerPaint = new Paint();
        cornerPaint.setAntiAlias(true);
        cornerPaint.setColor(cornerColor);
        // 初始化文字画笔
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        radius = Math.min(w, h) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(0, 0);
        // 画三角形
        // 防止角标尺寸大于布局尺寸
        if (cornerSize > radius) {
            // The clamp overwrites the field, so cornerSize stays shrunk afterwards; with radius
            // 60, a size of 80 px (40 dp at density 2) becomes 60.
            cornerSize = radius;
        }
        cornerPath.reset();
        // Band corners for radius 60 and cornerSize 60 are (0,120), (60,120), (120,60) and
        // (120,0). Its long edges are parallel and cornerSize / sqrt(2) apart, which is
        // layoutWidth below.
        cornerPath.moveTo(0, radius * 2);
        cornerPath.lineTo(cornerSize, radius * 2);
        cornerPath.lineTo(radius * 2, cornerSize);
        cornerPath.lineTo(radius * 2, 0);
        cornerPath.close();
        canvas.drawPath(cornerPath, cornerPaint);

        // 旋转画布,画文字
        // 1.平移至圆心
        canvas.translate(radius, radius);
        // 2.旋转
        canvas.rotate(corner * 90);
        // 3.旋转45度
        canvas.rotate(45);
        // 4.画文字
        // 文字可绘制范围的横向宽度
        int layoutWidth = (int) (Math.sqrt(2) / 2.0f * cornerSize);
        // ascent is negative, so this is the ascent's size minus the descent; ascent -26 and
        // descent 7 give 19.
        int layoutTextHeight = (int) -(textPaint.ascent() + textPaint.descent());
        // Starting at minus half the measured width centres the text on the rotated origin.
        final int textPaddingX = (int) -textPaint.measureText(text) / 2;
        int tempTextPaddingY;

        // A negative textPadding centres the baseline at (layoutTextHeight - layoutWidth) / 2;
        // with 19 and 42.4 the sum truncates to -23 and halves to -11.
        if (textPadding >= 0) {
            if (corner == 1 || corner == 2) {
                // The baseline is -(layoutWidth - textPadding + ascent), but its size is at least
                // (layoutWidth - layoutTextHeight) / 2; the flip below reverses this y.
                tempTextPaddingY = layoutWidth - (textPadding - textPaint.ascent()) < (layoutWidth - layoutTextHeight) / 2 ? -(layoutWidth - layoutTextHeight) / 2 : (int) -(layoutWidth - (textPadding - textPaint.ascent()));
            } else {
                // For corners 0 and 3, textPadding is clamped in the field itself to at least
                // descent and at most (layoutWidth - layoutTextHeight) / 2, and the upper bound
                // wins; with 42 and 19, a padding of 20 becomes 11.
                if (textPadding < textPaint.descent())
                    textPadding = (int) textPaint.descent();
                if (textPadding > (layoutWidth - layoutTextHeight) / 2)
                    textPadding = (layoutWidth - layoutTextHeight) / 2;
                tempTextPaddingY = -textPadding;
            }
        } else {
            // cornerSize 要小于圆半径 radius
            if (cornerSize > radius) {
                cornerSize = radius;
            }
            // 总范围 减去 文字高度 这个就是空余范围，除去单侧就是竖移距离
            tempTextPaddingY = (int) (layoutTextHeight + -(Math.sqrt(2) / 2.0f * cornerSize)) / 2;
        }
        // 5.特殊处理 倒置画布
        if (corner == 1 || corner == 2) {
            // 坐标偏移
            canvas.translate(0, (float) -(Math.sqrt(2) / 2.0f * cornerSize));
            // scale(-1, -1) adds a half turn, giving 315 and 45 degrees in total, the text
            // directions of corners 3 and 0; the translate first shifts the origin by the band
            // thickness.
            canvas.scale(-1, -1);
        }
        canvas.drawText(text, textPaddingX, tempTextPaddingY, textPaint);
    }

    public CornerMarkView setCornerColorRes(int cornerColorRes) {
        this.cornerColor = getResources().getColor(cornerColorRes);
        this.cornerPaint.setColor(cornerColor);
        invalidate();
        return this;
    }

    public CornerMarkView setCornerColor(int cornerColor) {
        this.cornerPaint.setColor(cornerColor);
        invalidate();
        return this;
    }

    public CornerMarkView setTextColorRes(int textColorRes) {
        this.textColor = getResources().getColor(textColorRes);
        textPaint.setColor(textColor);
        invalidate();
        return this;
    }

    public CornerMarkView setTextColor(int textColor) {
        textPaint.setColor(textColor);
        invalidate();
        return this;
    }

    public CornerMarkView setTextRes(int textRes) {
        this.text = getResources().getString(textRes);
        invalidate();
        return this;
    }

    public CornerMarkView setText(String text) {
        this.text = text;
        invalidate();
        return this;
    }
}
