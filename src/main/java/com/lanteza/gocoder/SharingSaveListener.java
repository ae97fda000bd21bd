/*
 * Negative-button handler. When saveSettings succeeds, it dismisses the sharing dialog and opens a
 * new OptionsDialog. On an invalid URL only the error set by saveSettings appears, and the dialog
 * stays open.
 */
package com.lanteza.gocoder;

import android.support.v4.app.FragmentManager;
import android.view.View;

class SharingSaveListener implements View.OnClickListener {
    private final SharingShowListener parent;

    SharingSaveListener(SharingShowListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        if (parent.sharingDialog.saveSettings(parent.context)) {
            parent.alertDialog.dismiss();

            FragmentManager fm = parent.sharingDialog.getActivity().getSupportFragmentManager();
            new OptionsDialog().show(fm, "options_dialog");
        }
    }
}
