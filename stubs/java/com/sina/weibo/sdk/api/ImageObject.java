// Stand-in for the Sina Weibo SDK's ImageObject (com.sina.weibo.sdk.api), which is not served.
// No share is sent here, so the picture is not kept.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

	public void setImageObject(Bitmap bitmap) {
	}
}
