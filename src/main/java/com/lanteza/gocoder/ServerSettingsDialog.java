/*
 * Shows a three-row list (host, application, login) in an AlertDialog. Row clicks go to
 * ServerSettingsItemClickListener, which opens the matching editor. A SettingKey list is built in
 * step with the adapter, so a click position maps to a key. Back and cancel both lead to
 * showConnectSettings. The done button's listener has an empty body, leaving only AlertDialog's
 * default dismissal.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class ServerSettingsDialog extends DialogFragment implements DialogInterface.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    // Use the Builder class for convenient dialog construction
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
	    LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    Resources res = ctw.getResources();
	    		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw, AlertDialog.THEME_HOLO_LIGHT)
		           .setNegativeButton(R.string.back, new ServerSettingsBackListener(this))
		           .setPositiveButton(R.string.done, new ServerSettingsPositiveListener(this))
		           .setTitle(res.getString(R.string.serverSettingsHeadline));

		View layoutDialog = inflater.inflate(R.layout.server_settings, null);
		builder.setView(layoutDialog);

        ListView listView = (ListView) layoutDialog.findViewById(R.id.configListView);

		// create the list of configurable items
        ArrayList<SettingKey> items = new ArrayList<SettingKey>();

		// PrefListAdapter applies AppTheme itself, so the raw activity works here.
		PrefListAdapter adapter = new PrefListAdapter(getActivity());

		adapter.addEntry(SettingsItem.createItem(res.getString(R.string.serverSettingsHost)));
		items.add(SettingKey.HOST);

		adapter.addEntry(SettingsItem.createItem(res.getString(R.string.serverSettingsApplication)));
		items.add(SettingKey.APPLICATION);

		adapter.addEntry(SettingsItem.createItem(res.getString(R.string.serverSettingsLogin)));
		items.add(SettingKey.LOGIN);

		listView.setAdapter(adapter);
		// this is passed twice: once for the activity, once as the dialog to dismiss after a row
		// opens its editor.
		listView.setOnItemClickListener(new ServerSettingsItemClickListener(this, items, this));
		
		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		showConnectSettings();
	}
	
	/**
	 * Always creates a fresh ConnectSettingsDialog under tag connect_settings; this dialog is
	 * closed by the cancel or button click that led here, not by this method.
	 */
	final void showConnectSettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		ConnectSettingsDialog newFragment = new ConnectSettingsDialog();
	    newFragment.show(fm, "connect_settings");		
	}
}
