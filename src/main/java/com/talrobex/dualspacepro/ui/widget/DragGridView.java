/*
 * Grid of LauncherItemView cells whose items can be dragged to new positions. An ACTION_DOWN on a
 * cell records the touch and snapshots the cell's icon layout, enlarged by dragScale. startDrag
 * then hides the cell and shows the snapshot in a WindowManager overlay that follows the finger.
 * Past a 20-pixel slop, each move onto another cell consults the DragListener, reorders the
 * DragAdapter and slides the displaced cells, while scrollRunnable scrolls near the top or bottom
 * sixth. Lifting or cancelling restores the cell, clears the hidden slot and removes the overlay.
 */
package com.talrobex.dualspacepro.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.framework.utils.DensityUtils;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import app.boost.Logger;

public class DragGridView extends GridView {
    public static final String TAG = DragGridView.class.getSimpleName();
    /**
     * 触发拖拽后的振动时间
     */
    private static final int DRAG_VIBRATOR_TIME = 30;
    /**
     * Raw pixels, not density-scaled: the finger must move at least this far on either axis from
     * the down point before onDragBegin fires and swapping or edge scrolling may start.
     */
    private static final int TOUCH_SLOP = 20;
    /**
     * 是否进入拖拽状态
     */
    private boolean isDragging = false;
    /**
     * 判断点击后，是否真正拖拽
     */
    private boolean isDragStarted = false;
    /**
     * 拖拽时的图像
     */
    private ImageView dragImage;
    /**
     * The down* values are the grid-relative and raw screen coordinates of the last ACTION_DOWN;
     * moveX and moveY hold the latest drag point and are also read by scrollRunnable.
     */
    private int downX, downY, moveX, moveY, downRawX, downRawY;
    /**
     * 放大的倍数
     */
    private float dragScale = 1.2f;
    /**
     * Enlarged copy of the pressed cell's icon layout, rebuilt on every ACTION_DOWN that lands on
     * a cell, even when no drag follows.
     */
    private Bitmap dragBitmap;
    /**
     * Cell under the last ACTION_DOWN; iconView is its icon layout, used both for the snapshot and
     * for the overlay's screen position.
     */
    private View downView = null;
    private View iconView = null;
    //下边界 上边界
    private int downScrollBorder;
    /**
     * Both are set on each ACTION_DOWN to one sixth and five sixths of the grid height, and moveY
     * outside them triggers scrolling; a 600 px grid gives 100 and 500.
     */
    private int upScrollBorder;
    /**
     * 拖拽中的位置,以及按下时的位置
     */
    private int dragPosition, downPosition;
    private WindowManager windowManager;
    /**
     * Shared by showDragView and onDragItem, which rewrites x and y on every move and pushes them
     * with updateViewLayout.
     */
    private WindowManager.LayoutParams dragLayoutParams;
    /**
     * Overlay screen origin minus the down point in grid coordinates, so adding the current grid
     * touch point moves the overlay by exactly the finger's travel.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * 拖拽图像的容器
     */
    private FrameLayout dragContainer;

    /**
     * Time of the last smoothScrollToPositionFromTop in the middle-rows case of scrollRunnable,
     * which limits those calls to one per 100 ms.
     */
    private long lastScrollTime;

    /**
     * Runs startDragRunnable on the thread that built the view; ACTION_UP, ACTION_CANCEL and a
     * move off the pressed cell remove it before it fires.
     */
    private Handler handler = new Handler();

    private Vibrator vibrator;

    private DragAdapter adapter;

    /**
     * Like numColumnsSet, columnWidth and horizontalSpacing, this field has no initializer, so
     * values stored by the overridden setters while GridView's constructor runs are kept instead
     * of being reset after super() returns. The value -1 (GridView.AUTO_FIT) lets onMeasure
     * compute the count.
     */
    private int numColumns;
    private int horizontalSpacing;
    private int columnWidth;

    private boolean numColumnsSet;
    /**
     * 是否可以交换位置，交换动画执行中为false
     */
    private boolean canReorder = true;
    /**
     * 拖拽的监听事件
     */
    private DragListener dragListener;

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In edit mode, such as a layout preview, no system services are fetched, and vibrator and
        // windowManager stay null.
        if (!isInEditMode()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        // Without an explicit setNumColumns call, the count is marked -1 so that onMeasure derives
        // it.
        if (!numColumnsSet) {
            numColumns = -1;
        }
    }

    public void setDragMoveListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // GridView receives the adapter first; outside edit mode, one that does not implement
        // DragAdapter then causes an IllegalStateException.
        super.setAdapter(adapter);
        if (!isInEditMode()) {
            if (!(adapter instanceof DragAdapter))
                throw new IllegalStateException(
                        "the adapter must be implements DragGridAdapter");
            this.adapter = (DragAdapter) adapter;
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // The field copy feeds animateReorder, and numColumnsSet keeps the constructor from
        // replacing it with -1.
        this.numColumns = numColumns;
        this.numColumnsSet = true;
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
        this.columnWidth = columnWidth;
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        super.setHorizontalSpacing(horizontalSpacing);
        this.horizontalSpacing = horizontalSpacing;
    }

    /**
     * 计算GridView的列数
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs only while the count is -1, and it updates only this field, not GridView's own
        // column setting. Example: 1000 px available, columnWidth 300 and spacing 50 give 1000 /
        // 300 = 3, and 3*300 + 2*50 = 1000 fits, so 3; with spacing 60 the total is 1020, and it
        // drops to 2. A space narrower than one column keeps 1.
        if (this.numColumns == -1) {
            int numColumns = 1;
            if (this.columnWidth > 0) {
                final int availableSpace = Math.max(0,
                        MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
                int columns = (availableSpace / columnWidth);
                if (columns > 0) {
                    while (columns != 1 && (columnWidth * columns) + ((columns - 1) * horizontalSpacing) > availableSpace) {
                        columns--;
                    }
                    numColumns = columns;
                }
            } else {
                numColumns = 2;
            }
            this.numColumns = numColumns;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only records state and cancels pending work; every event still reaches GridView through
        // super, so clicks and scrolling behave normally until a drag starts.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                // dragPosition starts equal to downPosition and later follows the dragged item as
                // swaps happen.
                dragPosition = downPosition = pointToPosition(downX, downY);
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return super.dispatchTouchEvent(event);
                }
                // The child index is the adapter position minus the first visible position; any
                // other child type aborts the gesture with an exception.
                downView = getChildAt(dragPosition - getFirstVisiblePosition());
                if (downView == null || !(downView instanceof LauncherItemView)) {
                    throw new IllegalStateException("ItemView must be LauncherItemView");
                }
                iconView = ((LauncherItemView) downView).getAppIconLayout();
                int[] mapLocation = new int[2];
                iconView.getLocationOnScreen(mapLocation);

                downScrollBorder = getHeight() / 6;
                upScrollBorder = getHeight() * 5 / 6;

                // The drawing cache is scaled into a new bitmap, so the cache can be destroyed at
                // once; a 100 x 100 icon layout becomes 120 x 120 with dragScale 1.2.
                iconView.setDrawingCacheEnabled(true);
                Bitmap tempBitmap = iconView.getDrawingCache();
                int scaleBitmapWidth = (int) (tempBitmap.getWidth() * dragScale);
                int scaleBitmapHeight = (int) (tempBitmap.getHeight() * dragScale);
                dragBitmap = Bitmap.createScaledBitmap(tempBitmap, scaleBitmapWidth, scaleBitmapHeight, true);
                iconView.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling before the delayed start fires prevents the drag, and any
                // pending scroll step is dropped too.
                handler.removeCallbacks(startDragRunnable);
                removeCallbacks(scrollRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
                int tempMoveX = (int) event.getX();
                int tempMoveY = (int) event.getY();
                // Leaving the pressed cell's bounds cancels a pending start; once dragging has
                // begun, it does not end the drag.
                if (!isTouchInView(downView, tempMoveX, tempMoveY)) {
                    handler.removeCallbacks(startDragRunnable);
                }
                break;
            default:
                break;

        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 开始拖动
     */
    private Runnable startDragRunnable = new Runnable() {
        @Override
        public void run() {
            // Parents can no longer intercept, so the rest of the gesture reaches this grid, and
            // isDragging makes onTouchEvent consume it.
            requestDisallowInterceptTouchEvent(true);
            isDragging = true;
            // 震动一下
            vibrator.vibrate(DRAG_VIBRATOR_TIME);
            // 按下的Item隐藏，拖动的是它的镜像
            downView.setVisibility(View.INVISIBLE);
            if (dragListener != null) {
                dragListener.onDragLifted(downView, downRawX, downRawY, dragPosition);
            }
            // 展示拖动的镜像
            showDragView(dragBitmap, downX, downY);
        }
    };

    /**
     * Must follow an ACTION_DOWN that landed on a cell, because the runnable uses downView,
     * iconView and dragBitmap captured there; the 10 ms delay lets an ACTION_UP, ACTION_CANCEL or
     * a move off the cell cancel it first.
     */
    public void startDrag() {
        handler.postDelayed(startDragRunnable, 10);
    }

    /**
     * Tests a point in this grid's coordinates against the child's box, edges included; a null
     * view counts as outside.
     */
    private boolean isTouchInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int left = view.getLeft();
        int top = view.getTop();
        if (x < left || x > left + view.getWidth() || y < top || y > top + view.getHeight()) {
            return false;
        }
        return true;
    }


    /**
     * 拖动状态中的手势处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While the overlay is shown, every event is consumed here and GridView never sees it.
        if (isDragging && (dragImage != null)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    checkDragStart();
                    onDragItem(moveX, moveY, (int) ev.getRawY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onDragStop((int) ev.getX(), (int) ev.getY(), (int) ev.getRawY());
                    // Clearing isDragging hands later gestures back to GridView, and clearing
                    // isDragStarted makes the next drag cross the slop again.
                    isDragging = false;
                    isDragStarted = false;
                    removeCallbacks(scrollRunnable);
                    break;
            }
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    private void checkDragStart() {
        // Fires onDragBegin once per drag, at the first move at least TOUCH_SLOP pixels from the
        // down point on either axis; a move from (100, 100) to (112, 121) qualifies through y.
        if (downView != null && !isDragStarted) {
            if ((Math.abs(moveX - downX) >= TOUCH_SLOP) || (Math.abs(moveY - downY) >= TOUCH_SLOP)) {
                isDragStarted = true;
                if (dragListener != null) {
                    dragListener.onDragBegin(downView);
                }
            }
        }
    }

    /**
     * 展示拖拽的Item镜像
     */
    private void showDragView(Bitmap bitmap, int downX, int downY) {
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        int[] mapLocation = new int[2];
        iconView.getLocationOnScreen(mapLocation);
        // Half the extra size from dragScale, so the enlarged image stays centred on the icon: a
        // 100 px wide layout gives 100 / 2 * 0.2 = 10, and the 120 px image starts 10 px left of
        // the icon.
        int halfScaleWidth = (int) (iconView.getWidth() / 2 * (dragScale - 1f));
        int halfScaleHeight = (int) (iconView.getHeight() / 2 * (dragScale - 1f));
        dragOffsetX = mapLocation[0] - halfScaleWidth - downX;
        dragOffsetY = mapLocation[1] - halfScaleHeight - downY;

        dragLayoutParams.x = mapLocation[0] - halfScaleWidth;
        dragLayoutParams.y = mapLocation[1] - halfScaleHeight;
        dragLayoutParams.alpha = 1f;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_TOUCHABLE lets touches pass through the overlay to the grid beneath, and
        // NOT_FOCUSABLE leaves input focus where it was.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragImage = new ImageView(getContext());
        dragImage.setImageBitmap(bitmap);
        dragContainer = new FrameLayout(getContext());
        dragContainer.addView(dragImage);
        // The overlay is its own window placed in screen coordinates, so it is not clipped to the
        // grid.
        windowManager.addView(dragContainer, dragLayoutParams);
    }

    /**
     * 移除拖拽的镜像
     */
    private void removeDragView() {
        // Does nothing when no overlay is showing, so onDragStop and onDetachedFromWindow can both
        // call it.
        if (dragImage != null) {
            windowManager.removeView(dragContainer);
            dragContainer = null;
            dragImage = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps the overlay window from staying on screen after the grid leaves its window;
        // onDragCancel is sent even when no drag was active.
        removeDragView();
        if (dragListener != null) {
            dragListener.onDragCancel();
        }
    }

    /**
     * 触摸移动过程中,手指放在动画View上,更新显示的位置
     */
    private void onDragItem(int moveX, int moveY, int rawY) {
        Logger.log(TAG, "onDragItem moveX " + moveX + " moveY " + moveY + " mDownScrollBorder "
                + downScrollBorder + " mUpScrollBorder " + upScrollBorder);
        dragLayoutParams.x = dragOffsetX + moveX;
        dragLayoutParams.y = dragOffsetY + moveY;
        // 更新镜像的位置
        windowManager.updateViewLayout(dragContainer, dragLayoutParams);
        // Before the slop is crossed, only the overlay follows the finger; after it, every move
        // also tries a swap and posts one more scroll step.
        if (isDragStarted) {
            handleItemSwap(moveX, moveY);
            // 拖动到边缘时滚动
            post(scrollRunnable);
        }
    }

    private int getMaxRow() {
        // Zero-based index of the last row: 10 items in 4 columns give (10 - 1) / 4 = 2.
        return (getCount() - 1) / getNumColumns();
    }

    private int getRowOf(int position) {
        return position / getNumColumns();
    }

    private int getRowFirstPosition(int row) {
        return getNumColumns() * row;
    }

    private void handleItemSwap(int moveX, int moveY) {
        // 是否移动了
        int currentPosition = pointToPosition(moveX, moveY);
        // Swaps only when the finger is over a different valid cell, canSwapTo returns false for
        // it, and no reorder animation is running; this path calls dragListener directly, so a
        // listener must be set.
        if (currentPosition != dragPosition && currentPosition != AdapterView.INVALID_POSITION && !dragListener.canSwapTo(currentPosition) && canReorder) {
            // The listener hears of the swap before the adapter reorders, and then the target slot
            // becomes the hidden one.
            dragListener.onDragSwap(dragPosition, currentPosition);
            adapter.reorderItems(dragPosition, currentPosition);
            adapter.setHiddenPosition(currentPosition);
            final int newPosition = currentPosition;
            final ViewTreeObserver observer = getViewTreeObserver();
            // The animation waits for the next pre-draw callback, and the listener removes itself
            // so that it runs once. dragPosition moves to the new slot only after animateReorder
            // has used the old one.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    animateReorder(dragPosition, newPosition);
                    dragPosition = newPosition;
                    return true;
                }
            });
        }
    }

    /**
     * 平移动画
     */
    private AnimatorSet createTranslateAnimator(View view, float startX,
                                                float endX, float startY, float endY) {
        ObjectAnimator hTranslate = ObjectAnimator.ofFloat(view,
                "translationX", startX, endX);
        ObjectAnimator vTranslate = ObjectAnimator.ofFloat(view,
                "translationY", startY, endY);
        AnimatorSet transAnimator = new AnimatorSet();
        transAnimator.playTogether(hTranslate, vTranslate);
        return transAnimator;
    }

    /**
     * 交换动画制作
     */
    private void animateReorder(int oldPosition, int newPosition) {
        // Each shifted cell starts offset toward the slot it came from and slides to zero
        // translation over 300 ms. Moving forward, the cells oldPosition..newPosition-1 each came
        // from one slot later: one cell to the right, or, for a last-column cell, the first column
        // of the next row; with 4 columns, position 3 starts at (-3 * width, +height).
        boolean isForward = newPosition > oldPosition;
        List<Animator> resultList = new LinkedList<>();
        if (isForward) {
            for (int pos = oldPosition; pos < newPosition; pos++) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                // A cell outside the visible range stops the whole animation, including the cells
                // already prepared, and canReorder then stays true.
                if (view == null) {
                    return;
                }
                int toX, toY;
                if ((pos + 1) % numColumns == 0) {
                    toX = -view.getWidth() * (numColumns - 1);
                    toY = view.getHeight();
                } else {
                    toX = view.getWidth();
                    toY = 0;
                }
                resultList.add(createTranslateAnimator(view,
                        toX, 0, toY, 0));
            }
        } else {
            // Moving backward, the cells newPosition+1..oldPosition each came from one slot
            // earlier: one cell to the left, or, for a first-column cell, the last column of the
            // row above; with 4 columns, position 4 starts at (3 * width, -height).
            for (int pos = oldPosition; pos > newPosition; pos--) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if (view == null) {
                    return;
                }
                int toX, toY;
                // For non-negative pos this equals pos % numColumns, so it tests for the first
                // column.
                if ((pos + numColumns) % numColumns == 0) {
                    toX = view.getWidth() * (numColumns - 1);
                    toY = -view.getHeight();
                } else {
                    toX = -view.getWidth();
                    toY = 0;
                }
                resultList.add(createTranslateAnimator(view,
                        toX, 0, toY, 0));
            }
        }
        AnimatorSet resultSet = new AnimatorSet();
        resultSet.playTogether(resultList);
        resultSet.setDuration(300);
        resultSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // canReorder is false while the set runs, so handleItemSwap ignores moves until the cells
        // settle.
        resultSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                canReorder = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                canReorder = true;
            }
        });
        resultSet.start();
    }

    /**
     * 拖动结束,删除镜像,并显示拖动的Item
     */
    private void onDragStop(int moveX, int moveY, int rawY) {
        // Shows whichever child now sits at dragPosition, the dragged item's final slot, before
        // the adapter's hidden slot is cleared with INVALID_POSITION.
        View view = getChildAt(dragPosition - getFirstVisiblePosition());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        adapter.setHiddenPosition(AdapterView.INVALID_POSITION);
        removeDragView();
        if (dragListener != null) {
            // onDragEnd receives the view pressed at ACTION_DOWN.
            dragListener.onDragEnd(downView);
        }
    }

    /**
     * 获取状态栏的高度
     */
    private static int getStatusBarHeight(Context context) {
        Class<?> c;

        Object obj;

        Field field;

        int x;

        int statusBarHeight = 0;
        Rect rect = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        statusBarHeight = rect.top;
        if (statusBarHeight == 0) {
            try {
                c = Class.forName("com.android.internal.R$dimen");

                obj = c.newInstance();

                field = c.getField("status_bar_height");

                x = Integer.parseInt(field.get(obj).toString());

                statusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * @return 底部拖拽view Bottom
     */
    private int getDeleteViewBottom() {
        return DensityUtils.dip2px(SuperBoostApplication.getInstance(), 55f) + 30;
    }

    /**
     * 拖动接口
     */
    public interface DragListener {
        /**
         * 开始拖动item
         */
        void onDragBegin(View dragView);

        /**
         * Called when the delayed start fires, with the raw screen coordinates of the down point
         * and the pressed position.
         */
        void onDragLifted(View dragView, int downX, int downY, int dragPosition);

        /**
         * Sent from onDetachedFromWindow.
         */
        void onDragCancel();

        /**
         * 拖动交换位置,交换位置前调用
         */
        void onDragSwap(int fromPosition, int toPosition);


        /**
         * 返回true时不与该位置交换
         */
        boolean canSwapTo(int position);

        /**
         * 拖动结束
         */
        void onDragEnd(View dragView);
    }

    /**
     * setAdapter requires the adapter to implement this. Each swap calls reorderItems and then
     * setHiddenPosition, and the end of a drag calls setHiddenPosition(INVALID_POSITION).
     */
    public interface DragAdapter {
        /**
         * 交换两个Item位置
         */
        void reorderItems(int oldPosition, int newPosition);

        /**
         * 设置一个不显示的item，是指拖动的时候，其他的Item向前或后移动，被拖动的Item所空缺的位置。
         */
        void setHiddenPosition(int hidePosition);

        /**
         * 删除
         */
        void deleteItem(int position);

    }

    /**
     * One edge-scroll step, posted on each drag move and removed on lift, on cancel or when no
     * scroll is needed. In the first row with the finger in the top sixth, it stops if the first
     * cell is already flush with the top padding and otherwise scrolls to position 0; the last-row
     * case mirrors this toward the last position.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (getChildCount() > 0) {
                Logger.log(TAG, "mScrollRunnable run getMaxRow " + getMaxRow() + " getFirstVisiblePosition " + getFirstVisiblePosition() + " getLastVisiblePosition " + getLastVisiblePosition());
                if (getFirstVisiblePosition() == 0 && moveY < downScrollBorder) {
                    if (getChildAt(0).getTop() >= getPaddingTop()) {
                        Logger.log(TAG, "mScrollRunnable top getFirstVisiblePosition " + getFirstVisiblePosition());
                        removeCallbacks(scrollRunnable);
                    } else {
                        setSelection(0);
                        smoothScrollToPosition(0);
                    }
                } else if (getRowOf(getLastVisiblePosition()) == getMaxRow() && moveY > upScrollBorder) {
                    Logger.log(TAG, "mScrollRunnable lastPosition " + getChildAt(getChildCount() - 1).getBottom() + " getHeight " + getHeight());
                    if (getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom()) {
                        Logger.log(TAG, "mScrollRunnable bottom getLastVisiblePosition " + getLastVisiblePosition());
                        removeCallbacks(scrollRunnable);
                    } else {
                        setSelection(getCount() - 1);
                        smoothScrollToPosition(getCount() - 1);
                    }
                } else {
                    // Otherwise it targets the first position of the row just beyond the visible
                    // range in the finger's direction; with 4 columns and last visible position 11
                    // (row 2), that is row 3, starting at 12. A finger in neither band stops
                    // scrolling.
                    int row;
                    int targetSmoothScrollPosition = 0;
                    int targetItemHeight = 0;
                    if (moveY > upScrollBorder) {
                        row = getRowOf(getLastVisiblePosition());
                        if (row < getMaxRow()) {
                            row = row + 1;
                            targetSmoothScrollPosition = getRowFirstPosition(row);
                            targetItemHeight = -downView.getHeight();
                        }
                    } else if (moveY < downScrollBorder) {
                        row = getRowOf(getFirstVisiblePosition());
                        if (row > 0) {
                            row = row - 1;
                            targetSmoothScrollPosition = getRowFirstPosition(row);
                            targetItemHeight = downView.getHeight();
                        }
                    } else {
                        removeCallbacks(scrollRunnable);
                        return;
                    }
                    Logger.log(TAG, "smoothScrollByOffset " + targetSmoothScrollPosition + " row " + getRowOf(targetSmoothScrollPosition) + "  offset " + targetItemHeight);
                    // 这里处理一下超快滚动
                    long curTime = System.currentTimeMillis();
                    // Calls closer than 100 ms apart are skipped; the target row lands one
                    // pressed-cell height below the top, and targetItemHeight only feeds the log.
                    if (curTime - lastScrollTime >= 100) {
                        lastScrollTime = curTime;
                        smoothScrollToPositionFromTop(targetSmoothScrollPosition, downView.getHeight());
                    }
                }
            }
        }
    };
}
