/*
 * Extends the platform Gallery so a fling always rolls at one fixed speed in the swipe direction,
 * scaled to the screen width factor, instead of following the finger's velocity. Constructors
 * enable static child transformations and keep the context for that scaling. Also exposes
 * rotation, zoom and centre helpers and a scale curve that halves per step away from the centre.
 */
package com.fenterix.rollgallery;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.vellavex.application.NobelGamingConst;

public class CustomGallery extends Gallery {

	static final int ROLL_SPEED = 1350;
	static final String TAGG = "GALLERY";

	private int mCoveflowCenter;
	private int mMaxRotationAngle = 20;
	private int mMaxZoom = -60;
	private Context mContext;

	private View mCenterView;
	private Rect mCenterViewRect;

	public CustomGallery(Context context) {
		super(context);

		mContext = context;
		this.setStaticTransformationsEnabled(true);
		mCenterViewRect = new Rect();
		mCenterView = getFocusedChild();
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		this.setStaticTransformationsEnabled(true);
		mCenterViewRect = new Rect();
		mCenterView = getFocusedChild();
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
		this.setStaticTransformationsEnabled(true);
		mCenterViewRect = new Rect();
		mCenterView = getFocusedChild();
	}

	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	public int getMaxZoom() {
		return mMaxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	private int getCenterOfCoverflow() {
		// Horizontal centre of the padded area: width 480 with paddings 10 and 20 gives 450/2 + 10
		// = 235.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	public Rect getCenterViewRect() {
		return mCenterViewRect;
	}

	public View getCenterView() {
		return mCenterView;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Fixed roll speed in the fling direction, scaled to the screen
		int roll_velocity = (int) ((e1.getX() < e2.getX() ? +ROLL_SPEED
				: -ROLL_SPEED) * NobelGamingConst.ResourceScaler
				.ScaleFactorX(mContext));

		Log.d(TAGG, "onFling() e1: " + e1.getX() + " e2:" + e2.getX()
				+ " Vx: " + velocityX + " Vy: " + velocityY
				+ " RollVelocity = " + roll_velocity + " scaler = "
				+ NobelGamingConst.ResourceScaler.ScaleFactorX(mContext));
		// Vertical velocity is dropped so only the horizontal roll applies.
		return super.onFling(e1, e2, roll_velocity, 0f);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	/**
	 * offset 0 gives 1, offset ±1 gives 0.5, offset ±2 gives 0.25; focused is not used.
	 */
	public float getScale(boolean focused, int offset) {
		/* Formula: 1 / (2 ^ |offset|) */
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}

}
