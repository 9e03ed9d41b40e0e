/*
 * Wraps a RecyclerView row view and caches its child views by id in a SparseArray, so findViewById
 * runs at most once per id per holder unless it found nothing. setText returns the holder so that
 * calls can be chained.
 */
package com.ralvatia.tz001slide.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * 通用 holder
 *
 */
public class CommonViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> views;

    public CommonViewHolder(Context context, View itemView) {
        super(itemView);

        this.views = new SparseArray<>();
    }

    private <T extends View> T findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public CommonViewHolder setText(int id, String text) {
        TextView tv = findView(id);
        tv.setText(text);
        return this;
    }

    public View getView(int id) {
        return findView(id);
    }

}
