// Stand-in for the Tencent QQ SDK's QQShare (com.tencent.connect.share), which is not served.
package com.tencent.connect.share;

public class QQShare {

	public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
}
