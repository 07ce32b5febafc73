/*
 * STAND-IN: the about-dialog library that MainActivity uses is served by no package registry.
 * This small replacement has only the members that the app calls: it shows the app's icon, name,
 * version and legal statement in a plain dialog.
 */
package com.serarni.aboutdialog;

import android.app.AlertDialog;
import android.content.Context;

public class AboutDialog {
    private final AlertDialog m_dialog;

    /**
     * @param moreInfoRes a further text resource, or -1 for none
     */
    public AboutDialog(Context context, int appNameRes, String version, int moreInfoRes, int legalStatementRes, int iconRes) {
        String message = version + "\n\n" + context.getString(legalStatementRes);
        if (moreInfoRes != -1) {
            message += "\n\n" + context.getString(moreInfoRes);
        }
        m_dialog = new AlertDialog.Builder(context)
                .setIcon(iconRes)
                .setTitle(appNameRes)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void show() {
        m_dialog.show();
    }
}
