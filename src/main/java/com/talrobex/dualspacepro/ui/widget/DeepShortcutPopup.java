/*
 * Shows the long-press menu for a launcher item, with delete, shortcut and rename entries. The
 * caller stores the item's position with setSelectedPosition and a listener with setListener. It
 * then asks calculateLocation for offsets and an animation style relative to the item view before
 * showing the window. Each entry click goes to the listener with the stored position, and reset
 * clears both so a reused popup ignores clicks until they are set again.
 */
package com.talrobex.dualspacepro.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.talrobex.dualspacepro.R;
import com.talrobex.framework.utils.DensityUtils;

/**
 * Description: 长按应用popup.
 */
public class DeepShortcutPopup extends PopupWindow implements View.OnClickListener {
    private RelativeLayout deleteLayout;
    private RelativeLayout shortcutLayout;
    private RelativeLayout renameLayout;
    private ShortcutActionListener listener;
    /**
     * -1 means no item is selected, and onClick ignores every click while it holds.
     */
    private int selectedPosition = -1;
    private int screenWidth;
    private int screenHeight;

    public static class PopupLocation {
        public int x;
        public int y;
        public int animationStyle;
    }

    public DeepShortcutPopup(Context context) {
        super(context);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        // A non-null background lets an outside touch dismiss the window on older platform
        // versions; transparent leaves the layout's own look.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initView(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        screenWidth = DensityUtils.getScreenWidth(context);
        screenHeight = DensityUtils.getScreenHeight(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // 填充布局文件
        View popupContentView = inflater.inflate(R.layout.layout_deep_shortcut, null, false);
        deleteLayout = popupContentView.findViewById(R.id.layout_delete);
        shortcutLayout = popupContentView.findViewById(R.id.layout_shortcut);
        renameLayout = popupContentView.findViewById(R.id.layout_rename);
        deleteLayout.setOnClickListener(this);
        shortcutLayout.setOnClickListener(this);
        renameLayout.setOnClickListener(this);
        setContentView(popupContentView);
    }

    public void reset() {
        selectedPosition = -1;
        listener = null;
    }

    /**
     * 将宽高值转换为MeasureSpec，WRAP_CONTENT对应UNSPECIFIED，其余对应EXACTLY。
     */
    public static int toMeasureSpec(int dimension){
        // WRAP_CONTENT gives an UNSPECIFIED spec, which places no limit on the size; any other
        // value is an exact pixel size, so 300 gives EXACTLY 300. Specs like these can measure the
        // content view before calculateLocation reads its measured size.
        int spec = 0;
        if(dimension == ViewGroup.LayoutParams.WRAP_CONTENT){
            spec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(dimension),View.MeasureSpec.UNSPECIFIED);
        }else{
            spec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(dimension),View.MeasureSpec.EXACTLY);
        }
        return spec;

    }
    /**
     * 计算出来的位置，y方向就在anchorView的上面和下面对齐显示，x方向根据长按点所在屏幕区域对齐显示
     *
     * @param rawX         长按点的x坐标
     * @param rawY         长按点的y坐标
     * @param anchorView 所依附的view
     * @return 弹出菜单的位置
     */
    public PopupLocation calculateLocation(int rawX, int rawY, LauncherItemView anchorView) {
        PopupLocation popupLocation = new PopupLocation();
        final int xPos;
        int gravity = Gravity.RIGHT; // 默认靠右
        final int anchorViewHeight = anchorView.getHeight();
        final int anchorViewWidth = anchorView.getWidth();
        // Left third: x is the icon's inset inside the item, so item width 200 and icon width 120
        // give 40 and the menu starts at the icon's left edge. Other taps right-align the menu
        // with the icon: with a menu width of 300, xPos = 200 - 300 - 40 = -140.
        if (rawX <= screenWidth / 3) {
            xPos = (anchorView.getWidth() - anchorView.getAppIconView().getWidth()) / 2;
            gravity = Gravity.LEFT;
        } else if (rawX >= screenWidth * 2 / 3) {
            // getMeasuredWidth is zero until the content view has been measured, so it must be
            // measured before this call for the menu width to count.
            xPos = anchorView.getWidth() - getContentView().getMeasuredWidth() - (anchorView.getWidth() - anchorView.getAppIconView().getWidth()) / 2;
        } else {
            xPos = anchorView.getWidth() - getContentView().getMeasuredWidth() - (anchorView.getWidth() - anchorView.getAppIconView().getWidth()) / 2;
        }
        int yPos;
        int verticalGravity;
        int popupContentViewHeight = getContentView().getMeasuredHeight();
        // 靠近屏幕底部时显示在anchorView上方，否则显示在下方
        if (rawY >= screenHeight - 2 * popupContentViewHeight) {
            yPos = -(anchorViewHeight + popupContentViewHeight) - 10;
            verticalGravity = Gravity.TOP;
        } else {
            yPos = -(anchorView.getHeight() - anchorView.getAppIconView().getHeight()) + 20;
            verticalGravity = Gravity.BOTTOM;
        }
        // Picks one of the window animation styles by horizontal side and by whether the menu sits
        // above or below the item.
        int animationStyle = 0;
        switch (gravity) {
            case Gravity.LEFT: {
                animationStyle = verticalGravity == Gravity.TOP ? R.style.PopupWindowLeftTopAnimation : R.style.PopupWindowLeftBottomAnimation;
                break;
            }
            case Gravity.CENTER : {
                animationStyle = verticalGravity == Gravity.TOP ? R.style.PopupWindowCenterTopAnimation : R.style.PopupWindowCenterBottomAnimation;
                break;
            }
            case Gravity.RIGHT : {
                animationStyle = verticalGravity == Gravity.TOP ? R.style.PopupWindowRightTopAnimation : R.style.PopupWindowRightBottomAnimation;
                break;
            }
        }


        popupLocation.x = xPos;
        popupLocation.y = yPos;
        popupLocation.animationStyle = animationStyle;
        return popupLocation;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setListener(ShortcutActionListener l) {
        this.listener = l;
    }

    @Override
    public void onClick(View v) {
        // Both a listener and a position must be set, so a menu that was reset cannot act on an
        // item.
        if (listener == null || selectedPosition == -1) {
            return;
        }
        // Each entry id maps to one callback; the popup does not dismiss itself here.
        switch (v.getId()) {
            case R.id.layout_delete:
                listener.onDelete(selectedPosition);
                break;
            case R.id.layout_rename:
                listener.onRename(selectedPosition);
                break;
            case R.id.layout_shortcut:
                listener.onShortcut(selectedPosition);
                break;
        }
    }

    public interface ShortcutActionListener {
        void onDelete(int position);

        void onRename(int position);

        void onShortcut(int position);
    }
}
