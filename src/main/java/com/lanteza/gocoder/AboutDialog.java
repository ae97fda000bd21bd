/*
 * Shows an about dialog with the app version and a one-line device description, built from a
 * themed context and the about_screen layout. Leaving it by Back or by cancelling (back key,
 * outside touch) reopens the connect settings dialog through showConnectSettings. Done only closes
 * it, since its listener does nothing.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutDialog extends DialogFragment {
    public AboutDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme wrapper styles the inflated layout; the AlertDialog itself uses the Holo light
        // theme.
        Context themedContext = new ContextThemeWrapper(this.getActivity(), R.style.AppTheme);
        View view = ((LayoutInflater)themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.about_screen, null);
        PackageManager packageManager = themedContext.getPackageManager();
        String packageName = themedContext.getPackageName();
        String version;
        try {
            // Concatenating with "" turns a null versionName into the text "null" instead of
            // passing null to setText.
            version = "" + packageManager.getPackageInfo(packageName, 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Shown when the package manager cannot find this app's own package.
            version = "not available";
        }
        ((TextView)view.findViewById(R.id.versionField)).setText(version);
        StringBuilder details = new StringBuilder();
        // Capitalises the manufacturer's first letter. For example, manufacturer "acme", model
        // "X1", release "9" and SDK 28 give "Acme X1 v9 API 28".
        details.append(Character.toUpperCase(Build.MANUFACTURER.charAt(0))).append(Build.MANUFACTURER.substring(1)).append(" ").append(Build.MODEL).append(" v").append(Build.VERSION.RELEASE).append(" API ").append(Build.VERSION.SDK_INT);
        ((TextView)view.findViewById(R.id.tvDeviceDetails)).setText(details.toString());
        return new AlertDialog.Builder(this.getActivity(), AlertDialog.THEME_HOLO_LIGHT).setNegativeButton(R.string.back, new AboutBackListener(this)).setPositiveButton(R.string.done, new AboutDoneListener(this)).setView(view).setTitle(themedContext.getResources().getString(R.string.aboutDialogHeadline)).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling takes the same path as the Back button.
        this.showConnectSettings();
    }

    /**
     * Package-private so that AboutBackListener can call it.
     */
    final void showConnectSettings() {
        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        // A fresh dialog is created each time under the "connect_settings" tag.
        new ConnectSettingsDialog().show(fragmentManager, "connect_settings");
    }
}
