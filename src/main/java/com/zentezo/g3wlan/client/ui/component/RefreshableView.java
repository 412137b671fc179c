/*
 * Pull-to-refresh container that adds an inflated header as child 0, hidden above the content by a
 * negative top margin, and expects child 1 to be a ListView. onInterceptTouchEvent takes over a
 * downward drag only when the list is at its top and no refresh is running. onTouchEvent then
 * moves the header margin by 40% of the finger movement and turns the indicator up to 180 degrees.
 * On release it either starts a refresh, when the indicator is at 180, or slides back, with
 * Scroller animating topMargin through computeScroll. After a refresh starts, the caller must call
 * finishRefresh to hide the header again.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.LogUtils;

public class RefreshableView extends LinearLayout {

    public static final LogUtils logger = LogUtils.getLogger(RefreshableView.class.getSimpleName());

    private Context mContext;
    private Scroller scroller;

    private View refreshView;
    private RotatingImageView refreshIndicatorView;
    private ProgressBar bar;
    private TextView downTextView;

    private int lastY;

    private RefreshListener refreshListener;

    /**
     * Starts as -50 dp and is converted to px in init; its magnitude is also the header height, so
     * this margin hides the header exactly.
     */
    private int refreshTargetTop = -50;
    private int mHeader = 50;
    private boolean isRefreshing = false;

    /**
     * Damped drag distance since the last ACTION_DOWN; the first mIgnoreMove (20) of it does not
     * turn the indicator.
     */
    private float mMoveAmount = 0;
    private float mIgnoreMove = 20;

    public RefreshableView(Context context) {
        super(context);
        mContext = context;
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        // E.g. at density 2: -50 × 2 + 0.5 = -99.5, truncated to -99, so mHeader is 99.
        refreshTargetTop = getPixelByDip(mContext, refreshTargetTop);
        mHeader = Math.abs(refreshTargetTop);
        scroller = new Scroller(mContext);

        refreshView = LayoutInflater.from(mContext).inflate(R.layout.refresh_top_item, null);

        refreshIndicatorView = (RotatingImageView) refreshView.findViewById(R.id.indicator);
        bar = (ProgressBar) refreshView.findViewById(R.id.progress);
        downTextView = (TextView) refreshView.findViewById(R.id.refresh_hint);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                -refreshTargetTop);
        lp.topMargin = refreshTargetTop;
        lp.gravity = Gravity.CENTER;

        // Added before the XML children are attached, so the header is child 0 and the list that
        // canScroll reads is child 1.
        addView(refreshView, lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses raw screen Y, because changing the header margin moves this view's content under
        // the finger.
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int m = y - lastY;
                doMovement(m);
                lastY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                fling();
                break;
        }

        // Consumes every event so the rest of the gesture stays here once it has been intercepted.
        return true;
    }

    /**
     * Release has three outcomes: keep the header open during a refresh, start a refresh when the
     * indicator reached 180, or slide back.
     */
    private void fling() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView.getLayoutParams();
        if (isRefreshing) {
            // Already refreshing: keep the header fully visible without starting another refresh.
            scroller.startScroll(0, lp.topMargin, 0, 0 - lp.topMargin);
            invalidate();
        } else if (refreshIndicatorView.getDegress() == 180) {
            refresh(lp.topMargin);
        } else {
            returnInitState(lp.topMargin);
        }
    }

    /**
     * startScroll ends at start + dy, and computeScroll clamps to refreshTargetTop. E.g. from 0
     * the header slides to -99; from -40 the target of -139 clamps to -99. A positive margin
     * restarts from -topMargin.
     */
    private void returnInitState(int topMargin) {
        if (topMargin > 0) {
            scroller.startScroll(0, -topMargin, 0, refreshTargetTop);
        } else {
            scroller.startScroll(0, topMargin, 0, refreshTargetTop);
        }
        invalidate();
    }

    /**
     * Scrolls the header to margin 0 so it is fully shown, and swaps the indicator for the
     * spinner. isRefreshing is set before onRefresh, so a finishRefresh called inside the listener
     * still clears it.
     */
    private void refresh(int topMargin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView.getLayoutParams();
        refreshIndicatorView.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        downTextView.setText(R.string.pull_to_refresh_refreshing_label);
        scroller.startScroll(0, lp.topMargin, 0, 0 - lp.topMargin);
        invalidate();
        isRefreshing = true;
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    @Override
    public void computeScroll() {
        // 判断scroller是否执行完毕：
        if (scroller.computeScrollOffset()) {
            // 通知View重绘-invalidate()->onDraw()->computeScroll()
            int currY = scroller.getCurrY();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView.getLayoutParams();
            // The margin never goes below refreshTargetTop, so any overshooting scroll stops with
            // the header just hidden.
            int clampedY = Math.max(currY, refreshTargetTop);
            lp.topMargin = clampedY;
            refreshView.setLayoutParams(lp);
            refreshView.invalidate();
            invalidate();
        }
    }

    private void doMovement(int moveY) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView.getLayoutParams();
        int currentTop = lp.topMargin;
        // Damping: a 50 px finger move shifts the margin by 20 px.
        float delta = moveY * 0.4f;

        mMoveAmount += delta;
        moveY = (int) (currentTop + delta);

        lp.topMargin = moveY;

        refreshView.setLayoutParams(lp);
        refreshView.invalidate();
        invalidate();

        if (mMoveAmount > mIgnoreMove) {
            // E.g. with mHeader 99 and mMoveAmount 69.5, the ratio is (69.5 - 20) / 99 = 0.5,
            // giving 90 degrees; 180 needs mMoveAmount ≥ 119, and fling reads exactly that value.
            float moveRatio = (mMoveAmount - mIgnoreMove) / mHeader;
            if (moveRatio >= 0) {
                float d = Math.min(1f, moveRatio);
                int degress = (int) (180 * d);

                refreshIndicatorView.setDegress(degress);

                if (degress == 180) {
                    downTextView.setText(R.string.pull_to_refresh_release_label);
                } else {
                    downTextView.setText(R.string.pull_to_refresh_pull_label);
                }
            }
        }
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Hides the hint and spinner and scrolls back by refreshTargetTop, clamped in computeScroll;
     * the hint becomes visible again on the next ACTION_DOWN.
     */
    public void finishRefresh() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView.getLayoutParams();
        int topMargin = lp.topMargin;

        downTextView.setVisibility(View.GONE);
        bar.setVisibility(View.GONE);

        scroller.startScroll(0, topMargin, 0, refreshTargetTop);
        invalidate();
        isRefreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean isScroll = false;

        int action = e.getAction();
        int y = (int) e.getRawY();
        switch (action) {
            // ACTION_DOWN is never intercepted, so taps still reach the list; it resets the
            // indicator (unless refreshing) and the drag total.
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                if (!isRefreshing) {
                    refreshIndicatorView.setVisibility(View.VISIBLE);
                    refreshIndicatorView.setDegress(0);
                    downTextView.setVisibility(View.VISIBLE);
                    bar.setVisibility(View.GONE);
                }
                mMoveAmount = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                int m = y - lastY;
                lastY = y;
                // Takes over only on a downward step of more than 6 px between two moves, while no
                // refresh is running and the list is at its top.
                if (!isRefreshing && m > 6 && canScroll()) {
                    isScroll = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
        }
        return isScroll;
    }

    /**
     * Expects child 1 to be a ListView. Returns true when it shows no rows, or when its first
     * visible row sits within 3 px of the list's top padding and is the first item.
     */
    private boolean canScroll() {
        View childView;
        // With only the header present there is nothing to pull, so it returns false.
        if (getChildCount() > 1) {
            childView = getChildAt(1);
            View firstRow = ((ListView) childView).getChildAt(0);
            if (firstRow == null) {
                return true;
            }
            int top = firstRow.getTop();
            int pad = ((ListView) childView).getListPaddingTop();
            return (Math.abs(top - pad) < 3 && ((ListView) childView).getFirstVisiblePosition() == 0);
        }
        return false;
    }

    public static int getPixelByDip(Context c, int pix) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        float density = dm.density;
        float dpi = pix;
        // Adding 0.5 rounds positive values; negative ones truncate toward zero, e.g. -50 × 1.5 +
        // 0.5 = -74.5 becomes -74.
        int pixel = (int) (dpi * density + 0.5f);
        return pixel;
    }

    public boolean refreshing() {
        return isRefreshing;
    }

    /**
     * Called from refresh() during touch handling, once per completed pull; the implementer must
     * eventually call finishRefresh.
     */
    public interface RefreshListener {
        public void onRefresh(RefreshableView view);
    }

}
