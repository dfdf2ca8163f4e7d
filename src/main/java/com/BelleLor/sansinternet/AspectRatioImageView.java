/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by the size of
 * an ancestor view scaled by width and height ratios. The constructor reads the styled attributes
 * once into final fields, and each onMeasure pass uses them. Padding is taken off the content area
 * before scaling and added back to the final size.
 */
package com.BelleLor.sansinternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Set from bit 0x1 of arivAdjust, and adjustHeight from bit 0x2, so a value of 3 scales both
	 * ways and 0 leaves measuring to ImageView.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Both ratios default to 1.0, and the anchor cap is applied only when at least one of them
	 * differs from 1.0.
	 */
	private final double heightRatio;
	private final double widthRatio;
	/**
	 * -1 means no anchor was given.
	 */
	private final int anchorViewId;

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		int adjustmentModes = a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0);
		adjustWidth = (adjustmentModes & 0x1) == 0x1;
		adjustHeight = (adjustmentModes & 0x2) == 0x2;
		anchorViewId = a.getResourceId(R.styleable.AspectRatioImageView_arivMeasureAnchor, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivWidthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivHeightRatio, 1.0f);
		// The TypedArray is released only after every attribute has been copied into the fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		@SuppressWarnings("unused")
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		@SuppressWarnings("unused")
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Padding is removed so the aspect ratio applies to the content box and not the whole
		// view.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double contentWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingWidth;
		double contentHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;
		// This limits the width and height to be no more than those of the anchor view, if given
		if (anchorViewId != -1
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Only ancestors are searched, walking up until the id matches or the parent is no
			// longer a View, such as at the root.
			ViewParent viewParent = getParent();
			View anchorView = null;
			while ((viewParent instanceof View) && (anchorView == null)) {
				View parentView = (View) viewParent;
				if (parentView.getId() == anchorViewId) {
					anchorView = parentView;
				} else {
					viewParent = parentView.getParent();
				}
			}
			if (anchorView != null) {
				ViewGroup.LayoutParams anchorLayoutParams = anchorView.getLayoutParams();
				if (anchorLayoutParams != null) {
					// A fixed layout width above 0 wins; MATCH_PARENT and WRAP_CONTENT are
					// negative, so they fall back to the anchor's last measured width.
					double anchorViewWidth = anchorLayoutParams.width > 0 ? anchorLayoutParams.width
							: anchorView.getMeasuredWidth();
					// For example, an anchor 400 px wide with ratio 0.5 and 20 px of padding caps
					// the content width at 180.
					anchorViewWidth *= widthRatio;
					anchorViewWidth -= paddingWidth;
					double anchorViewHeight = anchorLayoutParams.height > 0 ? anchorLayoutParams.height
							: anchorView.getMeasuredHeight();
					anchorViewHeight *= heightRatio;
					anchorViewHeight -= paddingHeight;
					// The cap can only shrink the content size, and a non-positive cap is ignored.
					if (anchorViewWidth > 0 && contentWidth > anchorViewWidth) {
						contentWidth = anchorViewWidth;
					}
					if (anchorViewHeight > 0 && contentHeight > anchorViewHeight) {
						contentHeight = anchorViewHeight;
					}
				}
			}
		}
		Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// With both flags the drawable is fitted inside the content box by the smaller scale
			// factor; a 100x50 drawable in 300x300 gets factors 3 and 6, so it measures 300x150
			// plus padding.
			if (adjustWidth && adjustHeight) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					double expansionFactor = Math.abs(contentWidth
							/ drawableWidth);
					double tempfactor = Math.abs(contentHeight / drawableHeight);
					expansionFactor = Math.min(expansionFactor, tempfactor);
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					int adjustedWidth = (int) (drawableWidth * expansionFactor + 0.5) + paddingWidth;
					int adjustedHeight = (int) (drawableHeight * expansionFactor + 0.5) + paddingHeight;
					// EXACTLY forces this size whatever mode the parent's spec had.
					super.onMeasure(MeasureSpec.makeMeasureSpec(adjustedWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							adjustedHeight, MeasureSpec.EXACTLY));
				} else {
					// Can I figure out what to do if no intrinsic dimensions are specified?
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableWidth > 0) {
					// Height follows the content width; a 200x100 drawable with content width 400
					// gives scale 2 and height 200 plus padding, while the width spec passes
					// through unchanged.
					double scale = contentWidth / drawableWidth;
					int adjustedHeight = (int) (drawableHeight * scale + 0.5) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY));
				} else {
					// Can I figure out what to do if no intrinsic dimensions are specified?
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Mirror of the width case: width is derived from the content height and the
					// height spec is kept.
					double scale = contentHeight / drawableHeight;
					int adjustedWidth = (int) (drawableWidth * scale + 0.5) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(adjustedWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// Can I figure out what to do if no intrinsic dimensions are specified?
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With neither flag set, ImageView measures as usual.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
