package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings dialog for the host address and port.
 */
public class HostSettingsDialog extends DialogFragment {
	private GoCoderSettings settings;
	private EditText        hostField;
	private EditText        portField;
	private AlertDialog     dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded in onCreate so bindViews can fill the fields with the stored values.
		settings = new GoCoderSettings(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Themes the inflated layout and the toast in the Done handler; final so the inner handler
		// can capture it.
		final Context themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
		LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.host_settings, null);

		bindViews(view);

		// Cancel sits in the positive slot and Back in the negative; Done is neutral, the button
		// validateInputs enables and disables.
		dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
			.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
				// Save and return to the server settings dialog
				public void onClick(DialogInterface dialog, int id) {
					// An invalid entry is not saved, but the user still goes back, without a
					// message.
					saveSettings();
					showServerSettings();
				}
			})
			.setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Invalid input makes saveSettings return false, so no toast is shown.
					if (saveSettings())
						Toast.makeText(themedContext, themedContext.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
				}
			})
			.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				// Return to the server settings dialog without saving
				public void onClick(DialogInterface dialog, int id) {
					showServerSettings();
				}
			})
			.setView(view)
			.setTitle(themedContext.getResources().getString(R.string.hostSettingsHeadline))
			.create();

		return dialog;
	}

	private void bindViews(View view) {
		hostField = (EditText) view.findViewById(R.id.host);
		portField = (EditText) view.findViewById(R.id.port);

		// Initial values are set before the watcher is attached, so loading them triggers no
		// validation.
		hostField.setText(settings.getHost());
		// The port is stored as an int and shown as its decimal text.
		portField.setText(Integer.toString(settings.getPort()));

		TextWatcher watcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				validateInputs();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not implemented
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Not implemented
			}
		};
		hostField.addTextChangedListener(watcher);
		portField.addTextChangedListener(watcher);
	}

	/**
	 * The host must be non-blank and the port a number. Each invalid field gets its own error
	 * marker, and Done is enabled only while both are valid.
	 */
	final boolean validateInputs() {
		boolean valid = true;

		// Trimmed, so whitespace alone counts as blank; EditText clears the error mark on the next
		// edit.
		if (hostField.getText().toString().trim().length() == 0) {
			hostField.setError("Host must be set");
			valid = false;
		}

		// One to five ASCII digits after trimming, with no range check: "99999" passes, "-1" and
		// "80 80" do not.
		if (!portField.getText().toString().trim().matches("\\d{1,5}")) {
			portField.setError("Port must be a number");
			valid = false;
		}

		// dialog is unset until onCreateDialog has built it.
		if (dialog != null)
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(valid);

		return valid;
	}

	/**
	 * Saves the host settings when they are valid.
	 *
	 * @return If successful
	 */
	public boolean saveSettings() {
		if (!validateInputs())
			return false;

		settings.setHost(hostField.getText().toString().trim());
		// Cannot throw NumberFormatException: validation allowed at most five digits, so the
		// largest value is 99999.
		settings.setPort(Integer.parseInt(portField.getText().toString().trim()));

		// Done shows its toast only when this write reports success.
		return settings.commitPreferences();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The back key or a touch outside returns to server settings without saving, like Cancel.
		showServerSettings();
	}

	private void showServerSettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		new ServerSettingsDialog().show(fm, "server_settings");
	}
}
