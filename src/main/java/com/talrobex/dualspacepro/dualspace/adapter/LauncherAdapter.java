/*
 * Supplies LauncherItemView tiles to the DragGridView and carries out its drag callbacks. A long
 * press starts a drag, setHiddenPosition blanks the slot under the dragged tile, reorderItems
 * moves an entry and deleteItem removes one. Each of these refreshes the whole grid.
 */
package com.talrobex.dualspacepro.dualspace.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.talrobex.dualspacepro.ui.widget.DragGridView;
import com.talrobex.dualspacepro.ui.widget.LauncherItemView;

import java.util.ArrayList;
import java.util.List;

import app.boost.AppInfo;

/**
 * Adapter of the clone grid. It keeps its own copy of the list, so a drag reorders the copy live
 * while the manager is told through the grid's DragListener.
 */
public class LauncherAdapter extends BaseAdapter implements DragGridView.DragAdapter,
        AdapterView.OnItemLongClickListener {

    private Context context;
    private List<AppInfo> items = new ArrayList<>();
    /** 拖动时空出的位置，不显示 */
    private int hiddenPosition = AdapterView.INVALID_POSITION;

    public LauncherAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<AppInfo> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever it moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is already a LauncherItemView.
        LauncherItemView itemView = convertView instanceof LauncherItemView
                ? (LauncherItemView) convertView : new LauncherItemView(context);
        itemView.setData(getItem(position));
        // Visibility is set both ways because a recycled view may still be hidden from an earlier
        // drag.
        itemView.setVisibility(position == hiddenPosition ? View.INVISIBLE : View.VISIBLE);
        return itemView;
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // The insert index counts after the removal. For [A,B,C,D], reorderItems(0,2) gives
        // [B,C,D] and then [B,C,A,D].
        AppInfo item = items.remove(oldPosition);
        items.add(newPosition, item);
        notifyDataSetChanged();
    }

    @Override
    public void setHiddenPosition(int hidePosition) {
        hiddenPosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void deleteItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * 长按开始拖动. The "+" tile (locked) stays last, so it is not dragged.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (getItem(position).locked) {
            // Returning false leaves the long press unconsumed and starts no drag.
            return false;
        }
        ((DragGridView) parent).startDrag();
        return true;
    }
}
