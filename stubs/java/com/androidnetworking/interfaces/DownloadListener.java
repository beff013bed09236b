// Small replacement of the Fast Android Networking library (com.androidnetworking), written for
// this project.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError error);
}
