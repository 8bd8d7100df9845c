/*
 * Builds the add-app grid cells in code, without layout files. getItemViewType returns each
 * AppSelection's state, so TYPE_SINGLE rows get a bold TextView header and every other state gets
 * an icon, name and checkbox cell. The adapter keeps the caller's list without copying it and
 * never changes selected itself. The listener must update selected and notify the adapter for the
 * box to change.
 */
package com.talrobex.dualspacepro.dualspace.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrobex.framework.utils.DensityUtils;

import java.util.List;

import app.boost.AppSelection;

/**
 * Add-app grid. Rows with state TYPE_SINGLE are group headers showing label2; the other rows are
 * apps that a tap checks or unchecks through the OnItemCheckListener.
 */
public class AppSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Converted to pixels for the screen density each time a cell is built.
     */
    private static final int ICON_SIZE_DP = 48;

    /**
     * This is the caller's own list, so any change to it must be followed by a notify call.
     */
    private List<AppSelection> items;
    private Context context;
    private OnItemCheckListener onItemCheckListener;

    public AppSelectAdapter(List<AppSelection> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.onItemCheckListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The state field doubles as the view type. Any value other than TYPE_SINGLE gets an app
        // cell.
        return items.get(position).state;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == AppSelection.TYPE_SINGLE) {
            TextView header = new TextView(context);
            // 8dp on the sides and bottom and twice that on top sets each group apart from the
            // cells above it.
            int padding = DensityUtils.dip2px(context, 8f);
            header.setPadding(padding, padding * 2, padding, padding);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            // Views made in code get no params from inflation, so the header sets its full width
            // here.
            header.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderHolder(header);
        }
        return new AppHolder(new LinearLayout(context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AppSelection item = items.get(position);
        // Headers return before a click listener is attached, so they can never be checked.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).title.setText(item.label2);
            return;
        }
        final AppHolder appHolder = (AppHolder) holder;
        appHolder.icon.setImageDrawable(item.icon);
        appHolder.name.setText(item.label);
        // Set on every bind because holders are recycled. Otherwise a reused cell would show the
        // previous item's state.
        appHolder.check.setChecked(item.selected);
        appHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemCheckListener != null) {
                    // The position is read when the tap happens, so a moved row reports its
                    // current index. It is RecyclerView.NO_POSITION if the row is being removed.
                    onItemCheckListener.onItemChecked(item, appHolder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Static because it needs no adapter state. AppHolder is an inner class because it uses the
     * adapter's context.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView title;

        HeaderHolder(TextView itemView) {
            super(itemView);
            title = itemView;
        }
    }

    /**
     * Icon, name and a check box, stacked and centred.
     */
    class AppHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox check;

        AppHolder(LinearLayout itemView) {
            super(itemView);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER_HORIZONTAL);
            int iconSize = DensityUtils.dip2px(context, ICON_SIZE_DP);
            icon = new ImageView(context);
            itemView.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            name = new TextView(context);
            // One line ending in an ellipsis keeps long names from making one cell taller than its
            // neighbours.
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            itemView.addView(name);
            // The whole cell takes the tap, so the box only shows the state.
            check = new CheckBox(context);
            check.setClickable(false);
            check.setFocusable(false);
            itemView.addView(check);
        }
    }

    public interface OnItemCheckListener {
        void onItemChecked(AppSelection app, int position);
    }
}
