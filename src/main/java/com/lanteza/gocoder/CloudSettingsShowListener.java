package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Runs on show because the dialog's buttons only exist once it is shown. Replacing the positive
 * click handler stops AlertDialog from dismissing automatically.
 */
class CloudSettingsShowListener implements DialogInterface.OnShowListener {
    /**
     * The dialog passed here must be the one this listener is registered on, since onShow reads
     * its button rather than the shownDialog argument.
     */
    CloudSettingsShowListener(CloudSettingsDialog owner, AlertDialog dialog, Context context) {
        this.owner = owner;
        this.dialog = dialog;
        this.context = context;
    }

    final CloudSettingsDialog owner;
    final AlertDialog dialog;
    final Context context;
    
    @Override
    public void onShow(DialogInterface shownDialog) {
        // Replace the positive button's handler so the dialog stays open while validating
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CloudSettingsConnectListener(this));
    }
}
