package com.lanteza.gocoder;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * A listener that handles when an item in the Connect Settings settings
 * list has been selected
 */
class ConnectSettingsItemClickListener implements AdapterView.OnItemClickListener {

	/** The ListView's containing dialog */
	ConnectSettingsDialog dialog = null;

	/** A list of Connect Settings options */
	ArrayList<SettingsSection> items = null;

	/**
	 * The application settings
	 */
	GoCoderSettings appPrefs = null;

	/** The dialog to dismiss once a section has been opened */
	ConnectSettingsDialog owner = null;

	/**
	 * Instantiate a ConnectSettingsItemClickListener
	 */
	ConnectSettingsItemClickListener(ConnectSettingsDialog dialog, ArrayList<SettingsSection> items, GoCoderSettings appPrefs, ConnectSettingsDialog owner) {
		super();
		this.dialog = dialog;
		this.items = items;
		this.appPrefs = appPrefs;
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FragmentManager fm = this.dialog.getActivity().getSupportFragmentManager();

		DialogFragment selectedDialog = null;
		// The position indexes the list built alongside the adapter, so it names the section the
		// user saw at that row.
		SettingsSection itemType = this.items.get(position);
		switch(itemType) {
			case CLOUD:
				selectedDialog = new CloudSettingsDialog();
				// Commits any edits pending on the shared settings object before the section
				// dialog opens on top.
				this.appPrefs.commitPreferences();
				break;
			case ENGINE:
				selectedDialog = new ServerSettingsDialog();
				this.appPrefs.commitPreferences();
				break;
			case ABOUT:
				selectedDialog = new AboutDialog();
				break;
			// Only CLOUD, ENGINE and ABOUT produce a dialog, so the item list must hold only those
			// sections.
			default:
				break;
		}

		selectedDialog.show(fm, "connect_settings");
		// The owner is dismissed only after the next dialog is shown, so a dialog is on screen
		// throughout.
		this.owner.dismiss();

	}

}
