/*
 * Handles the options dialog's positive button by asking the hosting MainActivity to show its help
 * screen, passing false.
 */
package com.lanteza.gocoder;

import android.content.DialogInterface;

class OptionsPositiveListener implements DialogInterface.OnClickListener {
	private final OptionsDialog dialog;

	OptionsPositiveListener(OptionsDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialogInterface, int i) {
		((MainActivity) dialog.getActivity()).showHelpScreen(false);
	}
}
