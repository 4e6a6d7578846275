// Stand-in for the Dropbox Sync API (a local folder plays the Dropbox), written for this project.
package com.dropbox.sync.android;

import java.io.File;
import java.util.Date;

/** What is known about a file or folder in the Dropbox. */
public class DbxFileInfo {

    public final DbxPath path;
    public final boolean isFolder;
    public final long size;
    public final Date modifiedTime;
    public final String iconName;

    DbxFileInfo(DbxPath path, File file) {
        this.path = path;
        this.isFolder = file.isDirectory();
        this.size = isFolder ? 0 : file.length();
        this.modifiedTime = new Date(file.lastModified());
        this.iconName = isFolder ? "folder" : "page_white";
    }
}
