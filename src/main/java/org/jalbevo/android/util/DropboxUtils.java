package org.jalbevo.android.util;

import org.jalbevo.android.R;

public class DropboxUtils {
    /**
     * The drawable of a Dropbox icon name: the folder icon for "folder", the file icon otherwise.
     */
    public static int iconNameDrawable(String iconName) {
        return "folder".equals(iconName) ? R.drawable.dropbox_folder : R.drawable.dropbox_file;
    }
}
