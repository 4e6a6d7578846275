// Stand-in for the Dropbox Sync API (a local folder plays the Dropbox), written for this project.
package com.dropbox.sync.android;

/** A path in the Dropbox, such as "/Cronogramas/2014.csv". "/" is the root. */
public class DbxPath {

    private final String path;

    public DbxPath(String path) {
        // A trailing "/" is dropped, except for the root itself.
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        this.path = path;
    }

    /** The last segment of the path ("" for the root). */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return path;
    }
}
