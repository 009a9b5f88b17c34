/*
 * Generic ListView adapter base that holds its own item list and leaves layout choice and row
 * binding to subclasses. getView stores a ViewHolder on each inflated row, tagged under the layout
 * id, so a recycled row is reused only if it was inflated for the same layout; otherwise a fresh
 * row is inflated. The holder caches findViewById lookups per view id. Every mutator calls
 * notifyDataSetChanged, and getItems hands out a copy.
 */
package com.brametra.mobile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseAdapter {

    public static class ViewHolder {

        private View itemView;
        private SparseArray<View> views;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            views = new SparseArray<>();
        }

        /**
         * The first lookup per id goes through findViewById and later ones hit the cache; the cast
         * is unchecked, so a wrong target type fails with ClassCastException where the caller
         * assigns the result.
         */
        public <T extends View> T findView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            return (T) view;
        }

        public View getItemView() {
            return itemView;
        }

        public void setText(int viewId, CharSequence text) {
            TextView textView = findView(viewId);
            textView.setText(text);
        }
    }

    protected Context context;
    List<T> items;

    public BaseItemAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Clears and then delegates to addItems, so the list view is notified only once, after the new
     * items are in.
     */
    public void replaceItems(@NonNull List<T> items) {
        this.items.clear();
        addItems(items);
    }

    public void addItems(@NonNull List<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(@NonNull T item) {
        this.items.add(item);
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        // Returns a copy, so callers cannot change the adapter's list without going through the
        // notifying mutators.
        return new ArrayList<>(this.items);
    }

    @SuppressLint("ViewTag")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layoutId = getLayoutId(position);
        ViewHolder viewHolder;
        View view = convertView;
        // Keying the tag by layout id lets rows of different layouts share one recycler: a
        // convertView inflated for another layout has no tag under this id and is replaced.
        if (view == null || view.getTag(layoutId) == null) {
            view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(layoutId, viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag(layoutId);
        }
        // Positions past the end of the list bind with a null item, so bindItem must accept null.
        bindItem(position, position < items.size() ? items.get(position) : null, viewHolder);
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    public abstract int getLayoutId(int position);

    public abstract void bindItem(int position, T item, ViewHolder holder);

}
