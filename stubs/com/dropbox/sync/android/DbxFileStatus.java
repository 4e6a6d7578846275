// Stand-in for the Dropbox Sync API (a local folder plays the Dropbox), written for this project.
package com.dropbox.sync.android;

/** The transfer state of an open file. */
public class DbxFileStatus {

    public final boolean isLatest;
    public final long bytesTransferred;
    public final long bytesTotal;

    DbxFileStatus(boolean isLatest, long bytesTransferred, long bytesTotal) {
        this.isLatest = isLatest;
        this.bytesTransferred = bytesTransferred;
        this.bytesTotal = bytesTotal;
    }
}
