/*
 * Adds a shown flag to the base view holder, so a host can tell first display from later resumes;
 * subclasses supply loadData.
 */
package com.pelbelia.main.views;

import android.content.Context;
import android.view.ViewGroup;

import com.pelbelia.common.views.AbsViewHolder;

/**
 * 首页的一个子页面：显示时才加载数据。
 */
public abstract class AbsMainHomeChildViewHolder extends AbsViewHolder {

    /**
     * This stays false until a host calls setShowed(true).
     */
    private boolean mShowed;

    public AbsMainHomeChildViewHolder(Context context, ViewGroup parentView) {
        super(context, parentView);
    }

    public abstract void loadData();

    public boolean isShowed() {
        return mShowed;
    }

    public void setShowed(boolean showed) {
        mShowed = showed;
    }
}
