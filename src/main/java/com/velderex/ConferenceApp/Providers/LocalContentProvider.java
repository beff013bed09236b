package com.velderex.ConferenceApp.Providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.velderex.ConferenceApp.API;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.Document;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Documents that are downloaded once, as a zip package from the server, and then read from the
 * app's files: content.json (a result set of documents and their categories) plus the pages it
 * names. Until the download is done the documents answer DOWNLOAD_NEEDED (or DOWNLOAD_FAILED, or
 * DOWNLOAD_IN_PROGRESS while it runs) and a search throws DatabaseNotFoundException.
 *
 * The provider is Serializable and travels in Bundles, so the download state is kept in static
 * maps keyed by the content directory, and in the files themselves.
 */
public class LocalContentProvider implements DocumentProvider, SearchProvider {

    /**
     * Progress in percent of the downloads that are running, by content directory. Only touched
     * on the main thread.
     */
    private static final HashMap<String, Integer> downloadProgress = new HashMap<>();

    /**
     * Reason of the last failed download, by content directory, until the next download starts.
     */
    private static final HashMap<String, String> downloadFailures = new HashMap<>();

    @NonNull private final String downloadURL;
    @NonNull private final String contentDirectoryPath;

    /**
     * @param apiBaseURL the server's base URL, without trailing slash
     */
    public LocalContentProvider(@NonNull Context context, @NonNull String apiBaseURL) {
        // For API version 1.2.3 the path is "/api/1.2.3/offline/package.zip"; a base URL with a
        // trailing slash would give "//api".
        this.downloadURL = apiBaseURL + "/api/" + API.MAJOR_VERSION + "." + API.MINOR_VERSION + "." + API.REVISION + "/offline/package.zip";
        // Depends only on the app's files directory, so providers with different base URLs share
        // content and download state.
        this.contentDirectoryPath = new File(context.getFilesDir(), "offline").getAbsolutePath();
    }

    //region Download

    /**
     * Starts the download, unless one is running. The fragments reload on the
     * "contentAvailabilityChanged" broadcasts sent when it starts, progresses and ends.
     */
    public void performDownload(@NonNull Activity activity) {
        // At most one download per content directory; a second call while one runs sends no
        // broadcast either.
        if (downloadProgress.containsKey(contentDirectoryPath)) {
            return;
        }

        final Context context = activity.getApplicationContext();
        final File packageFile = new File(context.getCacheDir(), "offline-package.zip");

        // Put before the broadcast so receivers already see DOWNLOAD_IN_PROGRESS; the old failure
        // is cleared so it is not shown meanwhile.
        downloadProgress.put(contentDirectoryPath, 0);
        downloadFailures.remove(contentDirectoryPath);
        notifyContentAvailabilityChanged(context);

        AndroidNetworking.download(downloadURL, packageFile.getParent(), packageFile.getName())
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // Ignored once the download has ended; the fragments show the new percentage
                        if (totalBytes > 0 && downloadProgress.containsKey(contentDirectoryPath)) {
                            // Computed in long so bytesDownloaded * 100 does not overflow;
                            // 3,000,000 of 12,000,000 bytes gives 25.
                            downloadProgress.put(contentDirectoryPath, (int) (bytesDownloaded * 100 / totalBytes));
                            notifyContentAvailabilityChanged(context);
                        }
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // The progress entry stays until finishDownload, so documents and searches
                        // keep refusing to read the files while they are replaced.
                        unpackInBackground(context, packageFile);
                    }

                    @Override
                    public void onError(ANError error) {
                        packageFile.delete();
                        finishDownload(context, "Network error: " + error.getErrorDetail() + " (" + error.getErrorCode() + ")");
                    }
                });
    }

    /**
     * The progress of the running download in percent, 0 when none runs.
     */
    public int getDownloadProgress() {
        Integer progress = downloadProgress.get(contentDirectoryPath);
        return progress != null ? progress : 0;
    }

    /**
     * Unzipping runs on a worker thread; finishDownload is posted back to the main thread, the
     * only one touching the static maps.
     */
    private void unpackInBackground(final Context context, final File packageFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failure = null;
                try {
                    unpack(packageFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    failure = "Unable to unpack: " + e.getMessage();
                }
                packageFile.delete();

                final String finalFailure = failure;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finishDownload(context, finalFailure);
                    }
                });
            }
        }).start();
    }

    /**
     * Unpacks the package into the content directory, in place of earlier content.
     */
    private void unpack(File packageFile) throws IOException {
        File contentDirectory = new File(contentDirectoryPath);
        // Earlier content is removed first, so a failed unpack leaves only what was extracted
        // before the failure.
        deleteRecursively(contentDirectory);

        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(packageFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(contentDirectory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries may come without entries for their directories, so parents are created
                // for every file.
                file.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(file)) {
                    int count;
                    while ((count = zip.read(buffer)) > 0) {
                        output.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    private void finishDownload(Context context, @Nullable String failure) {
        downloadProgress.remove(contentDirectoryPath);
        if (failure != null) {
            Log.e(App.DEBUG_TAG, "Download of " + downloadURL + " failed: " + failure);
            downloadFailures.put(contentDirectoryPath, failure);
        }
        notifyContentAvailabilityChanged(context);
    }

    private void notifyContentAvailabilityChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("contentAvailabilityChanged"));
    }

    //endregion
    //region Local content

    /**
     * The downloaded content, or null when there is none (yet).
     */
    @Nullable
    private ResultSet loadContent() {
        File contentFile = new File(contentDirectoryPath, "content.json");
        if (!contentFile.exists()) {
            return null;
        }
        try {
            // The directory is passed as the URL base; pageText later opens content URLs with new
            // File(URI).
            return ResultSet.fromJSON(new JSONObject(readFile(contentFile)), contentDirectoryPath);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The error that explains why there is no content, in the order a user would meet them.
     */
    private Error missingContentError() {
        if (downloadProgress.containsKey(contentDirectoryPath)) {
            return Error.downloadInProgressError();
        }
        String failure = downloadFailures.get(contentDirectoryPath);
        if (failure != null) {
            return Error.downloadFailedError(failure);
        }
        return Error.downloadNeededError();
    }

    @Override
    public void getDocuments(@NonNull Context context, boolean refresh, String[] documentTypes, @NonNull GetDocumentsListener listener) {
        // Nothing is read while a download or unpack runs, since the files may be half replaced.
        ResultSet resultSet = downloadProgress.containsKey(contentDirectoryPath) ? null : loadContent();
        if (resultSet == null) {
            listener.onFailure(missingContentError());
            return;
        }

        // Filter on the requested document types, as the server does
        if (documentTypes != null) {
            // Documents are removed from a freshly parsed result set, so the files are untouched;
            // every call parses content.json again.
            Iterator<Document> iterator = resultSet.documents.iterator();
            while (iterator.hasNext()) {
                // Exact, case-sensitive match here, unlike search, which lower-cases both sides.
                if (!contains(documentTypes, iterator.next().getDocumentType())) {
                    iterator.remove();
                }
            }
        }
        listener.onSuccess(resultSet);
    }

    /**
     * Searches the titles and the page texts of the documents of the requested types. Answers at
     * once, so there is no request to cancel.
     */
    @Nullable
    @Override
    public Request search(@NonNull Context context, boolean refresh, @NonNull String query, @NonNull ArrayList<ConfigurationDefinition.SearchSource.ContentItem> includedContentItems, @NonNull SearchListener listener) throws DatabaseNotFoundException {
        ResultSet content = downloadProgress.containsKey(contentDirectoryPath) ? null : loadContent();
        if (content == null) {
            throw new DatabaseNotFoundException(this);
        }

        // Only DOCUMENTS items with document types count; with none, nothing matches, unlike
        // getDocuments where null means all types.
        ArrayList<String> documentTypes = new ArrayList<>();
        for (ConfigurationDefinition.SearchSource.ContentItem item : includedContentItems) {
            if (item.getContentType() == ConfigurationDefinition.SearchSource.ContentItem.ContentType.DOCUMENTS && item.getDocumentTypes() != null) {
                for (ConfigurationDefinition.SearchSource.ContentItem.DocumentType documentType : item.getDocumentTypes()) {
                    documentTypes.add(documentType.getName().toLowerCase());
                }
            }
        }

        String lowerCaseQuery = query.toLowerCase();
        ResultSet resultSet = new ResultSet();
        // All categories are passed on, also those with no matching document.
        resultSet.documentCategories = content.documentCategories;
        for (Document document : content.documents) {
            if (documentTypes.contains(document.getDocumentType().toLowerCase())
                    && (document.getTitle().toLowerCase().contains(lowerCaseQuery) || pageText(document).contains(lowerCaseQuery))) {
                resultSet.documents.add(document);
            }
        }

        listener.onSuccess(resultSet);
        return null;
    }

    /**
     * The lower-case text of a document's html page without its tags; "" for other files.
     */
    private String pageText(Document document) {
        String contentURL = document.getContentURL();
        if (!contentURL.toLowerCase().endsWith(".html")) {
            return "";
        }
        try {
            String html = readFile(new File(URI.create(contentURL)));
            // Tags become spaces so words do not join: "<p>one</p><p>two</p>" gives " one  two ",
            // which does not match "onetwo".
            return html.replaceAll("<[^>]*>", " ").toLowerCase();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    //endregion

    private static boolean contains(String[] values, String value) {
        for (String candidate : values) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String readFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Bytes are decoded as UTF-8 only once all are read, so multi-byte characters are
            // never split across buffers.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void deleteRecursively(File file) {
        // Children go first because File.delete fails on a non-empty directory; a missing file
        // gives null here and is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Providers are compared after a trip through a Bundle (SearchFragment looks up the tab of a
     * provider that needs a download), so equal content means equal providers.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof LocalContentProvider
                && ((LocalContentProvider) other).downloadURL.equals(downloadURL)
                && ((LocalContentProvider) other).contentDirectoryPath.equals(contentDirectoryPath);
    }

    @Override
    public int hashCode() {
        // Only the directory is hashed; providers equal under equals always share it, so the hash
        // stays consistent.
        return contentDirectoryPath.hashCode();
    }
}
