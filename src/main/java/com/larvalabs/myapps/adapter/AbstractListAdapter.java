package com.larvalabs.myapps.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of entities; setData reports the entities that it adds to the
 * ItemListener.
 */
public abstract class AbstractListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> mData = new ArrayList<>();
    private ItemListener<T> mItemListener;

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Replaces the data with a copy of the given list; each entity that the previous data did not
     * hold (by equals) is reported with its position.
     */
    public void setData(List<T> data) {
        List<T> previous = mData;
        mData = new ArrayList<>(data);
        notifyDataSetChanged();
        if (mItemListener != null) {
            for (int position = 0; position < mData.size(); position++) {
                if (!previous.contains(mData.get(position))) {
                    mItemListener.onItemInserted(position, mData.get(position));
                }
            }
        }
    }

    public void addEntity(int position, T entity) {
        mData.add(position, entity);
        notifyItemInserted(position);
    }

    public void setItemListener(ItemListener<T> itemListener) {
        mItemListener = itemListener;
    }

    public ItemListener<T> getItemListener() {
        return mItemListener;
    }

    public interface ItemListener<T> {
        void onItemInserted(int position, T entity);
    }
}
