package com.lanteza.gocoder;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

/**
 * A listener that handles when the user cancels information updates in the Login
 * Settings dialog
 */
class LoginCancelListener implements DialogInterface.OnClickListener {

	/** The login settings dialog */
	LoginSettingsDialog dialog = null;	
	
	/**
	 * Instantiate a LoginCancelListener
	 */
	LoginCancelListener(LoginSettingsDialog dialog) {
		super();
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		// Returns to server settings without saving, so anything typed in the login fields is
		// discarded.
		FragmentManager fm = this.dialog.getActivity().getSupportFragmentManager();
		ServerSettingsDialog serverSettingsDialog = new ServerSettingsDialog();
		serverSettingsDialog.show(fm, "server_settings");			
	}

}
