/*
 * Answers count, item and id from a held list so subclasses only build rows; setItems swaps in a
 * new list and tells attached views to redraw.
 */
package app.ui;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a list of items; subclasses make the views.
 */
public abstract class ListAdapterBase<T> extends BaseAdapter {
    private List<T> items;

    public ListAdapterBase() {
        this(new ArrayList<T>());
    }

    public ListAdapterBase(List<T> items) {
        this.items = items;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row rather than the item.
        return position;
    }
}
