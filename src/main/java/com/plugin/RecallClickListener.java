/*
 * Click handler that forwards to the PrivacySettingView listener's onRevokeClick, reading the
 * listener at click time and ignoring clicks while it is null.
 */
package com.plugin;

import android.view.View;

public final class RecallClickListener implements View.OnClickListener {
    final PrivacySettingView settingView;

    public RecallClickListener(PrivacySettingView privacySettingView) {
        this.settingView = privacySettingView;
    }

    @Override
    public final void onClick(View view) {
        if (settingView.listener != null) {
            settingView.listener.onRevokeClick();
        }
    }
}
