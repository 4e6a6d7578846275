// Stand-in for the Dropbox Sync API (a local folder plays the Dropbox), written for this project.
package com.dropbox.sync.android;

/**
 * The sync state of a file system. Every change to the local folder is complete when its call
 * returns, so nothing is ever in progress and no sync can fail later.
 */
public class DbxSyncStatus {

    DbxSyncStatus() {
    }

    public boolean anyInProgress() {
        return false;
    }

    /** The first sync failure, or null when there is none. */
    public DbxException anyFailure() {
        return null;
    }
}
