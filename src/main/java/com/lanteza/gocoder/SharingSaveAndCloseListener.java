/*
 * Neutral-button handler that saves the sharing settings and dismisses the dialog only when
 * saveSettings accepts the URL; otherwise the dialog stays open with the error shown.
 */
package com.lanteza.gocoder;

import android.view.View;

class SharingSaveAndCloseListener implements View.OnClickListener {
    private final SharingShowListener parent;

    SharingSaveAndCloseListener(SharingShowListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        if (parent.sharingDialog.saveSettings(parent.context)) {
            parent.alertDialog.dismiss();
        }
    }
}
