/*
 * Slides the first child image, used as a marker, horizontally to a requested x coordinate,
 * animating each move. moveTo queues moves as from/to pairs, and computeScroll, called while
 * drawing, plays them one at a time through a Scroller by shifting this view's scroll offset.
 * onLayout places the marker centred on the latest target.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

import com.zentezo.g3wlan.client.util.LogUtils;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 菜单导航器
 */
public class TabNavigation extends FrameLayout
{
	public static final LogUtils logger = LogUtils.getLogger(TabNavigation.class.getSimpleName());
	
	private Scroller mScroller;
	
	private DecelerateInterpolator mInterpolator;
	
	private ImageView mStepMark;
	
	private int mDuration = 250;
	
	private int mStartCoord = 0;
	
	private int mEndCoord = 0;
	
	private Task mCurrTask;
	
	/**
	 * Holds at most five pending moves; offer returns false and the move is not queued when five
	 * are already waiting.
	 */
	private Queue<Task> mTaskList = new ArrayBlockingQueue(5);
	
	public TabNavigation(final Context context)
	{
		super(context);
		init();
	}
	
	public TabNavigation(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public void moveTo(int coord)
	{
		// Repeating the current target queues nothing. Start then advances to the new end so the
		// next move continues from there, e.g. moves to 300 then 500 from 100 queue 100→300 and
		// 300→500.
		if (coord != mEndCoord)
		{
			mEndCoord = coord;
			Task task = new Task();
			task.startCoord = this.mStartCoord;
			task.endCoord = this.mEndCoord;
			
			mTaskList.offer(task);
			mStartCoord = mEndCoord;
			invalidate();
		}
	}
	
	private void init()
	{
		this.mInterpolator = new DecelerateInterpolator(1.5f);
		mScroller = new Scroller(getContext(), mInterpolator);
	}
	
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		if (changed)
		{
			if (mStepMark == null && getChildCount() > 0)
			{
				mStepMark = (ImageView)getChildAt(0);
			}
			
			// Zero means no target yet, so the mark is centred: width 200 gives 100.
			if (mEndCoord == 0)
			{
				this.mEndCoord = getMeasuredWidth() / 2;
				mStartCoord = mEndCoord;
			}
			
			int markL = mEndCoord - mStepMark.getMeasuredWidth() / 2;
			int markR = markL + mStepMark.getMeasuredWidth();
			int markT = getPaddingTop();
			int markB = (b - t) - getPaddingBottom();
			
			mStepMark.layout(markL, markT, markR, markB);
		}
	}
	
	@Override
	public void computeScroll()
	{
		// Either steps the running move or, when idle, takes the next queued one; each invalidate
		// keeps computeScroll being called until the queue is empty.
		if (mCurrTask != null)
		{
			if (mScroller.computeScrollOffset())
			{
				scrollTo(mScroller.getCurrX(), 0);
			}
			else
			{
				scrollTo(mScroller.getFinalX(), 0);
				mCurrTask = null;
			}
			invalidate();
		}
		else
		{
			Task task = mTaskList.poll();
			if (task != null)
			{
				// The offset changes by start minus end, so a move from 100 to 300 scrolls by
				// -200, which shifts the content, and the marker with it, 200 pixels right.
				mScroller.startScroll(getScrollX(), 0, task.startCoord - task.endCoord, 0, mDuration);
				invalidate();
			}
			mCurrTask = task;
		}
	}
	
	private class Task
	{
		int startCoord;
		
		int endCoord;
	}
	
}
