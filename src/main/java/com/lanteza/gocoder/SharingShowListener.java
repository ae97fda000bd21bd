/*
 * Runs once the sharing AlertDialog is shown and replaces the click handling of its negative and
 * neutral buttons. It waits for the show because getButton only returns the buttons after the
 * dialog is created. Setting a view OnClickListener bypasses the button's automatic dismissal.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

class SharingShowListener implements DialogInterface.OnShowListener {
    /**
     * These three fields are read by SharingSaveListener and SharingSaveAndCloseListener to save
     * and dismiss.
     */
    final SharingDialog sharingDialog;
    final AlertDialog alertDialog;
    final Context context;

    SharingShowListener(SharingDialog sharingDialog, AlertDialog alertDialog, Context context) {
        this.sharingDialog = sharingDialog;
        this.alertDialog = alertDialog;
        this.context = context;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Negative acts as save and neutral as save-and-close, whatever their label strings say.
        Button saveButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button saveCloseButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        // Override the implementation of the normal button onClick prevent the
        // auto close behavior
        saveButton.setOnClickListener(new SharingSaveListener(this));

        saveCloseButton.setOnClickListener(new SharingSaveAndCloseListener(this));
    }
}
