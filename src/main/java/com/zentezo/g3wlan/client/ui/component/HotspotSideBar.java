/*
 * Vertical index strip that draws letters beside a city list and turns touches into list jumps.
 * onTouchEvent maps the touch Y to one of 29 equal slots in key, shows that slot's label in the
 * popup TextView and scrolls the ListView to the adapter's position for the slot's character.
 * setListView and setTextView must both be called before the first touch, because onTouchEvent
 * uses list and mDialogText without null checks. The first and last slots are never drawn and show
 * an empty popup; slot 1 is shown as a string resource instead of its character.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.ui.adapter.HotspotCityListAdapter;

public class HotspotSideBar extends View {

	/**
	 * Characters passed as section values to getPositionForSection, one per vertical slot.
	 */
	private char[] key;
	private ListView list;
	private TextView mDialogText;
	private SectionIndexer sectionIndexter = null;
	private Context mContext;
	private int color = 0xff858c94; // 字符颜色
	private Paint mPaint = new Paint();
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	private final static int TEXT_SIZE = 15;

	public HotspotSideBar(Context context) {
		super(context);
		init(context);
	}

	public HotspotSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HotspotSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		key = new char[] { '!','@','A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
				'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
				'V', 'W', 'X', 'Y', 'Z', '#' };

		WindowManager mWinManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		mWinManager.getDefaultDisplay().getMetrics(mDisplayMetrics);

		mPaint.setColor(color);
		mPaint.setAntiAlias(true);
		// TEXT_SIZE is in dp; multiplying by density gives pixels, e.g. 15 × 2.0 = 30 px.
		mPaint.setTextSize(TEXT_SIZE * mDisplayMetrics.density);
		mPaint.setStyle(Style.FILL);
		mPaint.setTextAlign(Align.CENTER);
	}

	public void setListView(ListView listView) {
		list = listView;

		// The adapter must be a HotspotCityListAdapter that is also a SectionIndexer, or the casts
		// throw ClassCastException.
		HotspotCityListAdapter adapter = (HotspotCityListAdapter) listView.getAdapter();
		sectionIndexter = (SectionIndexer) (adapter);
	}

	public void setTextView(TextView mDialogText) {
		this.mDialogText = mDialogText;
	}

	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int i = (int) event.getY();
		// Slot height uses integer division, e.g. 580 px / 29 = 20 px, so a touch at y = 95 gives
		// idx 4 ('C'); touches above or below the view are clamped to the first or last slot.
		int idx = i / (getMeasuredHeight() / key.length);
		if (idx >= key.length) {
			idx = key.length - 1;
		} else if (idx < 0) {
			idx = 0;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| (event.getAction() == MotionEvent.ACTION_MOVE)) {
			setBackgroundResource(R.drawable.sidebar_bg_pressed);
			mDialogText.setVisibility(VISIBLE);
			if (idx == 0 || idx == key.length - 1) {
				mDialogText.setText("");
			} else {
				if (idx == 1) {
					mDialogText.setText(R.string.remen_city);
					mDialogText.setTextSize(34);
				} else {
					mDialogText.setText(String.valueOf(key[idx]));
					mDialogText.setTextSize(34);
				}
			}

			// Falls back to the list's current adapter if no indexer was captured.
			if (sectionIndexter == null) {
				sectionIndexter = (SectionIndexer) list.getAdapter();
			}
			// The character is widened to its char code as the section number. -1 means there is
			// no entry, so the list stays where it is and the pressed background remains.
			int position = sectionIndexter.getPositionForSection(key[idx]);
			if (position == -1) {
				return true;
			}
			list.setSelection(position);

		} else {
			mDialogText.setVisibility(INVISIBLE);
		}
		
		// Only ACTION_UP restores the transparent background; ACTION_CANCEL just hides the popup.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			setBackgroundDrawable(new ColorDrawable(0x00000000));
		}
		return true;
	}

	protected void onDraw(Canvas canvas) {
		int x = getMeasuredWidth() / 2;

		if (key.length > 0) {
			// Each label's baseline sits at the bottom of its slot, singleHeight × (i + 1).
			// Nothing is drawn unless the view is taller than 26 text heights, e.g. 15 × 2.0 × 26
			// = 780 px at density 2.
			int singleHeight = getMeasuredHeight() / (key.length);
			// 减少不必要的遍历
			if (getMeasuredHeight() > (TEXT_SIZE * mDisplayMetrics.density * 26)) {
				for (int i = 1; i < key.length - 1; i++) {
					if (i == 1) {
						canvas.drawText(mContext.getString(R.string.remen), x,
								singleHeight * (i + 1), mPaint);
					} else {
						canvas.drawText(String.valueOf(key[i]), x, singleHeight
								* (i + 1), mPaint);
					}
				}
			}
		}
	}

}
