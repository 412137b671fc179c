package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn turned clockwise by a number of degrees about its centre (the pull arrow of
 * RefreshableView).
 */
public class RotatingImageView extends ImageView {
	private int mDegress;

	public RotatingImageView(Context context) {
		super(context);
	}

	public RotatingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getDegress() {
		return mDegress;
	}

	public void setDegress(int degress) {
		mDegress = degress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(mDegress, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
