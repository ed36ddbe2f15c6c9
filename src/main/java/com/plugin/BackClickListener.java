/*
 * Click handler that forwards to the PrivacySettingView listener's onBackClick, reading the
 * listener at click time and ignoring clicks while it is null.
 */
package com.plugin;

import android.view.View;

public final class BackClickListener implements View.OnClickListener {
    final PrivacySettingView settingView;

    public BackClickListener(PrivacySettingView privacySettingView) {
        this.settingView = privacySettingView;
    }

    @Override
    public final void onClick(View view) {
        if (settingView.listener != null) {
            settingView.listener.onBackClick();
        }
    }
}
