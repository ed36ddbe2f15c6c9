/*
 * Forwards a click to onConfirm of the listener held by the given RevokePrivacyView, doing nothing
 * while that listener is null.
 */
package com.plugin;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
    final RevokePrivacyView view;

    ConfirmClickListener(RevokePrivacyView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        if (view.listener != null) {
            view.listener.onConfirm();
        }
    }
}
