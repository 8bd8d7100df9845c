/*
 * Grid cell that inflates a layout holding an app icon, a name and a CornerMarkView, and fills
 * them from an AppInfo. DragGridView requires its children to be this class and snapshots the
 * layout returned by getAppIconLayout on each ACTION_DOWN.
 */
package com.talrobex.dualspacepro.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrobex.dualspacepro.R;

import app.boost.AppInfo;

public class LauncherItemView extends LinearLayout {

    private ImageView iconView;

    private TextView nameView;
    private CornerMarkView cornerMark;

    private RelativeLayout iconLayout;

    public LauncherItemView(Context context) {
        this(context, null);
    }

    public LauncherItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LauncherItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // LinearLayout and are found through it.
        View view = LayoutInflater.from(context).inflate(R.layout.new_device_rcmd_gird_item, this, true);
        iconView = view.findViewById(R.id.iv_appicon);
        nameView = view.findViewById(R.id.tv_appname);
        cornerMark = view.findViewById(R.id.tv_corner_mark);
        iconLayout = view.findViewById(R.id.layout_icon);
    }

    /**
     * A null AppInfo leaves the view unchanged. A locked entry shows the add-folder icon, keeps
     * the name's space with INVISIBLE, removes the corner mark with GONE and tags the view true
     * under plus_sign_tag; otherwise the tag is false and the mark shows the display user id.
     */
    public void setData(AppInfo appinfo) {
        if (appinfo != null) {
            if (appinfo.locked) {
                iconView.setImageResource(R.drawable.ic_add_folder);
                nameView.setVisibility(View.INVISIBLE);
                cornerMark.setVisibility(View.GONE);
                setTag(R.id.plus_sign_tag,true);
            } else {
                setTag(R.id.plus_sign_tag,false);
                iconView.setImageDrawable(appinfo.getIcon());
                nameView.setText(appinfo.getTitle());
                nameView.setVisibility(View.VISIBLE);
                cornerMark.setText(String.valueOf(appinfo.getDisplayUserId()));
                cornerMark.setVisibility(View.VISIBLE);
            }
        }
    }

    public ImageView getAppIconView() {
        return iconView;
    }

    public RelativeLayout getAppIconLayout() {
        return iconLayout;
    }

    public TextView getAppNameView() {
        return nameView;
    }
}
