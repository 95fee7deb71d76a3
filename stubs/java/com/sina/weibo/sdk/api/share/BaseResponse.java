// Stand-in for the Sina Weibo SDK's BaseResponse (com.sina.weibo.sdk.api.share), which is not served.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	/** One of WBConstants.ErrorCode: 0 done, 1 cancelled, 2 failed. */
	public int errCode;
}
