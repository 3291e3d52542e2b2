/*
 * Base adapter that lets each holder bind its own row and turns a tap on a row into a callback
 * with that row's position; nothing is called while no listener is set.
 */
package com.eric.mlife.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 基类Adapter：绑定每一行并回调点击位置
 */

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(int position);
    }

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.onRecyclerViewItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        holder.onBind(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRecyclerViewItemClickListener != null) {
                    // The position is read from the holder at tap time rather than captured at
                    // bind, so it follows rows that moved since binding.
                    onRecyclerViewItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }
}
