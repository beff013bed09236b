// Small replacement of the Fast Android Networking library (com.androidnetworking), written for
// this project.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    /** totalBytes is -1 when the server does not tell the length. */
    void onProgress(long bytesDownloaded, long totalBytes);
}
