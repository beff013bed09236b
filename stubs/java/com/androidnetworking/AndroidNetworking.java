// Small replacement of the Fast Android Networking library (com.androidnetworking), written for
// this project: only the calls the app makes, carried out with OkHttp.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class AndroidNetworking {

    /** Calls made with a tag, so that cancel(tag) can reach them. */
    private static final List<Call> taggedCalls = new ArrayList<>();

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /** Cancels every running call made with this tag; their listeners get "requestCancelledError". */
    public static void cancel(Object tag) {
        synchronized (taggedCalls) {
            for (Call call : taggedCalls) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    public static void track(Call call, boolean running) {
        if (call.request().tag() == null) {
            return;
        }
        synchronized (taggedCalls) {
            if (running) {
                taggedCalls.add(call);
            } else {
                taggedCalls.remove(call);
            }
        }
    }
}
