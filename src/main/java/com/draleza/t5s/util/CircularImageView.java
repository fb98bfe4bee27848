package com.draleza.t5s.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture in a circle inside a ring of the border colour. The ring
 * is borderWidth pixels wide (2 unless set) and unseen until a colour is set.
 */
public class CircularImageView extends ImageView {

	/**
	 * Anti-aliasing keeps the ring's curved edge smooth.
	 */
	private Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path circle = new Path();

	public CircularImageView(Context context) {
		this(context, null);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2);
		// Colour 0 is fully transparent, so the ring draws nothing until setBorderColor.
		border.setColor(0);
	}

	public void setBorderWidth(int width) {
		border.setStrokeWidth(width);
		invalidate();
	}

	public void setBorderColor(int color) {
		border.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = border.getStrokeWidth();
		// The radius is cut by half the stroke, so the ring stays inside the view. A 100 by 80
		// view with width 2 gives centre 50,40 and radius 39.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - w / 2;
		circle.reset();
		circle.addCircle(cx, cy, r, Path.Direction.CW);
		// Save and restore limit the clip to the picture, so the ring drawn after it is not
		// clipped.
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
		// The ring covers the clipped edge.
		if (w > 0) {
			canvas.drawCircle(cx, cy, r, border);
		}
	}
}
