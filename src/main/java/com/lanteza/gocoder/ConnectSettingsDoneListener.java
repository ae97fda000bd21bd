package com.lanteza.gocoder;

import android.content.DialogInterface;

/**
 * A listener to handle when the help button on the connect settings dialog was
 *  pressed
 */
class ConnectSettingsDoneListener implements DialogInterface.OnClickListener {

	/** The ConnectSettingsDialog containing this listener. */
	final ConnectSettingsDialog dialog;	

	/**
	 * Instantiate a ConnectSettingsDoneListener
	 */
	ConnectSettingsDoneListener(ConnectSettingsDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		// Assumes the hosting activity is MainActivity; any other host makes this cast throw
		// ClassCastException.
		MainActivity mainActivity = (MainActivity)this.dialog.getActivity();
		mainActivity.showHelpScreen(false);
	}

}
