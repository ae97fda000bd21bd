/*
 * Back button handler for the cloud code dialog. The AlertDialog closes itself after the click, so
 * only the replacement dialog needs showing.
 */
package com.lanteza.gocoder;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

/**
 * Back handler for CloudSettingsDialog. It opens connect settings under the "connect_settings" tag.
 */
class CloudSettingsBackListener implements DialogInterface.OnClickListener {
    CloudSettingsBackListener(CloudSettingsDialog owner) {
        this.owner = owner;
    }

    final CloudSettingsDialog owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the owner's activity, so the owning fragment must still be attached.
        FragmentManager fragmentManager = this.owner.getActivity().getSupportFragmentManager();
        new ConnectSettingsDialog().show(fragmentManager, "connect_settings");
    }
}
