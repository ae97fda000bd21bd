package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Runs on show because the dialog's buttons only exist once it is shown. Replacing the positive
 * click handler stops AlertDialog from dismissing automatically; -1 is BUTTON_POSITIVE.
 */
class CloudSettingsDialog$2 implements DialogInterface.OnShowListener {
    CloudSettingsDialog$2(CloudSettingsDialog owner, AlertDialog dialog, Context context) {
        this.owner = owner;
        this.dialog = dialog;
        this.context = context;
    }

    final com.lanteza.gocoder.CloudSettingsDialog owner;
    final android.app.AlertDialog dialog;
    final Context context;
    
    @Override
    public void onShow(DialogInterface shownDialog) {
        // Replace the positive button's handler so the dialog stays open while validating
        this.dialog.getButton(-1).setOnClickListener(new CloudSettingsDialog$2$1(this));
    }
}
