/*
 * Done handler for the bitrate dialog. It saves the checked bitrate and, only when the commit
 * succeeds, shows a settings-saved toast using the dialog's themed context.
 */
package com.lanteza.gocoder;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

class BitrateSettingsDoneListener implements DialogInterface.OnClickListener {
    BitrateSettingsDoneListener(BitrateSettingsDialog owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    final View view;
    final BitrateSettingsDialog owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(this.owner.saveBitrate(this.view)) {
            Toast.makeText(this.owner.themedContext, this.owner.themedContext.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
        }
    }
}
