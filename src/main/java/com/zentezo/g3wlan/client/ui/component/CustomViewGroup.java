/*
 * Slides a content child in and out vertically by scrolling this view. Collapsed means scrolled
 * down by the content height, so the content sits above the visible area; expanded means scroll 0.
 * open and close animate a Scroller over mTotalOffsetDistance, which every layout sets to the
 * content height. computeScroll drives the animation, and on finish checkoutStayLocaiton settles
 * the state and replays an opposite request made while moving. While collapsed, all touches are
 * intercepted so children receive none.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.LogUtils;

public class CustomViewGroup extends ViewGroup {
	public static final LogUtils logger = LogUtils.getLogger(CustomViewGroup.class.getSimpleName());

	private int mContentId;

	public enum ScrollState {
		collapsed, expanded, /** expanding the viewgroup */
		expanding, /** collapsing the viewgroup */
		collapsing;
	}

	private enum OperaType {
		open, close;
	}

	/**
	 * Only this align value measures the content, uses 300 ms and starts collapsed.
	 */
	private static final int VERTICAL_ALIGN_TOP = 3;

	public interface AnimationListener {
		void onAnimationStart();

		void onAnimationEnd();
	}

	private DecelerateInterpolator mInterpolator;
	private int mOrientation;
	// state of motoned-view location
	private ScrollState mCurrState = ScrollState.expanded;
	private boolean isPlayAnimation = false;
	private View mContent;
	private Scroller mScroller;
	/** for animation: stay location when action up something */
	private int mTotalOffsetDistance = Integer.MAX_VALUE;
	private int mDuration = 250;
	/**
	 * last requested operation, replayed when the running animation ends in
	 * the opposite state
	 */
	private OperaType mLastOpera = null;

	private AnimationListener mOnAnimationListener;

	public CustomViewGroup(Context context) {
		super(context);
		// A panel made in code takes the align default of the attrs constructor; its content is
		// its first child (see onMeasure).
		mOrientation = VERTICAL_ALIGN_TOP;
		init();
	}

	public CustomViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomViewGroup);
		// Attribute 0 is the align value and attribute 1 is the content child id.
		mOrientation = a.getInt(0, VERTICAL_ALIGN_TOP);
		mContentId = a.getResourceId(1, 0);// target content child id
		if (mContentId == 0) {
			throw new IllegalArgumentException(
					"The handle attribute is required and must refer to a valid child.");
		}
		a.recycle();
		init();
	}

	private void init() {
		mInterpolator = new DecelerateInterpolator(1.0f);
		mScroller = new Scroller(getContext(), mInterpolator);
		// Both constructors set mOrientation before this runs.
		if (mOrientation == VERTICAL_ALIGN_TOP) {
			mDuration = 300;
			mCurrState = ScrollState.collapsed;
		}
	}

	/**
	 * intercept event, tell system event loop
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		// Collapsed: take every event so nothing reaches the children.
		if (mCurrState == ScrollState.collapsed) {
			result = true;
		} else {
			result = super.onInterceptTouchEvent(ev);
		}
		return result;

	}

	/**
	 * Moves expanding to expanded or collapsing to collapsed and reports the end. If the last
	 * request points the other way, it is posted so it runs after this frame settles. For example,
	 * close() during expanding is ignored but recorded, then runs once expanded.
	 */
	private void checkoutStayLocaiton() {
		if (mCurrState == ScrollState.expanding) {
			mCurrState = ScrollState.expanded;
		}
		if (mCurrState == ScrollState.collapsing) {
			mCurrState = ScrollState.collapsed;
		}
		if (mOnAnimationListener != null) {
			mOnAnimationListener.onAnimationEnd();
		}
		mContent.setDrawingCacheEnabled(false);
		if (mCurrState == ScrollState.collapsed) {
			if (mLastOpera == OperaType.open) {
				post(new Runnable() {
					@Override
					public void run() {
						open();
					}
				});
			}
		} else if (mCurrState == ScrollState.expanded) {
			if (mLastOpera == OperaType.close) {
				post(new Runnable() {
					@Override
					public void run() {
						close();
					}
				});
			}
		}
	}

	/**
	 * layout state
	 * 
	 * @return
	 */
	public ScrollState getCurrState() {
		return mCurrState;
	}

	public void open() {
		logger.i("open...");
		// Recorded even when the call is ignored, so checkoutStayLocaiton can replay it.
		mLastOpera = OperaType.open;
		if (mCurrState == ScrollState.collapsed) {
			if (mOnAnimationListener != null) {
				mOnAnimationListener.onAnimationStart();
				mContent.setDrawingCacheEnabled(true);
			}
			mCurrState = ScrollState.expanding;

			int startY = getScrollY();
			// Scrolls from the collapsed offset back to 0; with content 200 px tall, that is from
			// 200 by -200.
			int dy = -mTotalOffsetDistance - 0;
			mScroller.startScroll(0, startY, 0, dy, mDuration);
			mContent.setDrawingCacheEnabled(true);

			invalidate();

			isPlayAnimation = true;

		}
	}

	public void close() {
		logger.i("close...");
		mLastOpera = OperaType.close;
		if (mCurrState == ScrollState.expanded) {
			if (mOnAnimationListener != null) {
				mOnAnimationListener.onAnimationStart();
			}
			mCurrState = ScrollState.collapsing;
			int startY = getScrollY();
			// Scrolls from 0 by +200 for a 200 px content, hiding it above the visible area.
			int dy = mTotalOffsetDistance - 0;
			mScroller.startScroll(0, startY, 0, dy, mDuration);
			mContent.setDrawingCacheEnabled(true);

			invalidate();

			isPlayAnimation = true;
		}
	}

	/**
	 * Should not be called by the application
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		// The panel takes exactly the sizes its parent gives, so an unbounded dimension is
		// rejected.
		if (widthSpecMode == MeasureSpec.UNSPECIFIED
				|| heightSpecMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException(
					"CustomViewGroup cannot have UNSPECIFIED dimensions");
		}

		// Views built in code never run onFinishInflate, so they fall back to the first child.
		if (mContent == null) {
			mContent = getChildAt(0);
		}
		if (mOrientation == VERTICAL_ALIGN_TOP) {
			measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Content sits at the top, full width and at its measured height.
		int contentHeight = mContent.getMeasuredHeight();
		mContent.layout(0, 0, right - left, contentHeight);

		// Mid-animation states are left alone so a relayout does not jump the scroll.
		switch (mCurrState) {
		case collapsed:
			scrollTo(0, contentHeight);
			break;
		case expanded:
			scrollTo(0, 0);
			break;
		case expanding:
			break;
		}

		mTotalOffsetDistance = contentHeight;

		// One-shot: the listener is dropped after its first call.
		if (mOnFirstLayoutFinishedListener != null) {
			mOnFirstLayoutFinishedListener.finished();
			mOnFirstLayoutFinishedListener = null;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// configure mContent
		mContent = findViewById(mContentId);
		if (mContent == null) {
			throw new IllegalArgumentException(
					"The content attribute is must refer to an existing child.");
		}
	}

	/**
	 * auto scroll
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		// Runs only between open or close and the end of their animation; the relayout at the end
		// re-applies the settled state's scroll.
		if (isPlayAnimation) {
			if (mScroller.computeScrollOffset()) {
				int currY = mScroller.getCurrY();
				scrollTo(0, currY);
			} else {
				checkoutStayLocaiton();
				scrollTo(0, mScroller.getFinalY());
				// stop animation
				isPlayAnimation = false;
				requestLayout();
			}
			invalidate();
		}
	}

	public void setOnAnimationListener(AnimationListener lisener) {
		mOnAnimationListener = lisener;
	}

	private CustomViewFlipper.OnFirstLayoutFinishedListener mOnFirstLayoutFinishedListener;

	public void setOnFirstlayoutFinishedListener(
			CustomViewFlipper.OnFirstLayoutFinishedListener listener
			) {
		this.mOnFirstLayoutFinishedListener = listener;

	}
}
