/*
 * Click handler that replaces the Connect button's default one. It connects only when the code
 * validates; otherwise the field shows the validation error and the dialog stays open.
 */
package com.lanteza.gocoder;

import android.view.View;

class CloudSettingsConnectListener implements View.OnClickListener {
    CloudSettingsConnectListener(CloudSettingsShowListener showListener) {
        this.showListener = showListener;
    }

    final CloudSettingsShowListener showListener;

    @Override
    public void onClick(View view) {
        if(CloudSettingsDialog.isValidCloudCode(this.showListener.owner, this.showListener.context, this.showListener.dialog)) {
            this.showListener.owner.connect(this.showListener.dialog);
        }
    }
}
