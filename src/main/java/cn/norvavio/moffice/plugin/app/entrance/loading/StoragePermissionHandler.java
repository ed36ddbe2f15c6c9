/*
 * Decides whether the app has storage access, requests it, and shows an explanation dialog when it
 * is refused. Below API 23 access counts as granted. API 23 to 29 use the runtime READ/WRITE
 * prompt, answered in onRequestPermissionsResult. API 30 and up use the all-files-access settings
 * screen, answered in onActivityResult. Both answers end in onPermissionGranted or
 * onPermissionDenied, which run the caller's callbacks, so the host activity must pass its results
 * to this handler. The inner dialog offers a re-request or the app settings page, and dismissing
 * it while access is still missing finishes the activity.
 */
package cn.norvavio.moffice.plugin.app.entrance.loading;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.norvavio.moffice.common.klayout.util.InflaterHelper;
import cn.norvavio.moffice.common.view.ExposeConfigChangeFrameLayout;
import cn.norvavio.moffice.plugin.app.R;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.util.DisplayUtil;
import cn.norvavio.moffice.util.UIUtil;

public class StoragePermissionHandler
implements IPermissionHandler {
    /**
     * Request codes that tell apart the answers coming back through onActivityResult and
     * onRequestPermissionsResult.
     */
    public static final int ALL_FILE_ACCESS_REQUEST_CODE = 1012;
    public static final int APP_SETTING_REQUEST_CODE = 1014;
    public static final int STORAGE_REQUEST_CODE = 1010;
    final Activity activity;
    protected Runnable dismissCallback;
    /**
     * The dialog currently tracked. onPermissionDenied replaces it and onPermissionGranted clears
     * it.
     */
    protected PermissionDialog explanationDialog;
    protected Runnable permissionDeniedCallback;
    protected Runnable permissionGrantedCallback;
    /**
     * readPermission and writePermission are refreshed only by isPermissionGranted on API 23 to
     * 29, so they hold the result of the last check. onPermissionDenied reads writePermission.
     */
    protected boolean readPermission;
    /**
     * Set from the READ result of the last runtime prompt, on API 23 to 29 when isBrowserOppoInter
     * is false. When true, onPermissionDenied shows the re-request text.
     */
    protected boolean userRejectPermission;
    protected boolean writePermission;

    /**
     * No callbacks are set here; the setters can supply them later.
     */
    public StoragePermissionHandler(Activity activity) {
        this(activity, null, null, null);
    }

    public StoragePermissionHandler(Activity activity, Runnable permissionDeniedCallback, Runnable permissionGrantedCallback, Runnable dismissCallback) {
        this.activity = activity;
        this.permissionGrantedCallback = permissionGrantedCallback;
        this.permissionDeniedCallback = permissionDeniedCallback;
        this.dismissCallback = dismissCallback;
    }

    /**
     * The result comes back as APP_SETTING_REQUEST_CODE, and onActivityResult then finishes the
     * activity whatever the user changed.
     */
    protected void goToAppSetting() {
        if (this.activity == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.activity.getPackageName(), null));
        this.activity.startActivityForResult(intent, APP_SETTING_REQUEST_CODE);
    }

    /**
     * True only for API 23 through 29, the range with runtime storage grants. For example, API 28
     * gives true, while 22 and 30 give false.
     */
    protected boolean isLowAndroidR() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return false;
        return true;
    }

    @Override
    public boolean isNeedStoragePermission() {
        // Returns false on API 30 and up whether or not all-files access is held. Below that it is
        // the negation of isPermissionGranted, which makes it false below API 23 too.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return false;
        if (this.isPermissionGranted()) return false;
        return true;
    }

    @Override
    public boolean isPermissionGranted() {
        // From API 30 only all-files access counts, not the READ/WRITE grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        // Below API 23 permissions are granted at install, so nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // Both flags are stored for later use, and both must be granted for a true result.
        this.readPermission = this.activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        this.writePermission = this.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!this.readPermission) return false;
        if (!this.writePermission) return false;
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // ALL_FILE_ACCESS_REQUEST_CODE is the all-files-access screen opened on API 30+. It does not
        // finish the activity, unlike APP_SETTING_REQUEST_CODE.
        if (requestCode == ALL_FILE_ACCESS_REQUEST_CODE) {
            if (this.isPermissionGranted()) {
                if (this.explanationDialog != null) {
                    this.explanationDialog.dismiss();
                }
                this.onPermissionGranted();
            } else {
                this.onPermissionDenied();
            }
        }
        // ALL_FILE_ACCESS_REQUEST_CODE also reaches this check and returns here. Returning from
        // the app details page finishes the activity even if access was granted there.
        if (requestCode != APP_SETTING_REQUEST_CODE) return;
        if (this.activity == null) return;
        this.activity.finish();
    }

    protected void onPermissionDenied() {
        boolean showRationale;
        // showRationale becomes the toSetting argument of show in the common branch. On API 30 and
        // up it is always true, so the dialog offers the settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showRationale = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showRationale = false;
        } else {
            // If the last check found WRITE granted, no rationale is asked for.
            showRationale = this.writePermission ? false : this.activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The old dialog's dismiss listener is removed first, so dismissing it neither runs
        // dismissCallback nor finishes the activity.
        if (this.explanationDialog != null) {
            this.explanationDialog.setOnDismissListener(null);
            this.explanationDialog.dismiss();
        }
        // When CustomAppConfig.isBrowserOppoInter() is true, a separate layout is used and the
        // dialog always follows showRationale.
        this.explanationDialog = new PermissionDialog(this.activity, CustomAppConfig.isBrowserOppoInter() ? R.layout.browser_oppo_permission_dialog : R.layout.wps_lite_permission_define_dialog);
        // On API 23 to 29 without that config, the choice works differently. No rationale shows
        // the settings-page text, and a recorded READ rejection calls show(false). If the
        // rationale is true and nothing was rejected, no dialog is shown at all.
        if (this.isLowAndroidR() && !CustomAppConfig.isBrowserOppoInter()) {
            if (!showRationale) {
                this.explanationDialog.show(true);
            }
            if (this.userRejectPermission) {
                this.explanationDialog.show(false);
            }
        } else {
            this.explanationDialog.show(showRationale);
        }
        // The denied callback runs whether or not a dialog was shown.
        if (this.permissionDeniedCallback == null) return;
        this.permissionDeniedCallback.run();
    }

    /**
     * Both callers have just confirmed access, so the dismiss listener set by show, if any, runs
     * dismissCallback without finishing the activity.
     */
    protected void onPermissionGranted() {
        if (this.explanationDialog != null) {
            this.explanationDialog.dismiss();
            this.explanationDialog = null;
        }
        if (this.permissionGrantedCallback == null) return;
        this.permissionGrantedCallback.run();
    }

    protected void onRequestPermission() {
        // API 30+ replaces the runtime prompt with the all-files settings screen. The answer
        // arrives in onActivityResult as ALL_FILE_ACCESS_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + this.activity.getPackageName()));
            this.activity.startActivityForResult(intent, ALL_FILE_ACCESS_REQUEST_CODE);
            return;
        }
        // Below API 23 nothing is requested, because isPermissionGranted already reports true
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // The answer comes to onRequestPermissionsResult with STORAGE_REQUEST_CODE. READ is listed
        // first, which is why index 0 there means READ.
        this.activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers with any other request code are ignored.
        if (requestCode != STORAGE_REQUEST_CODE) return;
        // Access is re-checked from the system rather than from grantResults, so both READ and
        // WRITE must be granted.
        if (this.isPermissionGranted()) {
            this.onPermissionGranted();
            return;
        }
        if (!CustomAppConfig.isBrowserOppoInter()) {
            if (this.isLowAndroidR()) {
                // An interrupted request can deliver empty grantResults, and then the previous
                // flag is kept. Index 0 is READ.
                if (grantResults.length > 0) {
                    this.userRejectPermission = grantResults[0] == PackageManager.PERMISSION_DENIED;
                }
            }
        }
        this.onPermissionDenied();
    }

    @Override
    public boolean requestPermission() {
        if (this.isPermissionGranted()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.onPermissionDenied();
        } else {
            this.onRequestPermission();
        }
        return true;
    }

    @Override
    public void setOnDismissRequestCallback(Runnable dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void setOnPermissionDeniedCallback(Runnable permissionDeniedCallback) {
        this.permissionDeniedCallback = permissionDeniedCallback;
    }

    @Override
    public void setOnPermissionGrantedCallback(Runnable permissionGrantedCallback) {
        this.permissionGrantedCallback = permissionGrantedCallback;
    }

    /**
     * Built in onCreate from the layout chosen by onPermissionDenied. The toSetting value set by
     * show picks which texts are bound.
     */
    class PermissionDialog extends Dialog {
        TextView closeView;
        TextView messageView;
        TextView sureView;
        boolean toSetting;
        TextView titleView;
        View view;
        int layoutId;

        public PermissionDialog(Context context, int layoutId) {
            super(context, R.style.wps_lite_custom_dialog);
            this.layoutId = layoutId;
        }

        private void bindViews() {
            // Views are found through the outer explanationDialog field, not this instance. That
            // works because onPermissionDenied assigns the field before it calls show.
            this.view = StoragePermissionHandler.this.explanationDialog.findViewById(R.id.config_dialog_layout);
            this.titleView = (TextView)StoragePermissionHandler.this.explanationDialog.findViewById(R.id.config_dialog_title);
            this.messageView = (TextView)StoragePermissionHandler.this.explanationDialog.findViewById(R.id.config_dialog_content);
            this.sureView = (TextView)StoragePermissionHandler.this.explanationDialog.findViewById(R.id.config_dialog_sure);
            this.closeView = (TextView)StoragePermissionHandler.this.explanationDialog.findViewById(R.id.config_dialog_cancel);
            // Only a root of this type reports configuration changes, which lets the theme follow
            // a night-mode switch while the dialog is open.
            if (this.view instanceof ExposeConfigChangeFrameLayout) {
                ((ExposeConfigChangeFrameLayout)this.view).setOnConfigurationChangedListener(new ExposeConfigChangeFrameLayout.OnConfigurationChangedListener(){

                    @Override
                    public void onConfigurationChanged(Configuration configuration) {
                        PermissionDialog.this.updateUiTheme();
                    }
                });
            }
            // Themed colors are applied only under that config. Other configs get a white rounded
            // background and aligned buttons instead.
            if (CustomAppConfig.isBrowserOppoInter()) {
                this.updateUiTheme();
            }
            if (!CustomAppConfig.isBrowserOppoInter()) {
                UIUtil.setBackground(this.view, new GradientDrawable(){
                    {
                        // A 3dp corner radius, converted to pixels for the activity's display.
                        this.setCornerRadius(UIUtil.dip2px(activity, 3.0f));
                        this.setColor(activity.getResources().getColor(android.R.color.white));
                    }
                });
                if (DisplayUtil.isRTL()) {
                    // The button alignment is mirrored for right-to-left layouts.
                    this.sureView.setGravity(Gravity.LEFT);
                    this.closeView.setGravity(Gravity.RIGHT);
                } else {
                    this.sureView.setGravity(Gravity.RIGHT);
                    this.closeView.setGravity(Gravity.LEFT);
                }
            }
            this.sureView.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    PermissionDialog.this.onSure();
                }
            });
            this.closeView.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    PermissionDialog.this.onClose();
                }
            });
            // A true value binds the app-settings texts; false binds the re-request texts.
            if (this.toSetting) {
                this.setGotoSettingPageContents();
                return;
            }
            this.setReRequestContents();
        }

        /**
         * Closing without access finishes the activity. The dismiss then runs the listener set by
         * show, which calls dismissCallback.
         */
        void onClose() {
            if (!StoragePermissionHandler.this.isPermissionGranted()) {
                StoragePermissionHandler.this.activity.finish();
            }
            this.dismiss();
        }

        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            this.setContentView(this.layoutId);
            this.bindViews();
            // Back presses and outside touches cannot close the dialog. It leaves only through its
            // buttons or a dismiss from the handler.
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(false);
        }

        /**
         * With access held, it only dismisses. On API 23 to 29 without that config and with no
         * WRITE rationale, it opens the app details page and dismisses, and since access is still
         * missing the dismiss listener finishes the activity. In every other case it asks again
         * through onRequestPermission and leaves the dialog open. On API 30 and up,
         * onActivityResult later dismisses it once access is granted.
         */
        void onSure() {
            if (!StoragePermissionHandler.this.isPermissionGranted()) {
                if (!StoragePermissionHandler.this.activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (StoragePermissionHandler.this.isLowAndroidR()) {
                        if (!CustomAppConfig.isBrowserOppoInter()) {
                            StoragePermissionHandler.this.goToAppSetting();
                            this.dismiss();
                            return;
                        }
                    }
                }
                StoragePermissionHandler.this.onRequestPermission();
                return;
            }
            this.dismiss();
        }

        void setGotoSettingPageContents() {
            // Texts are looked up by resource name at runtime through InflaterHelper.
            this.titleView.setText(InflaterHelper.parseString("public_refuse_jurisdiction"));
            this.messageView.setText(InflaterHelper.parseString("public_permission_request"));
            this.closeView.setText(InflaterHelper.parseString("public_close"));
            this.sureView.setText(InflaterHelper.parseString("documentmanager_phone_setting"));
        }

        void setReRequestContents() {
            this.titleView.setText(InflaterHelper.parseString("public_refuse_jurisdiction"));
            this.messageView.setText(InflaterHelper.parseString("public_permission_storage_disallow_msg"));
            this.closeView.setText(InflaterHelper.parseString("public_close"));
            this.sureView.setText(InflaterHelper.parseString("public_re_licensing"));
        }

        /**
         * Each call installs a new dismiss listener. It runs dismissCallback, then finishes the
         * activity if access is still missing, so dismissing this dialog without access ends the
         * activity.
         */
        public void show(boolean toSetting) {
            this.toSetting = toSetting;
            this.setOnDismissListener(new DialogInterface.OnDismissListener(){

                public void onDismiss(DialogInterface dialogInterface) {
                    if (StoragePermissionHandler.this.dismissCallback != null) {
                        StoragePermissionHandler.this.dismissCallback.run();
                    }
                    if (!StoragePermissionHandler.this.isPermissionGranted()) {
                        StoragePermissionHandler.this.activity.finish();
                    }
                }
            });
            this.show();
        }

        /**
         * Refreshes the night-mode state from the context, then uses white text on a dark
         * background or black text on a light one. The close button gets the same ripple as the
         * sure button.
         */
        void updateUiTheme() {
            int rippleResId;
            DisplayUtil.updateUiMode(this.getContext());
            if (DisplayUtil.isInNightUiMode()) {
                this.titleView.setTextColor(Color.WHITE);
                this.messageView.setTextColor(Color.WHITE);
                this.view.setBackground(InflaterHelper.parseDrawable("browser_oppo_permission_dialog_background_dark"));
                this.sureView.setBackgroundResource(R.drawable.browser_oppo_ripple_dark);
                rippleResId = R.drawable.browser_oppo_ripple_dark;
            } else {
                this.titleView.setTextColor(Color.BLACK);
                this.messageView.setTextColor(Color.BLACK);
                this.view.setBackground(InflaterHelper.parseDrawable("browser_oppo_permission_dialog_background_light"));
                this.sureView.setBackgroundResource(R.drawable.browser_oppo_ripple_light);
                rippleResId = R.drawable.browser_oppo_ripple_light;
            }
            this.closeView.setBackgroundResource(rippleResId);
        }

    }

}
