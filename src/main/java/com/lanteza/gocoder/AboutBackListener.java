/*
 * Back button handler for the about dialog: it asks its owning AboutDialog to reopen the connect
 * settings dialog.
 */
package com.lanteza.gocoder;

import android.content.DialogInterface;

class AboutBackListener implements DialogInterface.OnClickListener {
    AboutBackListener(AboutDialog owner) {
        this.owner = owner;
    }

    final AboutDialog owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.showConnectSettings();
    }
}
