package com.lanteza.gocoder;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * A listener that saves the Login Settings dialog's fields and returns
 *  to the server settings dialog
 */
class LoginBackListener implements DialogInterface.OnClickListener {
	
	/** The Login Settings dialog */
	LoginSettingsDialog dialog;
	
	/** The login settings view containing the fields */
	View view;
	
	/**
	 * Initialize a LoginBackListener
	 */
	LoginBackListener(LoginSettingsDialog dialog, View view) {
		super();
		this.dialog = dialog;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		
		// Saves before leaving, whether or not the commit succeeds. A new server settings dialog
		// replaces this one each time.
		this.dialog.saveFields(this.view);
		
		FragmentManager fm = this.dialog.getActivity().getSupportFragmentManager();
		ServerSettingsDialog serverSettingsDialog = new ServerSettingsDialog();
		serverSettingsDialog.show(fm, "server_settings");			
	}

}
