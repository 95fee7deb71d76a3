package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * NetworkImageView that shows its picture (default, error or loaded) clipped to the largest
 * circle centred in the view: the round avatars.
 */
public class NetworkImageViewRound extends NetworkImageView {

	private final Path clip = new Path();
	private Bitmap localBitmap;

	public NetworkImageViewRound(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public NetworkImageViewRound(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageViewRound(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows a picture that was not loaded from a url, such as a newly picked avatar. It stays until
	 * the next setImageUrl: the default image and late answers for the old url do not replace it.
	 */
	public void setImageBitmapRound(Bitmap bmap) {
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

	/** The shape the picture is clipped to. */
	protected void makeClip(Path clip) {
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
				Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		makeClip(clip);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
