// Stand-in for Qiniu's com.qiniu.android.storage.UploadOptions (see UploadManager): the callers
// pass none, so it has no options.
package com.qiniu.android.storage;

public final class UploadOptions {
}
