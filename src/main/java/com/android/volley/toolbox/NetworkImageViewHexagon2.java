package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * NetworkImageView that shows its picture (default, error or loaded) clipped to the largest
 * upright hexagon (corners at the top and bottom, sides vertical) centred in the view: the space
 * marks, framed by HexagonFrameVertical.
 */
public class NetworkImageViewHexagon2 extends NetworkImageView {

	private final Path clip = new Path();
	private Bitmap localBitmap;

	public NetworkImageViewHexagon2(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Shows a picture that was not loaded from a url, such as a newly picked mark. It stays until
	 * the next setImageUrl: the default image and late answers for the old url do not replace it.
	 */
	public void setImageBitmapHexagon(Bitmap bmap) {
		localBitmap = bmap;
		super.setImageBitmap(bmap);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		localBitmap = null;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (localBitmap == null) {
			super.setImageBitmap(bm);
		}
	}

	@Override
	public void setImageResource(int resId) {
		if (localBitmap == null) {
			super.setImageResource(resId);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// An upright hexagon of radius r is 2r high and r * sqrt(3) wide.
		float r = Math.min(getHeight() / 2f, getWidth() / (float) Math.sqrt(3));
		clip.reset();
		for (int i = 0; i < 6; i++) {
			double a = Math.toRadians(90 + 60 * i);
			float x = cx + (float) (r * Math.cos(a));
			float y = cy - (float) (r * Math.sin(a));
			if (i == 0) {
				clip.moveTo(x, y);
			} else {
				clip.lineTo(x, y);
			}
		}
		clip.close();
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
