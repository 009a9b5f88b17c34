/*
 * A RecyclerView whose three constructors all install a vertical LinearLayoutManager unless one is
 * already set, so it works in layouts without further setup. The nested abstract Adapter fixes its
 * holder type to the nested ViewHolder.
 */
package com.brametra.sdk.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 纵向列表：RecyclerView，默认使用 LinearLayoutManager
 */
public class AsyncRecyclerView extends RecyclerView {

    public AsyncRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public AsyncRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AsyncRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The check preserves a manager that super already created from a layoutManager XML
        // attribute in the attribute-taking constructors.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
