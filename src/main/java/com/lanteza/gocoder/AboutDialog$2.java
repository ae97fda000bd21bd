package com.lanteza.gocoder;

import android.content.DialogInterface;

/**
 * Back handler for AboutDialog; it returns the user to the connect settings dialog.
 */
class AboutDialog$2 implements android.content.DialogInterface.OnClickListener {
    AboutDialog$2(AboutDialog owner) {
        this.owner = owner;
    }

    final com.lanteza.gocoder.AboutDialog owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.showConnectSettings();
    }
}
