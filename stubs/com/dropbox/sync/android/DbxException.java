// Stand-in for the Dropbox Sync API (a local folder plays the Dropbox), written for this project.
package com.dropbox.sync.android;

/** A failed Dropbox operation. */
public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }

    /** The account is missing or no longer linked. */
    public static class Unauthorized extends DbxException {

        public Unauthorized(String message) {
            super(message);
        }
    }
}
