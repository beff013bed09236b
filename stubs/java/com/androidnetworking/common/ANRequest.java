// Small replacement of the Fast Android Networking library (com.androidnetworking), written for
// this project: the request builders the app uses, carried out with OkHttp. Calls run off the
// main thread; listeners are answered on the main looper.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Builds one OkHttp call per request from the builder's method, its URL with query parameters and
 * a body chosen in enqueue (multipart wrapped to count upload bytes, else form, else an empty form
 * for any method but GET). It posts every listener callback to the main looper. Non-success
 * answers become ANError "responseFromServerError" with the status; failed calls become
 * "connectionError" or "requestCancelledError" with code 0. Downloads are written to fileName.part
 * and renamed at the end, with progress posted once per whole percent.
 */
public class ANRequest {

    private static final OkHttpClient defaultClient = new OkHttpClient();

    private final String method;
    private final HttpUrl.Builder url;
    private final Request.Builder request = new Request.Builder();
    private OkHttpClient client = defaultClient;
    private RequestBody body;
    private FormBody.Builder form;
    private MultipartBody.Builder multipart;
    private String dirPath;
    private String fileName;
    private UploadProgressListener uploadProgressListener;
    private DownloadProgressListener downloadProgressListener;

    private ANRequest(String method, String url) {
        this.method = method;
        this.url = HttpUrl.get(url).newBuilder();
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        enqueue(new Handling() {
            @Override
            void handle(Response response) throws IOException, ANError {
                String text = response.body().string();
                try {
                    final JSONObject json = new JSONObject(text);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(json);
                        }
                    });
                } catch (JSONException e) {
                    throw new ANError(e.getMessage(), e, "parseError", response.code(), text);
                }
            }

            @Override
            void fail(ANError error) {
                listener.onError(error);
            }
        });
    }

    /** Writes the answer to dirPath/fileName; a broken transfer leaves no file of that name. */
    public void startDownload(final DownloadListener listener) {
        enqueue(new Handling() {
            @Override
            void handle(Response response) throws IOException {
                File dir = new File(dirPath);
                dir.mkdirs();
                File part = new File(dir, fileName + ".part");
                long total = response.body().contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        progress(false, done, total);
                    }
                }
                if (!part.renameTo(new File(dir, fileName))) {
                    throw new IOException("Cannot write " + fileName);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadComplete();
                    }
                });
            }

            @Override
            void fail(ANError error) {
                listener.onError(error);
            }
        });
    }

    private abstract class Handling {
        abstract void handle(Response response) throws IOException, ANError;

        abstract void fail(ANError error);
    }

    /** Last percentage reported, so the main looper gets one progress post per percent. */
    private long lastPercent = -1;

    private void progress(final boolean upload, final long bytes, final long total) {
        long percent = total > 0 ? bytes * 100 / total : bytes;
        if ((upload ? uploadProgressListener : downloadProgressListener) == null || percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        post(new Runnable() {
            @Override
            public void run() {
                if (upload) {
                    uploadProgressListener.onProgress(bytes, total);
                } else {
                    downloadProgressListener.onProgress(bytes, total);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void enqueue(final Handling handling) {
        if (multipart != null) {
            body = countingBody(multipart.build());
        } else if (form != null) {
            body = form.build();
        } else if (body == null && !method.equals("GET")) {
            body = new FormBody.Builder().build();
        }
        Call call = client.newCall(request.url(url.build()).method(method, body).build());
        AndroidNetworking.track(call, true);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AndroidNetworking.track(call, false);
                String detail = call.isCanceled() ? "requestCancelledError" : "connectionError";
                deliver(new ANError(e.getMessage(), e, detail, 0, null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                AndroidNetworking.track(call, false);
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        String text = answer.body().string();
                        throw new ANError("HTTP " + answer.code(), null, "responseFromServerError", answer.code(), text);
                    }
                    handling.handle(answer);
                } catch (ANError e) {
                    deliver(e);
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }

            private void deliver(final ANError error) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handling.fail(error);
                    }
                });
            }
        });
    }

    /** Wraps the upload so the bytes written to the socket are reported to the listener. */
    private RequestBody countingBody(final RequestBody wrapped) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return wrapped.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return wrapped.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        progress(true, written, total);
                    }
                });
                wrapped.writeTo(counting);
                counting.flush();
            }
        };
    }

    /** What every builder offers; T is the builder itself so calls chain. */
    abstract static class Builder<T extends Builder<T>> {
        final ANRequest request;

        Builder(String method, String url) {
            request = new ANRequest(method, url);
        }

        @SuppressWarnings("unchecked")
        public T setTag(Object tag) {
            request.request.tag(tag);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setOkHttpClient(OkHttpClient client) {
            request.client = client;
            return (T) this;
        }

        /** Calling it again with the same key adds another value, e.g. content_types[]. */
        @SuppressWarnings("unchecked")
        public T addQueryParameter(String key, String value) {
            request.url.addQueryParameter(key, value);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addQueryParameter(Map<String, String> params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                addQueryParameter(entry.getKey(), entry.getValue());
            }
            return (T) this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super("GET", url);
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        public PostRequestBuilder(String url) {
            super("POST", url);
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject json) {
            request.body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json.toString());
            return this;
        }

        /** Sent form-urlencoded. */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            if (request.form == null) {
                request.form = new FormBody.Builder();
            }
            request.form.add(key, value);
            return this;
        }

        public PostRequestBuilder addBodyParameter(Map<String, String> params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                addBodyParameter(entry.getKey(), entry.getValue());
            }
            return this;
        }
    }

    /** Sent as multipart/form-data. */
    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {
        public MultiPartBuilder(String url) {
            super("POST", url);
            request.multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            request.multipart.addFormDataPart(key, value);
            return this;
        }

        public MultiPartBuilder addMultipartFile(Map<String, File> files) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.get(type != null ? type : "application/octet-stream");
                request.multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(mediaType, file));
            }
            return this;
        }
    }

    public static class DownloadBuilder extends Builder<DownloadBuilder> {
        public DownloadBuilder(String url, String dirPath, String fileName) {
            super("GET", url);
            request.dirPath = dirPath;
            request.fileName = fileName;
        }
    }
}
