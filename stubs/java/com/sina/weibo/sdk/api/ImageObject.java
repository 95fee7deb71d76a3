// Stand-in for the Sina Weibo SDK's ImageObject (com.sina.weibo.sdk.api), which is not served.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

	Bitmap image;

	public void setImageObject(Bitmap bitmap) {
		image = bitmap;
	}
}
