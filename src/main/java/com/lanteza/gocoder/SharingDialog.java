/*
 * Edits the sharing message and URL kept in GoCoderSettings through two text fields in an
 * AlertDialog. The fields are filled from settings when the dialog is built. SharingShowListener
 * then rewires the negative and neutral buttons to call saveSettings, which checks the URL and
 * commits only when it passes. The positive button and a cancel both reopen OptionsDialog without
 * saving. settings is created in onCreate, which runs before onCreateDialog, so it is ready when
 * the fields are filled.
 */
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
import android.widget.Toast;

public class SharingDialog extends DialogFragment {
    private GoCoderSettings settings;

    private EditText messageField;
    private EditText urlField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new GoCoderSettings(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layoutDialog = inflater.inflate(R.layout.sharing_settings, null);
        messageField = (EditText)layoutDialog.findViewById(R.id.sharing_message);
        urlField = (EditText)layoutDialog.findViewById(R.id.sharing_url);

        // Negative and neutral get null listeners here because SharingShowListener replaces their
        // click handling once the dialog is shown; the positive button keeps its listener and the
        // default auto-dismiss.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setNegativeButton(R.string.back, null)
                .setNeutralButton(R.string.done, null)
                .setPositiveButton(R.string.cancel, new SharingPositiveListener(this))
                .setView(layoutDialog)
                .setTitle(ctw.getResources().getString(R.string.optionsSettingsSharing))
                .create();

        dialog.setOnShowListener(new SharingShowListener(this, dialog, ctw));

        messageField.setText(settings.getSharingMessage());
        urlField.setText(settings.getSharingURL());

        return dialog;
    }

    final boolean saveSettings(Context context) {
        // validate the URL
        boolean validURL = true;
        // The URL is trimmed first, so input made only of spaces counts as blank and is accepted.
        String textURL = urlField.getText().toString().trim();

        // allow blank url
        if (textURL.length() > 0) {
            // The pattern requires an http or https scheme, a colon, then slashes or backslashes;
            // matches() must cover the whole string, so text without a scheme fails.
            String urlPattern = "((https?):((//)|(\\\\))+[\\w\\d:#@%/;${}()~_?\\+-=\\\\\\.&]*)";
            validURL = textURL.matches(urlPattern);
        }

        // On failure nothing is saved and the error shows on the URL field; returning false tells
        // the button listeners to keep the dialog open.
        if (validURL) {
            settings.setSharingMessage(messageField.getText().toString().trim());
            settings.setSharingURL(urlField.getText().toString().trim());
            // Both trimmed values are written first and then committed in one step.
            settings.commitPreferences();
            Toast.makeText(context, context.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
        } else
            urlField.setError("Invalid URL");

        return validURL;
    }

    /**
     * Cancelling returns to a new OptionsDialog rather than just closing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        new OptionsDialog().show(fm, "options_dialog");
    }
}
