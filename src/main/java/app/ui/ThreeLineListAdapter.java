/*
 * Base list adapter that inflates a three-line item layout and leaves filling it to subclasses
 * through bindView. getView reuses recycled rows and keeps their TextView lookups in a ViewHolder
 * stored as the view's tag, so findViewById runs only when a row is first inflated.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberel.policeradio.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ThreeLineListAdapter extends ListAdapterBase {
    private LayoutInflater inflater;

    public static class ViewHolder {
        public TextView newsText;
        public TextView subtitle1Text;
        public TextView subtitle2Text;
        public TextView titleText;
    }

    public abstract void bindView(Object obj, ViewHolder viewHolder);

    public ThreeLineListAdapter(Context context) {
        // Starts with an empty, growable list for the base class.
        this(context, new ArrayList());
    }

    public ThreeLineListAdapter(Context context, List list) {
        super(list);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // With a null parent, the layout parameters of the item's root are not applied.
            convertView = this.inflater.inflate(R.layout.three_line_list_item, null);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle1Text = (TextView) convertView.findViewById(R.id.subtitle1);
            holder.subtitle2Text = (TextView) convertView.findViewById(R.id.subtitle2);
            holder.newsText = (TextView) convertView.findViewById(R.id.news);
            convertView.setTag(holder);
        } else {
            // A recycled row carries the holder that was set as its tag when it was inflated here.
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(getItem(position), holder);
        return convertView;
    }
}
