package com.lanteza.gocoder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

/**
 * A listener that handles when the user would like to update information
 *  on the Login Settings dialog
 */
class LoginSaveListener implements DialogInterface.OnClickListener {
	
	/** The Login Settings dialog */
	LoginSettingsDialog dialog;
	
	/** The login settings view containing the fields */
	View view;
	
	/** The current themed context */ 
	Context context;
	
	/**
	 * Initialize a LoginSaveListener
	 */
	LoginSaveListener(LoginSettingsDialog dialog, View view, Context context) {
		super();
		this.dialog = dialog;
		this.view = view;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		// Only a successful commit shows the toast; a failure gives no message. The toast uses the
		// themed context kept from dialog creation.
		boolean saveSuccessful = this.dialog.saveFields(this.view);
		if (saveSuccessful)
			Toast.makeText(	this.context,
							this.context.getResources().getString(R.string.settingsSaved),
							Toast.LENGTH_LONG)
							.show();

	}

}
