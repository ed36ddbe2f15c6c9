/*
 * Base dialog for the secret-tip dialogs. It holds the SecretTipDialogListener that subclasses
 * call on button clicks and reports back presses through onBack. It also supplies the service and
 * policy URLs, read from string resources chosen by CustomAppConfig.isInternation().
 * setBackgroundWithRipple wraps a background in a RippleDrawable on Lollipop and later and sets it
 * plainly on older versions. updateUI is an empty hook that subclasses override.
 */
package cn.norvavio.moffice.plugin.app.secret;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import cn.norvavio.moffice.plugin.app.R;
import cn.norvavio.moffice.plugin.app.WPSLiteInstallApplication;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;

public class BaseSecretDialog extends Dialog {

    protected SecretTipDialogListener mSecretTipDialogListener;

    public BaseSecretDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Default link colour; subclasses override it to use their own colour resource.
     */
    public int getTextPaintColor() {
        return getContext().getResources().getColor(R.color.public_scre_dialog_service_color);
    }

    public void openUrl(String url) {
        // Only http and https URLs are opened; any other scheme returns silently. An exception
        // from parsing or starting the activity, such as no app handling the Uri, is printed.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            return;
        }

        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getSecretPolicyUrl() {
        Context context = WPSLiteInstallApplication.getInstance().getApplication();
        // Both URL getters read from the application context, so they work without a dialog
        // instance.
        return context.getString(CustomAppConfig.isInternation() ? R.string.secret_internation_policy_url : R.string.privacy_protecte);
    }

    public static String getServiceUrl() {
        Context context = WPSLiteInstallApplication.getInstance().getApplication();
        if (CustomAppConfig.isInternation()) {
            return context.getString(R.string.secret_internation_service_url);
        } else {
            // Outside the international configuration, each ".com" substring in the resource
            // string becomes ".cn".
            return context.getString(R.string.privacy_mobile).replace(".com", ".cn");
        }
    }

    @Override
    public void onBackPressed() {
        // While the dialog is showing, it dismisses first and then calls onBack; only a dialog
        // that is not showing falls through to the default back handling.
        if (isShowing()) {
            dismiss();
            if (getSecretTipDialogListener() != null) {
                getSecretTipDialogListener().onBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void updateUI() {}

    public SecretTipDialogListener getSecretTipDialogListener() {
        return mSecretTipDialogListener;
    }

    public interface SecretTipDialogListener {
        void clickNegative();

        void clickPositive();

        void onBack();
    }

    public void setSecretTipDialogListener(SecretTipDialogListener secretTipDialogListener) {
        mSecretTipDialogListener = secretTipDialogListener;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getDefaultRippleDrawable(Drawable backgroundDrawable, int rippleColor) {
        // WHITE is replaced by LTGRAY, so a call to setBackgroundWithRipple with no colour, which
        // defaults to WHITE, produces an LTGRAY ripple.
        if (rippleColor == android.graphics.Color.WHITE) {
            rippleColor = android.graphics.Color.LTGRAY;
        }
        ColorStateList colorStateList = ColorStateList.valueOf(rippleColor);
        return new RippleDrawable(colorStateList, backgroundDrawable, null);
    }

    public static void setBackgroundWithRipple(View v, Drawable drawable, int... rippleColor) {
        if (v == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the first vararg colour is used. Below Lollipop the colour is ignored and the
            // drawable is set without a ripple, using setBackgroundDrawable below Jelly Bean. A
            // null view is ignored.
            int color = (rippleColor != null && rippleColor.length > 0)
                    ? rippleColor[0]
                    : android.graphics.Color.WHITE;
            v.setBackground(getDefaultRippleDrawable(drawable, color));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(drawable);
        } else {
            v.setBackgroundDrawable(drawable);
        }
    }
}
