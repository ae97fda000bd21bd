/*
 * Handles the sharing dialog's positive button, which is labelled cancel, by showing a new
 * OptionsDialog without calling saveSettings; the AlertDialog then closes itself after the click.
 */
package com.lanteza.gocoder;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

class SharingPositiveListener implements DialogInterface.OnClickListener {
    private final SharingDialog dialog;

    SharingPositiveListener(SharingDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        FragmentManager fm = dialog.getActivity().getSupportFragmentManager();
        new OptionsDialog().show(fm, "options_dialog");
    }
}
