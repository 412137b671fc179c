// Stand-in for the Baidu map SDK's MapView: a plain ViewGroup with no map tiles. It keeps a centre,
// a zoom level and overlays, places child views by their geo LayoutParams through its Projection,
// draws the overlays and hands a tap (ACTION_UP) to them, topmost first.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 18;

	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 12;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKMapViewListener mListener;
	private boolean mMovePending;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/**
	 * Ignored in this stub, so no zoom controls ever appear, whereas the SDK's MapView shows its
	 * built-in zoom buttons when this is turned on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Ignored here, so a double tap never zooms, whereas the SDK's MapView zooms in on a double
	 * tap while this is on.
	 */
	public void setDoubleClickZooming(boolean on) {
	}

	public void setDrawOverlayWhenZooming(boolean on) {
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(mCenter.getLatitudeE6(), mCenter.getLongitudeE6());
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() * Projection.scale(mZoom));
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * Projection.scale(mZoom));
	}

	public Projection getProjection() {
		return new Projection(mCenter, mZoom, getWidth(), getHeight());
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		mListener = listener;
	}

	/** Called by MapController; tells the listener (once, later on the main looper) of a change. */
	void moveTo(GeoPoint center, int zoom) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		if (zoom == mZoom && center.getLatitudeE6() == mCenter.getLatitudeE6()
				&& center.getLongitudeE6() == mCenter.getLongitudeE6()) {
			return;
		}
		mCenter = new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
		mZoom = zoom;
		requestLayout();
		invalidate();
		if (mListener != null && !mMovePending) {
			mMovePending = true;
			mHandler.post(new Runnable() {
				public void run() {
					mMovePending = false;
					if (mListener != null) {
						mListener.onMapMoveFinish();
					}
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Projection projection = getProjection();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) {
					Point p = projection.toPixels(lp.point, null);
					x = p.x;
					y = p.y;
				}
				if (lp.alignment == LayoutParams.BOTTOM_CENTER) {
					x -= w / 2;
					y -= h;
				}
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lifted finger is read, as a tap at that point, and every event is consumed, so
		// dragging never pans the map here, unlike the SDK's MapView.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}

	/** Places a child view at a GeoPoint (or the top left corner when the point is null). */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
