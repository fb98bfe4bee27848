package com.draleza.t5s.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.ui.ImageViewHolder;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows pictures fetched by URL in image views, keeping them in a memory cache shared by every
 * loader.
 */
public class ImageLoader {

	/**
	 * Answers of any other content type go to onFailure, and the stub stays.
	 */
	private static final String[] IMAGE_TYPES = {"image/png", "image/jpeg", "image/gif"};

	/**
	 * The limit is in bytes because sizeOf returns each bitmap's byte count. A 400 by 400
	 * ARGB_8888 bitmap uses 640,000 of the 8 MiB. The cache is static, so every loader shares it.
	 */
	private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	/**
	 * The URL each view was last asked to show, so an answer for a recycled row's old URL is
	 * dropped.
	 */
	private Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public ImageLoader(Context context) {
	}

	/**
	 * Shows the holder's stub drawable (if any), then the picture at url once it is cached or
	 * fetched. An empty url leaves the stub.
	 */
	public void DisplayImage(final String url, final ImageViewHolder holder) {
		final ImageView view = holder.getImageView();
		// This is recorded before the early returns, so an earlier fetch for this view is dropped
		// even when this URL is empty or already cached.
		wanted.put(view, url);
		// A stub of 0 means the holder has none, and the view keeps what it shows.
		if (holder.getStubDrawable() != 0) {
			view.setImageResource(holder.getStubDrawable());
		}
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			show(bitmap, holder);
			return;
		}
		T5RestClient.getImage(url, new BinaryHttpResponseHandler(IMAGE_TYPES) {
			@Override
			public void onSuccess(int status, Header[] headers, byte[] data) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					// The bitmap is cached even when the view now wants another URL, so a later
					// request is served from memory.
					cache.put(url, bitmap);
					// The view is compared with the URL it last asked for. Answers for an older
					// URL are not shown.
					if (url.equals(wanted.get(view))) {
						show(bitmap, holder);
					}
				}
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] data, Throwable error) {
			}
		});
	}

	/**
	 * Scales to the holder's width when it has one and sets the holder's border colour on a
	 * CircularImageView when it has one.
	 */
	private void show(Bitmap bitmap, ImageViewHolder holder) {
		int width = holder.getResizeWidth();
		if (width > 0) {
			// The cached bitmap stays at full size; only the shown copy is scaled.
			bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
		}
		ImageView view = holder.getImageView();
		view.setImageBitmap(bitmap);
		// A border colour of 0 leaves the view's current ring as it is.
		if (view instanceof CircularImageView && holder.getBorderColor() != 0) {
			((CircularImageView) view).setBorderColor(holder.getBorderColor());
		}
	}
}
