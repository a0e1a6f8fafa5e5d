/*
 * Base for view controllers that inflate their own layout detached from the parent and let
 * subclasses bind views in init(). A host then attaches or detaches that layout on request.
 * Subclasses override the empty lifecycle hooks to react to pause, resume, release and destroy.
 */
package com.pelbelia.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 一块界面的控制器：构造时加载 getLayoutId() 并调用 init()，由宿主放进或移出父容器。
 */
public abstract class AbsViewHolder {

    protected Context mContext;
    protected ViewGroup mParentView;
    protected View mContentView;

    public AbsViewHolder(Context context, ViewGroup parentView) {
        mContext = context;
        mParentView = parentView;
        mContentView = LayoutInflater.from(context).inflate(getLayoutId(), parentView, false);
        // init() runs inside this superclass constructor, so fields that a subclass assigns in its
        // own constructor are still unset while init() runs.
        init();
    }

    protected abstract int getLayoutId();

    public abstract void init();

    protected View findViewById(int id) {
        return mContentView.findViewById(id);
    }

    public void addToParent() {
        // The parent check turns a second call into a no-op instead of adding the same view twice.
        if (mParentView != null && mContentView.getParent() == null) {
            mParentView.addView(mContentView);
        }
    }

    public void removeFromParent() {
        if (mContentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
    }

    public void release() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
