/*
 * Subclasses look up their views in findViewById, which the constructor calls before the
 * subclass's own field initialisers run, then fill a row in onBind.
 */
package com.eric.mlife.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 基类ViewHolder：创建时查找控件，onBind绑定一行数据
 */

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        findViewById(itemView);
    }

    protected abstract void findViewById(View itemView);

    protected abstract void onBind(int position);
}
