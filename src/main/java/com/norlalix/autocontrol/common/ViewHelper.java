/*
 * Builds dialogs and shows them at once; each call returns right after show, without waiting for
 * the user.
 */
package com.norlalix.autocontrol.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

public class ViewHelper {

    /**
     * Shows a non cancelable progress dialog; the caller dismisses it.
     */
    public static ProgressDialog showLoadingProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // The back key and outside taps can't close it, so the caller must keep the returned
        // dialog and dismiss it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Only the OK button closes this message, and the listener runs on that tap.
     */
    public static void showDialogMessage(@StringRes int title, String message, Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .create()
                .show();
    }
}
