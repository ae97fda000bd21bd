/*
 * Turns a click on an options-list row into the matching settings dialog, passes it the profile
 * index from OptionsDialog, then closes the options dialog.
 */
package com.lanteza.gocoder;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

class OptionsItemClickListener implements AdapterView.OnItemClickListener {

	/**
	 * Both fields hold the same OptionsDialog in the shown caller: dialog supplies the activity
	 * and selectedIndex, and parentDialog is the one dismissed.
	 */
	private final OptionsDialog dialog;
	private final OptionsDialog parentDialog;

	OptionsItemClickListener(OptionsDialog optionsDialog, OptionsDialog parentDialog) {
		this.dialog = optionsDialog;
		this.parentDialog = parentDialog;
	}
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		FragmentManager fm = dialog.getActivity().getSupportFragmentManager();
		
		DialogFragment newFragment = null;
		// Positions follow the entry order built in OptionsDialog.onCreateDialog; position 3
		// (sharing) takes no profile index.
		switch(position) {
		case 0:
			newFragment = new MediaSettingsDialog();
			((MediaSettingsDialog)newFragment).setProfileIndex(dialog.selectedIndex);
			break;
		case 1:
			newFragment = new VideoSettingsDialog();
			((VideoSettingsDialog)newFragment).setProfileIndex(dialog.selectedIndex);
			break;
		case 2:
			newFragment = new VideoSizeDialog();
			((VideoSizeDialog)newFragment).setProfileIndex(dialog.selectedIndex);
			break;
		case 3:
			newFragment = new SharingDialog();
			break;
		}
		
		// Any other position opens nothing and leaves the options dialog up.
		if (newFragment != null) {
		    // The new dialog is shown before the parent is dismissed, both on the activity's
		    // fragment manager.
		    newFragment.show(fm, "options_dialog");
			// close the main dialog

			parentDialog.dismiss();
		}
	}
}
