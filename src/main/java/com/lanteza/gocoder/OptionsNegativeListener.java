/*
 * Click handler for the options dialog's negative button; its body is empty, so the click only
 * triggers AlertDialog's default dismissal.
 */
package com.lanteza.gocoder;

import android.content.DialogInterface;

class OptionsNegativeListener implements DialogInterface.OnClickListener {
	private final OptionsDialog dialog;
	
	OptionsNegativeListener(OptionsDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialogInterface, int i) {
	}
}
