package com.zentezo.g3wlan.client.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentezo.g3wlan.client.util.LogUtils;

/**
 * Base list adapter that asks for the next page when the last row is drawn. It forwards refresh
 * and loading states to optional listeners.
 */
public abstract class AutoListAdapter extends BaseAdapter {

    public static final LogUtils logger = LogUtils.getLogger(AutoListAdapter.class.getSimpleName());

    /**
     * Callback interface you can use when instantiating an AutoListAdapter
     * to know the state of loading more data.
     */
    public static abstract interface AutoLoadingListener {
        public abstract void onMoreLoad();
        public abstract void onNoMoreLoad();
        public abstract void onLoadFailed();
    }

    /**
     * Callback interface you can use when instantiating an AutoListAdapter
     * to know the state of refreshing data.
     */
    public static abstract interface AutoRefreshingListener {
        public abstract void onRefresh(boolean first);
        public abstract void onRefreshCompleted();
        public abstract void onRefreshFailed();
    }

    private boolean mMoreLoading = true;
    /**
     * This is -1 until a page is loaded, and subclasses advance it with incCurrentPage. The first
     * request from getView is therefore page 0.
     */
    private int mCurrentPage = -1;

    private int mMinListItemHeight;

    private AutoLoadingListener mAutoLoadingListener;

    private AutoRefreshingListener mAutoRefreshingListener;

    /**
     * Sets the listener that will be called when more data needs to be loaded.
     *
     * @param l The callback that will run
     */
    public void setAutoLoadingListener(AutoLoadingListener l) {
        mAutoLoadingListener = l;
    }

    /**
     * Sets the listener that will be called when refreshing data needs to be requested.
     *
     * @param l The callback that will run
     */
    public void setAutoRefreshingListener(AutoRefreshingListener l) {
        mAutoRefreshingListener = l;
    }
    /**
     * Set a suggested minimum height for list items.
     *
     * @param minListItemHeight Suggested minimum height for list items.
     */
    public void suggestMinListItemHeight(int minListItemHeight) {
        mMinListItemHeight = minListItemHeight;
    }

    /**
     * Returns the suggested minimum height for list items.
     */
    public int getSuggestedMinListItemHeight() {
        return mMinListItemHeight;
    }

    /**
     * Notifies the AutoListAdapter that more data can be loaded.
     * It will set a boolean state to true.
     */
    public void notifyMoreLoading() {
        mMoreLoading = true;
        if (mAutoLoadingListener != null)
            mAutoLoadingListener.onMoreLoad();
    }

    /**
     * Notifies the AutoListAdapter that there is no more data to load.
     * It will set a boolean state to false.
     */
    public void notifyNoMoreLoading() {
        mMoreLoading = false;
        if (mAutoLoadingListener != null)
            mAutoLoadingListener.onNoMoreLoad();
    }

    /**
     * Notifies the AutoListAdapter that the last page failed to load due to an error.
     * It will set the boolean state to false.
     */
    public void notifyLoadingFailed() {
        mMoreLoading = false;
        if (mAutoLoadingListener != null)
            mAutoLoadingListener.onLoadFailed();
    }

    /**
     * Notifies the AutoListAdapter that data is being refreshed.
     */
    public void notifyRefreshing(boolean first) {
        if (mAutoRefreshingListener != null) {
            mAutoRefreshingListener.onRefresh(first);
        }

        // The refreshing listener hears of the refresh before the subclass's onRefreshRequested
        // runs.
        onRefreshRequested(first);
    }

    /**
     * Notifies the AutoListAdapter that the refreshing was complete
     */
    public void notifyRefreshingCompleted() {
        logger.d("[AutoListAdapter] notifyRefreshingCompleted()");
        if (mAutoRefreshingListener != null) {
            mAutoRefreshingListener.onRefreshCompleted();
        }
    }

    /**
     * Notifies the AutoListAdapter that the refresh failed due to an error.
     */
    public void notifyRefreshingFailed() {
        logger.d("[AutoListAdapter] notifyRefreshingFailed()");
        if (mAutoRefreshingListener != null) {
            mAutoRefreshingListener.onRefreshFailed();
        }
    }

    /**
     * Returns the current page of the data in the list. Returns
     * -1 if no page were loaded
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Not bounded. Call it once per loaded page so the next request asks for the following page.
     */
    public void incCurrentPage() {
        mCurrentPage++;
    };

    /**
     * While true, getView never requests a page.
     */
    private boolean mIsMeasure = false;

    /**
     * The page request fires every time the last row is bound, and mMoreLoading is not consulted.
     * onLoadRequested may therefore be called repeatedly for the same page.
     */
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = getItemView(pos, convertView, parent);
        // Check if we need to load the next page
        if (!mIsMeasure && pos == getCount() - 1) {
            // load another page even if the current one failed
            onLoadRequested(mCurrentPage + 1);
        }
        return v;
    }

    public abstract View getItemView(int pos, View convertView, ViewGroup parent);

    /**
     * Called when the AutoListAdapter asks for a new page. The page number
     * starts at 0.
     *
     * @param page the requested page number
     */
    public abstract void onLoadRequested(int page);

    protected abstract void onRefreshRequested(boolean first);
    
    public void setIsMeasure(boolean isMeasure) {
        mIsMeasure = isMeasure;
    }
}
