/*
 * Shows a privacy settings screen built by PrivacySettingView, and acts as that view's Listener
 * for the policy, revoke and back actions. onCreate initialises the application, sets the system
 * bar colours for the current UI mode, and reads the "document_type" extra that tags every
 * statistics event sent from here. It then builds the view and attaches click listeners to its two
 * rows and its back icon. Bar colours follow night mode (white bars with a light status bar by
 * day, black bars at night) and are set again on every configuration change.
 */
package cn.norvavio.moffice.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.plugin.app.WPSLiteInstallApplication;
import cn.norvavio.moffice.util.DisplayUtil;

import com.plugin.BackClickListener;
import com.plugin.PolicyLinkClickListener;
import com.plugin.PrivacySettingView;
import com.plugin.RecallClickListener;
import com.plugin.RevokePrivacyDialogFragment;

public class MiSettingActivity extends FragmentActivity implements PrivacySettingView.Listener {

    private PrivacySettingView privacyView;
    private String documentType;

    /**
     * When lightStatusBar is true, the light-status flag is set and the bar is white, so dark
     * icons sit on a light bar. When it is false, the flag is cleared and the bar is black.
     */
    private void applyStatusBarStyle(boolean lightStatusBar) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Android ignores setStatusBarColor while the translucent status flag is set, so the flag
        // is cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The current visibility flags are read and only the light-status bit is changed, so any
        // other bits already set stay as they are.
        int uiOptions = decorView.getSystemUiVisibility();
        if (lightStatusBar) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(uiOptions);

        int color = lightStatusBar ? Color.WHITE : Color.BLACK;
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * By day, the status bar and the navigation bar are both white. At night, both are black. Both
     * callers run DisplayUtil.updateUiMode just before this call.
     */
    private void updateSystemBars() {
        applyStatusBarStyle(!DisplayUtil.isInNightUiMode());
        DisplayUtil.setNavigationBarColor(getWindow(),
                DisplayUtil.isInNightUiMode() ? Color.BLACK : Color.WHITE);
    }

    /**
     * 在浏览器中打开隐私政策
     */
    @Override
    public final void onPolicyClick() {
        // documentType is null when the launching intent had no "document_type" extra, and it is
        // passed on unchanged.
        KStatAgentUtil.eventTool(documentType, "privacy_view");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String link = "https://www.docs-vendor.example/privacy-policy/";
        intent.setData(Uri.parse(link));
        // With the BROWSABLE category, only activities that may be opened from a web link can
        // resolve this intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // When no app can handle the intent, startActivity throws. The exception is caught here,
        // so the click simply does nothing.
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onRevokeClick() {
        KStatAgentUtil.eventTool(documentType, "privacy_recall");

        // A new dialog is created and shown under the tag "revoke_dialog" on every click.
        RevokePrivacyDialogFragment revokeDialog = new RevokePrivacyDialogFragment();
        revokeDialog.show(getSupportFragmentManager(), "revoke_dialog");
    }

    @Override
    public final void onBackClick() {
        // The on-screen back icon goes through the same path as the system back key.
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The UI mode is refreshed before the bars are recoloured, so the colours match the new
        // night setting.
        DisplayUtil.updateUiMode(this);
        updateSystemBars();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the app's init sets up the resource manager that the view's texts are read through
        WPSLiteInstallApplication.getInstance().onCreate(getApplication());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        DisplayUtil.updateUiMode(this);
        updateSystemBars();

        Intent intent = getIntent();
        // This stays null if the extra is absent.
        documentType = intent.getStringExtra("document_type");

        privacyView = new PrivacySettingView(this);
        setContentView(privacyView.rootLayout);

        // The activity registers itself as the view's Listener. Each of the three click listeners
        // below is given the view, not the activity.
        privacyView.listener = this;
        privacyView.policyItem.rowLayout.setOnClickListener(new PolicyLinkClickListener(privacyView));
        privacyView.revokeItem.rowLayout.setOnClickListener(new RecallClickListener(privacyView));
        privacyView.backIcon.setOnClickListener(new BackClickListener(privacyView));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
