// Small replacement of the Fast Android Networking library (com.androidnetworking), written for
// this project.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
