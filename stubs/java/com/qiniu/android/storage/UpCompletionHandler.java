// Stand-in for Qiniu's com.qiniu.android.storage.UpCompletionHandler (see UploadManager).
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {

	/** On the main thread once the upload has ended; response is the host's answer, null on failure. */
	void complete(String key, ResponseInfo info, JSONObject response);
}
