/*
 * Builds the top-level options menu as an AlertDialog with a four-row list: stream description,
 * video on/off, video size and sharing. Each row is read from GoCoderSettings when the dialog is
 * created. Row clicks go to OptionsItemClickListener, which opens the matching sub-dialog and
 * dismisses this one. The buttons go to OptionsNegativeListener and OptionsPositiveListener.
 * selectedIndex must be set before a row is clicked, or null is passed on.
 */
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

public class OptionsDialog extends DialogFragment {
	/**
	 * Profile index forwarded to the media, video and video-size sub-dialogs; it stays null unless
	 * setSelectedIndex is called.
	 */
	Integer selectedIndex;
	
	public void setSelectedIndex(Integer value) {
		selectedIndex = value;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Settings are read once here, so the rows show values as of dialog creation; a reopened
		// dialog picks up saved changes.
		GoCoderSettings configPrefs = new GoCoderSettings(getActivity());
		
	    // Use the Builder class for convenient dialog construction
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
		Resources res = ctw.getResources();
	    LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layoutDialog = inflater.inflate(R.layout.options_dialog, null);

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
	           .setNegativeButton(R.string.done, new OptionsNegativeListener(this))
	           .setPositiveButton(R.string.help, new OptionsPositiveListener(this))
	           .setView(layoutDialog)
	           .setTitle(res.getString(R.string.optionsSettingsHeadline));
	    
	    ListView listView = (ListView) layoutDialog.findViewById(R.id.configListView);
	    
	    // construct the list view
	    PrefListAdapter adapter = new PrefListAdapter(ctw);
	    
	    // Entry order matters: OptionsItemClickListener maps click positions 0 to 3 onto these
	    // rows in exactly this order.
	    adapter.addEntry(SettingsItem.createItemWithSubtitle(res.getString(R.string.optionsSettingsStream), configPrefs.getStreamDescription()))
	    	.addEntry(SettingsItem.createToggleItem(res.getString(R.string.optionsSettingsVideoSettings), configPrefs.getVideoEnable()))
	    	.addEntry(SettingsItem.createToggleItemWithSubtitle(res.getString(R.string.optionsSettingsVideoSize), configPrefs.getVideoSize(), configPrefs.getVideoEnable()))
	    	.addEntry(SettingsItem.createToggleItem(res.getString(R.string.optionsSettingsSharing), true));

	    
	    // The same fragment is passed twice: once as the source of the activity and selectedIndex,
	    // once as the dialog to dismiss.
	    listView.setOnItemClickListener(new OptionsItemClickListener(this, this));
	    
	    listView.setAdapter(adapter);

		// Create the AlertDialog object and return it
	    AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Cancelling, by back key or outside touch, only dismisses; unlike the sub-dialogs, nothing
	 * else is reopened.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}
}
