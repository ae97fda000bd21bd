/*
 * Handles the server settings dialog's back button by opening a new connect settings dialog
 * through ServerSettingsDialog.showConnectSettings.
 */
package com.lanteza.gocoder;

import android.content.DialogInterface;

class ServerSettingsBackListener implements DialogInterface.OnClickListener {
	private final ServerSettingsDialog dialog;
	
	ServerSettingsBackListener(ServerSettingsDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialogInterface, int i) {		
		dialog.showConnectSettings();
	}
}
