/* Stand-in for the Qiniu Android SDK (com.qiniu.android.storage): upload options (none are used). */
package com.qiniu.android.storage;

public final class UploadOptions {
}
