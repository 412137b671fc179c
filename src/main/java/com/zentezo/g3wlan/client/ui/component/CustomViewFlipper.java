/*
 * Lays out the visible children side by side and pages between them by scrolling this view
 * horizontally, one child width per page. Every touch goes first to a GestureDetector: onScroll
 * drags the content and onFling snaps it. Up and cancel events the detector does not consume also
 * snap, through handleTouchEvent and focusView. focusView and showChildView start a Scroller that
 * computeScroll advances frame by frame, and a non-zero mTotalOffsetDistance marks that animation
 * as in flight. Index changes go to an OnVisileViewListener, and the soft keyboard is hidden at
 * most once per finished snap.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.zentezo.g3wlan.client.util.LogUtils;

/**
 * this is a customize viewflipper,specialy to scroll a layout like iphone
 */
public class CustomViewFlipper extends FrameLayout implements
		GestureDetector.OnGestureListener {
	static final LogUtils logger = LogUtils.getLogger(CustomViewFlipper.class.getSimpleName());

	/**
	 * when soft input in focus, scroll then hide the soft input
	 */
	private boolean isNeedFlag = true;

	/**
	 * viewflipper scroll duration
	 */
	private int mDuration = 400;

	/**
	 * Multiplier applied to mDecelerateScroll on each drag step made outside the scroll bounds, so
	 * such steps shrink geometrically: 0.9, 0.81, 0.729 of the finger distance.
	 */
	private static final float DECELERATE_FACTOR = 0.9f;
	/**
	 * Index last reported to the listener or set directly; onLayout compares it with
	 * mCurrChildIndex to decide whether to post a notification.
	 */
	private int mLastCurrChildIndex = -1;
	/**
	 * Stays -1 until a layout with at least one visible child sets it to 0.
	 */
	private int mCurrChildIndex = -1;
	private float mDecelerateScroll = 1.0f;
	/**
	 * Pixels the pending snap still has to cover; computeScroll only runs while it is non-zero,
	 * and showChildView refuses to start while it is non-zero.
	 */
	private int mTotalOffsetDistance;
	private DecelerateInterpolator mInterpolator;
	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	/**
	 * onDown sets ready, the first accepted onScroll sets scrolling, and focusView sets scrolled;
	 * computeScroll only advances the Scroller in scrolled, so touching down mid-snap freezes it.
	 */
	private ViewState mViewState = ViewState.scrolled;
	/**
	 * X-axis offset unit
	 */
	private int MAX_OFFSET_UNIT = 100;
	/**
	 * Drag steps shorter than MIN_OFFSET_UNIT are ignored and longer than MAX_OFFSET_UNIT are
	 * clamped; both are in dp until init scales them.
	 */
	private int MIN_OFFSET_UNIT = 2;
	/**
	 * How far past either end a drag may push; at 0 onScroll pulls the scroll back into
	 * 0..mMaxScrollDeltaX after every step.
	 */
	private int MAX_OVER_BOUND_OFFSET = 0;
	private float DENSITY = 1.0f;
	private Direction mScrollDirection = Direction.unknown;
	/**
	 * Scroll X of the last visible page, (visible count - 1) * width, recomputed in onLayout.
	 */
	private int mMaxScrollDeltaX = 0;
	private InputMethodManager mInpuManager;

	private int mLastVisiableChildCount = 0;

	private enum ViewState {
		ready, scrolling, scrolled
	}

	private enum Direction {
		unknown, toLeft, toRight
	}

	public CustomViewFlipper(Context context) {
		super(context);
		init();
	}

	public CustomViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public boolean isAnimated() {
		return mViewState == ViewState.scrolling || mTotalOffsetDistance > 0;
	}

	private void init() {
		mInterpolator = new DecelerateInterpolator(1.5f);
		mGestureDetector = new GestureDetector(getContext(), this);

		mInpuManager = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		DENSITY = getResources().getDisplayMetrics().density;
		// The int *= float assignment truncates: at density 1.5, 100 becomes 150 and 2 becomes 3.
		MAX_OFFSET_UNIT *= DENSITY;
		MIN_OFFSET_UNIT *= DENSITY;

		mScroller = new Scroller(getContext(), mInterpolator);

	}

	/**
	 * Returns true so the parent treats this view as handling the whole gesture. When the detector
	 * consumes an event (an accepted drag or fling), it is turned into a cancel before reaching
	 * the children, so a drag is not also taken as a click.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// let all event apply to our gesture...
		if (!mGestureDetector.onTouchEvent(event)) {
			handleTouchEvent(event);
		} else {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		super.dispatchTouchEvent(event);
		return true;
	}

	/**
	 * drop current view to best fit focus location,then update current view
	 * index
	 */
	private void focusView() {
		logger.d( "focus view");
		int childCount = getVisiableChildCount();
		// get child width by parent
		final int width = getWidth();

		// save last location
		int lastIndex = mCurrChildIndex;

		// Reset here; each branch below sets the snap distance and target page.
		mTotalOffsetDistance = 0;
		final int scrollX = getScrollX();
		// to calc which child to scroll
		int this_go_child = scrollX / width;
		// to calc which px percent to scroll
		int this_go_px = scrollX % width;

		// With no drag direction, snap to the nearest page using a one-third threshold. Width 480,
		// scrollX 650: child 1, px 170 > 160, so index 2 and offset 310, ending at 960. scrollX
		// 600: px 120, so index 1 and offset -120, ending at 480.
		if (mScrollDirection == Direction.unknown) {
			if (scrollX >= 0 && scrollX <= mMaxScrollDeltaX) {
				// if view slide child more than child/3
				if (this_go_px > width / 3) {
					mCurrChildIndex = this_go_child + 1;
					mTotalOffsetDistance = width - this_go_px;
				} else {
					mCurrChildIndex = this_go_child;
					mTotalOffsetDistance = -this_go_px;
				}
			} else if (scrollX < 0) {
				// Dragged past the first page: scroll back to 0.
				mTotalOffsetDistance = scrollX * -1;
				mCurrChildIndex = 0;
			} else {
				mCurrChildIndex = childCount - 1;
				// Dragged past the last page: scroll back to mMaxScrollDeltaX.
				mTotalOffsetDistance = mMaxScrollDeltaX - scrollX;
			}
		} else {
			switch (mScrollDirection) {
			// Last drag moved toward higher indices: advance one page unless already on the last
			// one. Width 480, scrollX 500: child 1, px 20, so index 2 and offset 460, ending at
			// 960.
			case toLeft:
				if (this_go_child == childCount - 1 && this_go_px >= 0) {
					mTotalOffsetDistance = -this_go_px;
					mCurrChildIndex = childCount - 1;
				} else {
					mCurrChildIndex = this_go_child + 1;
					mTotalOffsetDistance = width - this_go_px;
				}
				break;
			// Net result is a return to the start of the page under the left edge. scrollX 900 at
			// width 480 gives index 1 and offset -420, ending at 480.
			case toRight:
				if (this_go_child <= 0 && this_go_px <= 0) {
					mTotalOffsetDistance = -this_go_px;
					mCurrChildIndex = 0;
				} else {
					mTotalOffsetDistance = this_go_px;
					mCurrChildIndex = this_go_child - 1;
					mCurrChildIndex = this_go_child;
					mTotalOffsetDistance = -this_go_px;
				}
				break;
			}
		}

		// reset startDecelerate
		mDecelerateScroll = 1.0f;
		mViewState = ViewState.scrolled;

		// lastIndex was captured before the branches, so the listener fires only when the page
		// actually changed.
		if (mOnVisableViewListener != null && lastIndex != mCurrChildIndex) {
			mOnVisableViewListener.onChange(mCurrChildIndex);
			mLastCurrChildIndex = mCurrChildIndex;
		}

		// Children draw from cache while animating; computeScroll turns the cache off when the
		// snap ends.
		if (mTotalOffsetDistance != 0) {
			// request cache enable
			setCacheDrawEnabled(true);
			// startScroll viewflipper
			mScroller.startScroll(scrollX, 0, mTotalOffsetDistance, 0,
					mDuration);
			// request to draw
			invalidate();
		}
	}

	private void setCacheDrawEnabled(boolean cache_draw) {
		setChildrenDrawingCacheEnabled(cache_draw);
		setChildrenDrawnWithCacheEnabled(cache_draw);
	}

	/**
	 * index of the currently visible child
	 */
	public int getVisiableChildIndex() {
		return mCurrChildIndex;
	}

	/**
	 * Skips GONE children, matching onLayout, which gives them no page.
	 */
	public int getVisiableChildCount() {
		int childCount = getChildCount();
		int result = childCount;
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				result--;
			}
		}
		return result;
	}

	/**
	 * show the ith childview in current
	 * 
	 * @param which
	 */
	public void showChildView(int which) {
		// Ignored while a snap is pending, when which is out of range, or when which is already
		// current.
		if (mTotalOffsetDistance == 0 && which >= 0
				&& which <= getVisiableChildCount() - 1
				&& mCurrChildIndex != which) {
			// status un-idle...
			Rect frame = new Rect();
			getLocalVisibleRect(frame);
			// Distance comes from the visible width. Going from page 2 to 0 at width 480 gives
			// 960, so the scroll moves by -960 over 800 ms, which is 400 ms per page.
			mTotalOffsetDistance = (mCurrChildIndex - which) * frame.width();
			mScroller.startScroll(getScrollX(), 0, -mTotalOffsetDistance, 0,
					mDuration * (Math.abs(mCurrChildIndex - which)));
			// request cache enable
			setCacheDrawEnabled(true);
			// request to draw
			invalidate();

			if (mCurrChildIndex != which) {
				// The listener hears the new index at the start of the animation, and
				// mLastCurrChildIndex is updated so onLayout does not report it again.
				mCurrChildIndex = which;// re-assign the visiable child index
				mLastCurrChildIndex = mCurrChildIndex;
				if (mOnVisableViewListener != null) {
					mOnVisableViewListener.onChange(which);
				}
			}
			// need to hide soft input...
			tryHideSoftInput();
		}
	}

	/**
	 * transfer the motion event specialy the "ACTION_UP"
	 * 
	 * @param e
	 * @return
	 */
	private boolean handleTouchEvent(MotionEvent e) {
		boolean result = false;
		int action = e.getAction();
		switch (action) {
		// Only up and cancel act; the direction is cleared so focusView uses the nearest-page
		// rule.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mScrollDirection = Direction.unknown;
			focusView();
			logger.d(
					"handleTouchEvent up");
			result = false;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	private OnVisileViewListener mOnVisableViewListener;

	public void setOnVisibleViewListener(OnVisileViewListener listener) {
		this.mOnVisableViewListener = listener;
	}

	/**
	 * visible single child view with existed index
	 * 
	 * @param childIndex
	 */
	public void setVisibleChildView(int childIndex) {
		// Jumps without animation: any running snap is aborted and the offset is cleared, so
		// showChildView is usable again at once.
		if (childIndex > -1 && childIndex < getVisiableChildCount()) {
			mCurrChildIndex = childIndex;
			requestLayout();
			mTotalOffsetDistance = 0;
			mScroller.abortAnimation();
			scrollTo(mCurrChildIndex * getWidth(), 0);
			mScrollDirection = Direction.unknown;
		}
	}

	/**
	 * on layout & params were set,it was called by system
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// layout each child
		int childCount = getChildCount();

		// Children start at x 0 and take their measured widths, so page i begins at i * width;
		// left padding is not applied, but top and bottom padding are.
		int childLeft = 0;
		int childTop = getPaddingTop();
		int childBottom = bottom - top - getPaddingBottom();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int visiableIndex = childLeft + child.getMeasuredWidth();

				child.layout(childLeft, childTop, visiableIndex, childBottom);
				childLeft = visiableIndex;
			}
		}

		// One-shot: the listener is dropped after its first call.
		if (mOnFirstLayoutFinishedListener != null) {
			mOnFirstLayoutFinishedListener.finished();
			mOnFirstLayoutFinishedListener = null;
		}

		// reassign the visiable child index
		int visiableChildCount = getVisiableChildCount();

		// Clamps the index when visible children were removed; -1 becomes 0 once children exist.
		if (mCurrChildIndex > visiableChildCount - 1) {
			mCurrChildIndex = visiableChildCount - 1;
		} else if (mCurrChildIndex == -1 && getVisiableChildCount() > 0) {
			mCurrChildIndex = 0;
		}

		if (mLastCurrChildIndex != mCurrChildIndex) {
			mLastCurrChildIndex = mCurrChildIndex;
			// Posted so the listener runs after the layout pass; the listener is checked again
			// when the task runs.
			post(new Runnable() {
				@Override
				public void run() {
					if (mOnVisableViewListener != null) {
						mOnVisableViewListener.onChange(mCurrChildIndex);
						mLastCurrChildIndex = mCurrChildIndex;
					}
				}
			});
		}

		// now, mMaxScrollDeltaX is init value of layout...
		if (mLastVisiableChildCount != visiableChildCount
				|| mMaxScrollDeltaX != (visiableChildCount - 1) * getMeasuredWidth()) {
			// Runs only when the visible count or the width changed. Example: 3 children at width
			// 480 give mMaxScrollDeltaX 960.
			final int mNodeWidth = this.getMeasuredWidth();
			// Re-aligns to the current page at the new width so a resize or count change does not
			// leave the view between pages.
			scrollTo(mCurrChildIndex * mNodeWidth, 0);
			mMaxScrollDeltaX = (getVisiableChildCount() - 1) * mNodeWidth;

			mLastVisiableChildCount = visiableChildCount;
		}

	}

	/**
	 * auto scroll to fit this child size of screen
	 */
	@Override
	public void computeScroll() {
		// When the Scroller ends: land exactly on its final X, re-arm keyboard hiding, drop the
		// drawing caches and relayout.
		if (mTotalOffsetDistance != 0 && mViewState == ViewState.scrolled) {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
			} else {
				// Scroll viewflipper end...
				mTotalOffsetDistance = 0;

				isNeedFlag = true;
				scrollTo(mScroller.getFinalX(), 0);
				setCacheDrawEnabled(false);

				requestLayout();

			}
			invalidate();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false keeps the detector from consuming the down event, so children still
		// receive it.
		mViewState = ViewState.ready;
		mScrollDirection = Direction.unknown;
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * on callback when layout finished
	 */
	public interface OnFirstLayoutFinishedListener {
		void finished();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	public OnFirstLayoutFinishedListener mOnFirstLayoutFinishedListener;

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean result = false;
		if (mViewState == ViewState.ready) {
			// Only while state is ready (the first drag events of a gesture) is steepness checked:
			// dx 100 and dy 40 give 0.4 > 0.3, so the drag is left to vertical handling and state
			// stays ready.
			float dy = Math.abs(e2.getY() - e1.getY());
			float dx = Math.abs(e2.getX() - e1.getX());
			float rantio = dy / dx;// y axis rantio which x axis

			if (rantio > 0.3) {
				// do not analysic X axis scroll...
				return result;
			}
		}
		if (Math.abs(distanceX) < MIN_OFFSET_UNIT) {
			result = false;
		} else {
			if (Math.abs(distanceX) > MAX_OFFSET_UNIT) {
				if (distanceX < 0) {
					distanceX = -MAX_OFFSET_UNIT;
				} else {
					distanceX = MAX_OFFSET_UNIT;
				}
			}

			// distanceX is the previous minus the current x, so positive means the finger moved
			// left and the content scrolls toward higher indices.
			if (distanceX > 0) {
				mScrollDirection = Direction.toLeft;
			} else {
				mScrollDirection = Direction.toRight;
			}
			// Inside the bounds the drag is applied 1:1; outside it is damped by
			// mDecelerateScroll.
			if (getScrollX() >= 0 && getScrollX() <= mMaxScrollDeltaX) {
				scrollBy((int) (distanceX), 0);
			} else {
				mDecelerateScroll *= DECELERATE_FACTOR;
				scrollBy((int) (distanceX * mDecelerateScroll), 0);
			}

			final int current_scroll_x = getScrollX();
			if (current_scroll_x < -MAX_OVER_BOUND_OFFSET) {
				scrollTo(-MAX_OVER_BOUND_OFFSET, getScrollY());
			} else if (current_scroll_x > mMaxScrollDeltaX
					+ MAX_OVER_BOUND_OFFSET) {
				scrollTo(mMaxScrollDeltaX + MAX_OVER_BOUND_OFFSET,
						getScrollY());
			}
			tryHideSoftInput();
			mViewState = ViewState.scrolling;
			setCacheDrawEnabled(true);

			result = true;
		}
		return result;
	}

	/**
	 * Hides the keyboard once; computeScroll re-arms the flag when a snap finishes.
	 */
	void tryHideSoftInput() {
		if (isNeedFlag) {
			mInpuManager.hideSoftInputFromWindow(
					CustomViewFlipper.this.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			isNeedFlag = false;
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		// Only flings of at least 300 px/s with dy/dx of at most 0.3 count. focusView then uses
		// the direction left by the last onScroll, so a fling turns the page. Returning true makes
		// dispatchTouchEvent cancel the up event.
		if (!(Math.abs(velocityX) < 300)) {

			float dy = Math.abs(e2.getY() - e1.getY());
			float dx = Math.abs(e2.getX() - e1.getX());
			float rantio = dy / dx;// y axis rantio which x axis
			if (!(rantio > 0.3)) {
				focusView();
				result = true;
			}
		}
		return result;
	}

	public void setOnFirstlayoutFinishedListener(
			OnFirstLayoutFinishedListener onFirstLayoutFinishedListener) {
		this.mOnFirstLayoutFinishedListener = onFirstLayoutFinishedListener;

	}

	public interface OnVisileViewListener {
		void onChange(int index);
	}

}
