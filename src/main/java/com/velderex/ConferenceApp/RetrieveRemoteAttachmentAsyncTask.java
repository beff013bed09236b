package com.velderex.ConferenceApp;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Copies an attachment chosen by the user (the "inputStream" of the parameters) into a local
 * file (the "outputStream") off the main thread, then tells the listener on the main thread.
 */
public class RetrieveRemoteAttachmentAsyncTask extends AsyncTask<Hashtable<String, Object>, Void, Boolean> {

    public interface OnRetreiveRemoteAttachmentFinishedListener {
        void onFinished();
    }

    /**
     * With no listener set, a finished copy happens silently.
     */
    @Nullable private OnRetreiveRemoteAttachmentFinishedListener listener;

    public void setListener(@Nullable OnRetreiveRemoteAttachmentFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Hashtable<String, Object>... parameters) {
        // Only the first table is read, and both keys must hold open streams. The task closes both
        // streams when it is done.
        InputStream inputStream = (InputStream) parameters[0].get("inputStream");
        OutputStream outputStream = (OutputStream) parameters[0].get("outputStream");

        try {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream, and only the bytes actually read are
            // written.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs after both success and failure, so the streams are closed in either case.
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean copied) {
        // A failed copy leaves an incomplete file, which is not offered as an attachment
        if (copied && listener != null) {
            listener.onFinished();
        }
    }
}
