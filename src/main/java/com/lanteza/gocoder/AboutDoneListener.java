package com.lanteza.gocoder;

import android.content.DialogInterface;

/**
 * Done handler for AboutDialog; it does nothing, so pressing done simply closes the dialog.
 */
class AboutDoneListener implements DialogInterface.OnClickListener {
    AboutDoneListener(AboutDialog owner) {
        this.owner = owner;
    }

    final AboutDialog owner;

    /**
     * AlertDialog dismisses itself once a button handler returns, so no dismiss call is needed
     * here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do; the dialog just closes
    }
}
