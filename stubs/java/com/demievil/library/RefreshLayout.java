// Stand-in for the demievil RefreshLayout library: a SwipeRefreshLayout that also asks for more rows when its ListView is scrolled down to the last one.
package com.demievil.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class RefreshLayout extends SwipeRefreshLayout {

    public interface OnLoadListener {
        void onLoad();
    }

    private ListView mListView;
    private OnLoadListener mOnLoadListener;
    private boolean mLoading;
    private int mLastFirstPosition;
    private int mLastFirstTop;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Watches the list through its view scroll listener, which AbsListView calls after every
     * scroll and layout; the list's own OnScrollListener stays free for the app.
     */
    public void setChildView(ListView listView) {
        mListView = listView;
        mLastFirstPosition = listView.getFirstVisiblePosition();
        mLastFirstTop = 0;
        listView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                onListScrolled();
            }
        });
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        mOnLoadListener = onLoadListener;
    }

    /**
     * While loading, reaching the last row asks for nothing more.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    /**
     * Asks for more only when the rows have moved up since the last look and the last row (the
     * footer, if any) is on screen: a layout that leaves the rows where they were, such as new
     * rows coming in, asks for nothing.
     */
    private void onListScrolled() {
        int firstPosition = mListView.getFirstVisiblePosition();
        int firstTop = mListView.getChildCount() > 0 ? mListView.getChildAt(0).getTop() : 0;
        boolean movedUp = firstPosition > mLastFirstPosition
                || (firstPosition == mLastFirstPosition && firstTop < mLastFirstTop);
        mLastFirstPosition = firstPosition;
        mLastFirstTop = firstTop;

        int count = mListView.getCount();
        boolean atLastRow = count > 0 && mListView.getLastVisiblePosition() == count - 1;
        if (movedUp && atLastRow && !mLoading && mOnLoadListener != null) {
            mOnLoadListener.onLoad();
        }
    }
}
