// Stand-in for the Tencent QQ SDK's QzoneShare (com.tencent.connect.share), which is not served.
// The keys of a QZone share's Bundle, the ones the callers also spell out.
package com.tencent.connect.share;

public class QzoneShare {

	public static final String SHARE_TO_QZONE_KEY_TYPE = "req_type";
	public static final String SHARE_TO_QQ_TITLE = "title";
	public static final String SHARE_TO_QQ_SUMMARY = "summary";
	public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
}
