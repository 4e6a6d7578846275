// Stand-in for the Dropbox Sync API (a local folder plays the Dropbox), written for this project.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The files and folders of an account's Dropbox, kept in its local folder. */
public class DbxFileSystem {

    private final File root;

    private DbxFileSystem(File root) {
        this.root = root;
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
        if (account == null || !account.isLinked()) {
            throw new DbxException.Unauthorized("No hay ninguna cuenta de Dropbox vinculada");
        }
        return new DbxFileSystem(account.root);
    }

    /** Makes sure the Dropbox folder exists. */
    public void awaitFirstSync() throws DbxException {
        // In the real Dropbox Sync API, this call blocks until the first sync with the server
        // completes. In this stub, it only makes sure the local folder exists and returns at once.
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new DbxException("No se puede crear la carpeta de Dropbox " + root);
        }
    }

    public boolean exists(DbxPath path) {
        return file(path).exists();
    }

    /** Every file and folder directly in the folder, sorted by name. */
    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        File folder = file(path);
        File[] children = folder.listFiles();
        if (children == null) {
            throw new DbxException("No es una carpeta: " + path);
        }
        Arrays.sort(children);
        String prefix = "/".equals(path.toString()) ? "" : path.toString();
        List<DbxFileInfo> infos = new ArrayList<DbxFileInfo>();
        for (File child : children) {
            infos.add(new DbxFileInfo(new DbxPath(prefix + "/" + child.getName()), child));
        }
        return infos;
    }

    public void createFolder(DbxPath path) throws DbxException {
        File folder = file(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new DbxException("No se puede crear la carpeta " + path);
        }
    }

    /** Deletes a file, or a folder with all its content. */
    public void delete(DbxPath path) throws DbxException {
        File target = file(path);
        if (!target.exists()) {
            throw new DbxException("No existe: " + path);
        }
        deleteTree(target);
        if (target.exists()) {
            throw new DbxException("No se puede borrar " + path);
        }
    }

    /** Creates an empty file, and any missing parent folders, and opens it. */
    public DbxFile create(DbxPath path) throws DbxException {
        File target = file(path);
        if (target.exists()) {
            throw new DbxException("Ya existe: " + path);
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new DbxException("No se puede crear la carpeta de " + path);
        }
        try {
            if (!target.createNewFile()) {
                throw new DbxException("Ya existe: " + path);
            }
        } catch (IOException e) {
            throw new DbxException("No se puede crear " + path + ": " + e.getMessage());
        }
        return new DbxFile(path, target);
    }

    public DbxFile open(DbxPath path) throws DbxException {
        File target = file(path);
        if (!target.isFile()) {
            throw new DbxException("No existe el fichero " + path);
        }
        return new DbxFile(path, target);
    }

    public DbxSyncStatus getSyncStatus() {
        // Unlike the real API, which reports live sync state, this stub returns a status that
        // never shows work in progress or a failure.
        return new DbxSyncStatus();
    }

    private File file(DbxPath path) {
        return new File(root, path.toString());
    }

    private static void deleteTree(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        target.delete();
    }
}
