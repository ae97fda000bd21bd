/*
 * Collects a cloud code and turns it into connection settings. The Connect button is created
 * without a listener. Once the dialog is shown, CloudSettingsShowListener installs
 * CloudSettingsConnectListener, which validates the code and calls connect. connect disables the
 * inputs and starts CloudClient.validate, whose CloudCodeCallback fetches transcoder details.
 * CloudTranscoderCallback then saves the settings and dismisses the dialog, while any failure
 * re-enables the inputs.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanteza.gocoder.cloud.CloudClient;

public class CloudSettingsDialog extends DialogFragment {
    public CloudSettingsDialog() {
        super();
    }

    // Static helpers that give the dialog's listener classes access to its private methods
    static void toggleInputs(CloudSettingsDialog owner, AlertDialog dialog, boolean enabled) {
        owner.setInputsEnabled(dialog, enabled);
    }

    static boolean isValidCloudCode(CloudSettingsDialog owner, Context context, AlertDialog dialog) {
        return owner.validateCloudCode(context, dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this.getActivity(), R.style.AppTheme);
        View view = ((LayoutInflater)themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cloud_settings, null);
        // Passing null for Connect leaves room for the show listener's handler, which keeps the
        // dialog open during validation.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), AlertDialog.THEME_HOLO_LIGHT).setNegativeButton(R.string.back, new CloudSettingsBackListener(this)).setPositiveButton(R.string.connect, null).setView(view).setTitle(themedContext.getResources().getString(R.string.cloudSettingsHeadline));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new CloudSettingsShowListener(this, dialog, themedContext));
        return dialog;
    }

    private boolean validateCloudCode(Context context, AlertDialog dialog) {
        EditText codeField = (EditText)dialog.findViewById(R.id.cloud_code);
        String code = codeField.getText().toString().trim();
        // Valid means non-empty after trimming and made only of ASCII letters and digits. For
        // example, "ab12" passes, while "ab-12" and "" fail.
        boolean valid = code.length() > 0;
        if(valid) {
            // The pattern's * would accept an empty string; the length check above excludes it.
            valid = code.matches("^[a-zA-Z0-9]*$");
        }

        if(!valid) {
            codeField.setError(context.getResources().getString(R.string.cloudSettingsValidationError));
        }

        return valid;
    }

    /**
     * Disables the field and both buttons while a request runs, so neither Back nor a second
     * Connect can fire. Callbacks pass true to restore them.
     */
    private void setInputsEnabled(AlertDialog dialog, boolean enabled) {
        EditText codeField = (EditText)dialog.findViewById(R.id.cloud_code);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        codeField.setEnabled(enabled);
        negativeButton.setEnabled(enabled);
        positiveButton.setEnabled(enabled);
    }

    /**
     * Package-private so that CloudSettingsConnectListener can call it.
     */
    final void connect(AlertDialog dialog) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this.getActivity(), R.style.AppTheme);
        EditText codeField = (EditText)dialog.findViewById(R.id.cloud_code);
        // Trims the same way as validation, so the code sent is the one that was validated.
        String code = codeField.getText().toString().trim();
        this.setInputsEnabled(dialog, false);
        CloudClient client = new CloudClient(themedContext);
        client.validate(code, new CloudCodeCallback(this, client, themedContext, dialog, codeField));
    }
}
