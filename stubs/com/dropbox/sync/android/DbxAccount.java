// Stand-in for the Dropbox Sync API (a local folder plays the Dropbox), written for this project.
package com.dropbox.sync.android;

import android.content.Context;

import java.io.File;

/** A linked account: its manager and the local folder that holds its Dropbox. */
public class DbxAccount {

    private final DbxAccountManager manager;
    final File root;

    DbxAccount(DbxAccountManager manager, Context context) {
        this.manager = manager;
        String rootProperty = System.getProperty("dropbox.root");
        this.root = rootProperty != null ? new File(rootProperty) : new File(context.getFilesDir(), "dropbox");
    }

    boolean isLinked() {
        return manager.isLinked();
    }
}
