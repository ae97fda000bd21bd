package com.lanteza.gocoder;

import android.content.DialogInterface;

/**
 * Done handler for AboutDialog; it does nothing, so pressing done simply closes the dialog.
 */
class AboutDialog$1 implements android.content.DialogInterface.OnClickListener {
    AboutDialog$1(AboutDialog owner) {
        this.owner = owner;
    }

    final com.lanteza.gocoder.AboutDialog owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do; the dialog just closes
    }
}
