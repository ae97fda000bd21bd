package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The ConnectSettingsDialog is a dialog fragment that provides access to the different
 * connection configuration dialogs.
 */
public class ConnectSettingsDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * The settings list is built in onCreateDialog rather than here, so it is rebuilt each time
	 * the dialog is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Creates the ConnectSettingsDialog dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Load the options dialog layout, theming as appropriate for this activity
	    Context context = new ContextThemeWrapper(this.getActivity(), R.style.AppTheme);
		// The inflater comes from the themed wrapper so that the inflated list picks up AppTheme
		// rather than the activity's own theme.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Get the resources for populating the contents of the dialog
		final GoCoderSettings appPrefs = new GoCoderSettings(this.getActivity());
		Resources appResources = context.getResources();

		// Create the dialog
		AlertDialog.Builder dlgOptions = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(appResources.getString(R.string.connectSettingsHeadline))
			.setNegativeButton(appResources.getString(R.string.done), this)
			.setPositiveButton(R.string.help, new ConnectSettingsDoneListener(this));

		// Load the UI elements
		View connectLayout = inflater.inflate(R.layout.connect_settings, null);
		dlgOptions.setView(connectLayout);

		ListView configListView = (ListView)connectLayout.findViewById(R.id.configListView);

		// Populate the list
		final ArrayList<SettingsSection> itemTypeList = new ArrayList<SettingsSection>();
		// Each adapter entry is followed by its SettingsSection in itemTypeList. The click
		// listener maps a clicked position back through itemTypeList, so both lists must keep the
		// same order and length.
		PrefListAdapter configPrefsAdapter = new PrefListAdapter(this.getActivity());
		configPrefsAdapter.addEntry(SettingsItem.createItem(appResources.getString(R.string.connectSettingsCloud)));
		itemTypeList.add(SettingsSection.CLOUD);
		configPrefsAdapter.addEntry(SettingsItem.createItem(appResources.getString(R.string.connectSettingsEngine)));
		itemTypeList.add(SettingsSection.ENGINE);
		configPrefsAdapter.addEntry(SettingsItem.createItem(appResources.getString(R.string.serverSettingsAbout)));
		itemTypeList.add(SettingsSection.ABOUT);
		configListView.setAdapter(configPrefsAdapter);

		// Initialize list item click listener
		configListView.setOnItemClickListener(new ConnectSettingsItemClickListener(this, itemTypeList, appPrefs, this));

		return dlgOptions.create();
	}

	/**
	 * Done is the negative button. The AlertDialog closes itself after any button press, so
	 * nothing is left to do here. Help is handled by ConnectSettingsDoneListener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int id){
		// nothing to do when the done button is pressed
	}

	/**
	 * A tap outside the dialog or Back only cancels it. Dismissing also removes the fragment.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// handle dismissal on cancel, such as screen touching
		this.dismiss();
	}
}
