/*
 * Base RecyclerView adapter that arranges adapter positions as header views, then data items, then
 * footer views, and leaves the binding and layout id of data rows to subclasses through bindItem
 * and getLayoutId. Header and footer views are kept in SparseArrayCompat maps whose keys double as
 * view types, so onCreateViewHolder can tell from the type whether to reuse a stored view or
 * inflate a data layout. Header and footer rows span the full width in grid and staggered layouts.
 * Click and long-click listeners must be set before holders are created, because
 * onCreateViewHolder reads them only then.
 */
package com.ralvatia.tz001slide.adapter;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Header Footer 适配器
 *
 */
public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<CommonViewHolder> {

    /**
     * Backing data list, changed in place by subclasses; indexes into it are data indexes, which
     * differ from adapter positions by getHeaderCount().
     */
    protected final List<T> items;
    /**
     * Keys serve as view types for header rows and are checked before footers and data layouts, so
     * a key equal to the data rows' type (the base class default of 0) would make data rows show
     * this header view.
     */
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();//头
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();//尾

    protected Context context;
    protected LayoutInflater inflater;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public HeaderFooterAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();

        inflater = LayoutInflater.from(this.context);

    }

    /**
     * Footers begin right after the last data row: with 2 headers and 5 items, positions 7 and
     * above are footers.
     */
    private boolean isFooterPosition(int adapterPosition) {
        return adapterPosition >= (getHeaderCount() + getDataCount());  //当前位置 >= (头+数据)数量
    }

    private boolean isHeaderPosition(int adapterPosition) {
        return adapterPosition < getHeaderCount();//当前位置<头数量
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Returns null for indexes at or past the data count instead of throwing. pos is a data index,
     * not an adapter position.
     */
    public T getItem(int pos) {
        if (pos < getDataCount()) {
            return items.get(pos);
        } else
            return null;
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getDataCount() {
        return items.size();
    }

    public void removeItem(int position) {
        if (position >= getItemCount()) return;
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(final CommonViewHolder holder, int position) {
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        }

        bindItem(holder, position, items.get(position - getHeaderCount()));
    }

    public abstract void bindItem(CommonViewHolder holder, int position, T item);

    public abstract int getLayoutId(int viewType);

    public int getFooterCount() {
        return footerViews.size();
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {  //Grid布局的几个方法，显示header 和  footer
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();

        // Header and footer rows get gridLayoutManager.getSpanCount() as their size. Data rows defer to the
        // lookup that was installed before, which is read first so it can still be called after
        // being replaced.
        if (mgr instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) mgr;
            final GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (isHeaderPosition(position) || isFooterPosition(position)) ? gridLayoutManager.getSpanCount() : spanSizeLookup.getSpanSize(position);
                }
            });
        }
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final CommonViewHolder holder;

        if (headerViews.get(viewType) != null) {
            holder = new CommonViewHolder(context, headerViews.get(viewType));
        } else if (footerViews.get(viewType) != null) {
            holder = new CommonViewHolder(context, footerViews.get(viewType));
        } else {
            holder = new CommonViewHolder(context, inflater.inflate(getLayoutId(viewType), parent, false));
        }
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not at creation, because holders are
                    // reused for different positions; getAdapterPosition gives NO_POSITION (-1)
                    // while an update is pending.
                    int position = holder.getAdapterPosition();
                    onItemClickListener.onItemClick(holder.itemView, position, (isFooterPosition(position)) || (isFooterPosition(position)));
                }
            });
        }

        if (onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true marks the long press as handled, so no click follows it.
                    onItemLongClickListener.onItemLongClick(holder.itemView, holder.getAdapterPosition());
                    return true;
                }
            });
        }

        return holder;

    }

    @Override
    public void onViewAttachedToWindow(CommonViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        int position = holder.getAdapterPosition();
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return headerViews.keyAt(position);
        }

        if (isFooterPosition(position)) {
            return footerViews.keyAt(position - getHeaderCount() - getDataCount());
        }
        return super.getItemViewType(position - getHeaderCount());
    }

    @Override
    public int getItemCount() {
        // All three sections are counted, and the header and footer position checks rely on this
        // total.
        return getHeaderCount() + getFooterCount() + getDataCount();
    }

    public void addItem(T t) {
        items.add(t);
        notifyItemInserted(items.size() - 1);
    }

    public void addItems(List<T> list) {
        // Null or empty lists are ignored, so no empty range insert is reported.
        if (list == null || list.size() == 0)
            return;
        int oldSize = items.size();
        items.addAll(list);
        notifyItemRangeInserted(oldSize, list.size());
    }


    //接口相关
    public interface OnItemClickListener {
        void onItemClick(View view, int position, boolean isHeader);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Takes effect only for holders created after this call.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }
}
