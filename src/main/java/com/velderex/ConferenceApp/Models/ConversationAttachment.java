package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.Serializable;

/**
 * A file the user attaches to a conversation message. The extension keeps its leading dot
 * (".jpg"), so name + extension is the file name shown.
 */
public class ConversationAttachment implements Serializable {
    private File file;
    private String filename;
    private String extension;

    /**
     * Only file is required; filename and extension are stored as given, without checks.
     */
    public ConversationAttachment(@NonNull File file, String filename, String extension) {
        this.file = file;
        this.filename = filename;
        this.extension = extension;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return filename;
    }

    public String getExtension() {
        return extension;
    }
}
