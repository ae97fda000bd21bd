/*
 * Click handler for the server settings done button; its body is empty, so the click only closes
 * the dialog through AlertDialog's default behaviour.
 */
package com.lanteza.gocoder;

import android.content.DialogInterface;

class ServerSettingsPositiveListener implements DialogInterface.OnClickListener {
	private final ServerSettingsDialog dialog;
	
	ServerSettingsPositiveListener(ServerSettingsDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialogInterface, int which) {

	}
}
