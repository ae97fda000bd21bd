package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * The LoginSettingsDialog is a dialog fragment that handles viewing/updating
 *  the login configuration
 */
public class LoginSettingsDialog extends DialogFragment {

	/** A collection of the application settings */
	private GoCoderSettings settings = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Settings are loaded here because onCreateDialog, which runs after onCreate, fills the
		// fields from them.
		this.settings = new GoCoderSettings(this.getActivity());
	}

	/**
	 * Creates the login settings dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Load the options dialog
		Context context = new ContextThemeWrapper(this.getActivity(), R.style.AppTheme);
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View configLayout = inflater.inflate(R.layout.login_settings, null);
		// The fields are filled before the dialog is built, so they hold the stored values from
		// the first draw.
		this.populateFields(configLayout);

		// Create the dialog
		AlertDialog dlgConfig = new AlertDialog.Builder(this.getActivity(), AlertDialog.THEME_HOLO_LIGHT)
			.setNegativeButton(R.string.back, new LoginBackListener(this, configLayout))
			.setNeutralButton(R.string.done, new LoginSaveListener(this, configLayout, context))
			.setPositiveButton(R.string.cancel, new LoginCancelListener(this))
			.setView(configLayout)
			.setTitle(R.string.loginSettingsHeadline)
			.create();

		// Button roles do not follow their usual positions. Negative is Back, which saves and
		// returns. Neutral is Done, which saves and shows a toast. Positive is Cancel, which
		// returns without saving.
		return dlgConfig;
	}

	/**
	 * Populates the UI form elements with the current form settings
	 */
	public void populateFields(View configLayout) {
		EditText textEditor = null;

		// populate the UI elements with their relevant setting values
		textEditor = (EditText) configLayout.findViewById(R.id.user_name);
		// A null stored user name or password shows as an empty field.
		textEditor.setText(settings.getUserName());

		textEditor = (EditText) configLayout.findViewById(R.id.password);
		textEditor.setText(settings.getPassword());
	}

	/**
	 * Saves the UI form values to the application's storage
	 */
	public boolean saveFields(View configView) {
		boolean saveSuccessful = false;
		EditText textEditor = null;

		// populate the preferences with the updated settings
		textEditor = (EditText) configView.findViewById(R.id.user_name);
		// Values come straight from the fields, so an empty field stores "" rather than null.
		this.settings.setUserName(textEditor.getText().toString());

		textEditor = (EditText) configView.findViewById(R.id.password);
		this.settings.setPassword(textEditor.getText().toString());
		// The commit checks the cloud configuration, so changed credentials clear the saved cloud
		// token.
		saveSuccessful = this.settings.commitPreferences();

		return saveSuccessful;
	}

	/**
	 * Handles dismissal of the configuration dialog
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// handle dismissal on cancel, such as screen touching
		FragmentManager fm = this.getActivity().getSupportFragmentManager();
		// Cancelling by Back or by a touch outside saves nothing and returns to server settings.
		ServerSettingsDialog serverSettingsDialog = new ServerSettingsDialog();
		serverSettingsDialog.show(fm, "server_settings");
	}
}
