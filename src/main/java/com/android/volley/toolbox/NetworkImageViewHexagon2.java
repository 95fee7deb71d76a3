package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;

/**
 * NetworkImageView that shows its picture (default, error or loaded) clipped to the largest
 * upright hexagon (corners at the top and bottom, sides vertical) centred in the view: the space
 * marks, framed by HexagonFrameVertical. A picked picture stays as NetworkImageViewRound's does.
 */
public class NetworkImageViewHexagon2 extends NetworkImageViewRound {

	public NetworkImageViewHexagon2(Context context) {
		super(context);
	}

	/** Shows a picture that was not loaded from a url, such as a newly picked mark. */
	public void setImageBitmapHexagon(Bitmap bmap) {
		setImageBitmapRound(bmap);
	}

	@Override
	protected void makeClip(Path clip) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// An upright hexagon of radius r is 2r high and r * sqrt(3) wide.
		float r = Math.min(getHeight() / 2f, getWidth() / (float) Math.sqrt(3));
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
	}
}
