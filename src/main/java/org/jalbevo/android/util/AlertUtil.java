/*
 * Shows a one-button alert with a title resource and a message; the int overload resolves the
 * message resource and passes it to the String one.
 */
package org.jalbevo.android.util;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtil {
    public static void showAlert(Context context, int titleId, String message) {
        // The OK button has no listener, so a tap only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showAlert(Context context, int titleId, int messageId) {
        showAlert(context, titleId, context.getString(messageId));
    }
}
