// Stand-in for the Dropbox Sync API (a local folder plays the Dropbox), written for this project.
package com.dropbox.sync.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An open file of the Dropbox. Its local copy is the file itself, so it is always the latest
 * version and always fully transferred.
 */
public class DbxFile {

    /** Told when the file's sync state changes. */
    public interface Listener {
        void onFileChange(DbxFile file);
    }

    private static final String UTF_8 = "UTF-8";

    private final DbxPath path;
    private final File file;
    private final List<Listener> listeners = new ArrayList<Listener>();
    private boolean closed = false;

    DbxFile(DbxPath path, File file) {
        this.path = path;
        this.file = file;
    }

    /** Replaces the file's content with the text, in UTF-8. */
    public void writeString(String content) throws IOException {
        checkOpen();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /** The file's content read as UTF-8 text. */
    public String readString() throws IOException {
        checkOpen();
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }

    /** A stream over the file's content. The listeners are told once that it is all transferred. */
    public FileInputStream getReadStream() throws IOException {
        checkOpen();
        FileInputStream in = new FileInputStream(file);
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onFileChange(this);
        }
        return in;
    }

    public DbxFileInfo getInfo() {
        return new DbxFileInfo(path, file);
    }

    public DbxFileStatus getSyncStatus() {
        long size = file.length();
        return new DbxFileStatus(true, size, size);
    }

    /** Nothing to do: the local file is always the latest version. */
    public void update() {
        checkOpen();
    }

    /** The status of a newer version, or null since there is never one. */
    public DbxFileStatus getNewerStatus() {
        checkOpen();
        return null;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void close() {
        closed = true;
        listeners.clear();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Fichero cerrado: " + path);
        }
    }
}
