/*
 * Chooses the privacy tip dialog once, in the constructor. It picks none when CustomModelConfig
 * asks for no tip, and otherwise one of two dialog classes chosen by CustomAppConfig's flavour
 * check, both with the same dialog style. With no dialog, show and updateUI return without doing
 * anything and getDialog returns null.
 */
package cn.norvavio.moffice.plugin.app;

import android.app.Activity;

import cn.norvavio.moffice.plugin.app.secret.AmazonSecretDialog;
import cn.norvavio.moffice.plugin.app.secret.BaseSecretDialog;
import cn.norvavio.moffice.plugin.app.secret.CommonInterSecretDialog;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.plugin.flavor.CustomModelConfig;

/**
 * Holds the privacy tip dialog of the flavour, or none where the flavour asks no consent.
 */
public class SecretTipDialogController {
    private final BaseSecretDialog mDialog;

    public SecretTipDialogController(Activity activity) {
        if (!CustomModelConfig.needUserSecretTip()) {
            mDialog = null;
        } else if (CustomAppConfig.isAmazon()) {
            mDialog = new AmazonSecretDialog(activity, R.style.wps_lite_custom_dialog);
        } else {
            mDialog = new CommonInterSecretDialog(activity, R.style.wps_lite_custom_dialog);
        }
    }

    public BaseSecretDialog getDialog() {
        return mDialog;
    }

    public void show(BaseSecretDialog.SecretTipDialogListener listener) {
        if (mDialog == null) {
            return;
        }
        // The listener is set before show, so it is in place for the dialog's first answer.
        mDialog.setSecretTipDialogListener(listener);
        mDialog.show();
    }

    public void updateUI() {
        if (mDialog != null) {
            mDialog.updateUI();
        }
    }
}
