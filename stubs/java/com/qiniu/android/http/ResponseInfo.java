// Stand-in for Qiniu's com.qiniu.android.http.ResponseInfo (see UploadManager): the outcome of an
// upload, the HTTP status (-1 when the upload host could not be reached) and the error text.
package com.qiniu.android.http;

public final class ResponseInfo {

	public final int statusCode;
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}

	public boolean isOK() {
		return statusCode == 200 && error == null;
	}
}
