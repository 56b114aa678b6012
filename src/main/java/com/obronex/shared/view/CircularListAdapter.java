package com.obronex.shared.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Repeats a wrapped adapter's rows endlessly, so a list scrolls round. Position i shows the
 * wrapped row i % wrapped.getCount().
 */
public class CircularListAdapter extends BaseAdapter {

    private final ListAdapter wrapped;

    public CircularListAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position % wrapped.getCount());
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position % wrapped.getCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped.getView(position % wrapped.getCount(), convertView, parent);
    }
}
