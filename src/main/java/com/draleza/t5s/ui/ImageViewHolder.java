package com.draleza.t5s.ui;

import android.widget.ImageView;

/**
 * An image view with how ImageLoader should fill it: the stub drawable shown while loading (0
 * for none), the width to scale to (0 keeps the size) and a border colour for a
 * CircularImageView (0 for none).
 */
public class ImageViewHolder {

	private ImageView imageView;
	private int stubDrawable;
	private int resizeWidth;
	private int borderColor;

	/**
	 * Stub, width and border stay 0: no stub, the original size and no border.
	 */
	public ImageViewHolder(ImageView imageView) {
		this.imageView = imageView;
	}

	/**
	 * Passing 0 for any of the three turns that feature off.
	 */
	public ImageViewHolder(ImageView imageView, int stubDrawable, int resizeWidth, int borderColor) {
		this.imageView = imageView;
		this.stubDrawable = stubDrawable;
		this.resizeWidth = resizeWidth;
		this.borderColor = borderColor;
	}

	/**
	 * The border has no setter; it is fixed once the holder is built.
	 */
	public void setStubDrawable(int stubDrawable) {
		this.stubDrawable = stubDrawable;
	}

	public void setResizeWidth(int resizeWidth) {
		this.resizeWidth = resizeWidth;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public int getStubDrawable() {
		return stubDrawable;
	}

	public int getResizeWidth() {
		return resizeWidth;
	}

	public int getBorderColor() {
		return borderColor;
	}
}
