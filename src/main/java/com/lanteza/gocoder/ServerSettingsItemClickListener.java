/*
 * Opens the editor dialog for the server setting at the clicked row, then dismisses the server
 * settings dialog. The row is found by looking up the click position in the key list that
 * ServerSettingsDialog built alongside its adapter.
 */
package com.lanteza.gocoder;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class ServerSettingsItemClickListener implements AdapterView.OnItemClickListener {
	/**
	 * dialog provides the fragment manager and settingsDialog is the one dismissed; the shown
	 * caller passes the same instance for both.
	 */
	final private ServerSettingsDialog dialog;
	final private ArrayList<SettingKey> items;
	final private ServerSettingsDialog settingsDialog;

	ServerSettingsItemClickListener(ServerSettingsDialog dialog, ArrayList<SettingKey> keys, ServerSettingsDialog settingsDialog) {
		this.dialog = dialog;
		this.items = keys;
		this.settingsDialog = settingsDialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FragmentManager fm = dialog.getActivity().getSupportFragmentManager();
		DialogFragment newFragment = null;

        // position indexes items, so items must follow the adapter's entry order; HOST,
        // APPLICATION and LOGIN each open their own dialog.
        switch(items.get(position)) {
            case HOST:
                newFragment = new HostSettingsDialog();
                break;
            case APPLICATION:
                newFragment = new ApplicationSettingsDialog();
                break;
            case LOGIN:
                newFragment = new LoginSettingsDialog();
                break;
            default:
                break;
        }

        // All three editors share the tag server_settings; the new one is shown before the list
        // dialog closes.
        newFragment.show(fm, "server_settings");
        settingsDialog.dismiss();
	}
}
