/*
 * Shows a list of strings, each in an item_filter row with its text in filter_mac. Taps on the
 * row's filter_delete view are reported to an OnDeleteListener as an index into the item list.
 */
package com.ralvatia.tz001slide.adapter;

import android.content.Context;

import com.isentech.tz001.R;

public class FilterAdapter extends HeaderFooterAdapter<String> {
    private OnDeleteListener listener;

    public FilterAdapter(Context context, OnDeleteListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void bindItem(CommonViewHolder holder, int position, final String item) {
        holder.setText(R.id.filter_mac,item);
        holder.getView(R.id.filter_delete).setOnClickListener(v -> {
            // The index is looked up when the view is clicked, not captured when the row is bound,
            // so it reflects removals made since binding; when strings repeat, it gives the last
            // match.
            int pos = items.lastIndexOf(item);  //找出当前的位置
            listener.onDelete(pos);
        });
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_filter;
    }

    public void setListener(OnDeleteListener listener){
        this.listener=listener;
    }

    public interface OnDeleteListener{
        void onDelete(int position);
    }
}
