/*
 * A translucent, title-less activity that asks the user for one runtime permission for a caller
 * that may not be an activity, and reports the outcome through a static listener.
 * ExposedServicePermissionManager.requestPermission stores the listener in sOnPermissionListener
 * and then starts this activity, with the permission name as an extra. onResume either finishes at
 * once, when the permission is already held, or shows the system request;
 * onRequestPermissionsResult finishes once the dialog closes. Every exit goes through finish(),
 * which re-reads the permission state, notifies the listener and clears it.
 */
package cn.norvavio.moffice.service.lite.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

public class ExposedServicePermissionActivity extends Activity {

    /**
     * Intent extra key that carries the permission name from startActivityForService to onCreate.
     */
    private static final String KEY_PERMISSION = "KEY_PERMISSION";

    protected String mPermissionToRequest = null;
    /**
     * Set once a request is issued. onResume runs again when the permission dialog closes, so
     * without this flag a second request could start before onRequestPermissionsResult arrives.
     */
    private boolean mCalledRequestPermissionAndWait = false;
    private boolean mGranted;
    /**
     * Shared with ExposedServicePermissionManager, which assigns it just before starting this
     * activity. There is only one slot, so a second request made before finish replaces the first
     * listener.
     */
    static ExposedServicePermissionManager.OnPermissionListener sOnPermissionListener;

    public static void startActivityForService(Context context, String permission) {
        Intent intent = new Intent();

        intent.setClass(context, ExposedServicePermissionActivity.class);
        intent.putExtra(KEY_PERMISSION, permission);
        // The context may be a service or the application rather than an activity, and Android
        // requires NEW_TASK when an activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        // The reported result is read from the system again rather than from mGranted, so it is
        // correct whichever path reached finish: onCreate, onResume or the dialog result. A
        // missing permission name reports false.
        ExposedServicePermissionManager.OnPermissionListener onPermissionListener = sOnPermissionListener;
        if (onPermissionListener != null) {
            if (!TextUtils.isEmpty(mPermissionToRequest)) {
                boolean result = ExposedServicePermissionManager.checkPermission(this, mPermissionToRequest);
                onPermissionListener.onPermission(result);
            } else {
                onPermissionListener.onPermission(false);
            }
        }
        // Cleared so that a later finish call does not notify again, and so the static field does
        // not keep the caller's listener alive.
        sOnPermissionListener = null;

        super.finish();
        // Zero animations let the invisible activity close without a visible transition.
        overridePendingTransition(0,0);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Below Android M there is no runtime prompt, so the activity finishes at once; finish
        // then reports checkPermission, which on those versions is true whenever the manifest
        // declares the permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            return;
        }
        mPermissionToRequest = getIntent().getStringExtra(KEY_PERMISSION);
        // With no permission extra there is nothing to ask for; finish reports false to the
        // listener.
        if (TextUtils.isEmpty(mPermissionToRequest)) {
            finish();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mCalledRequestPermissionAndWait = false;
        mGranted = ExposedServicePermissionManager.checkPermission(this, mPermissionToRequest);
        finish();
    }

    protected void onResume() {
        super.onResume();
        // Skips all work once finish has been called, for example from onCreate.
        if (isFinishing()) {
            return;
        }

        if (mCalledRequestPermissionAndWait) {
            return;
        }
        // An already granted permission finishes immediately and reports true; otherwise the
        // system dialog is shown and the activity waits for the result.
        boolean permission = ExposedServicePermissionManager.checkPermission(this, mPermissionToRequest);
        if (!permission) {
            requestPermission(this, mPermissionToRequest);
        } else {
            finish();
        }
    }

    protected void requestPermission(Activity activity, String permission) {
        mGranted = false;
        ExposedServicePermissionManager.requestPermissions(activity, new String[] { permission }, ExposedServicePermissionManager.REQUEST_CODE_FOR_PERMISSION);
        // The flag is set only after the request call returns, so the onResume that follows the
        // dialog returns early.
        mCalledRequestPermissionAndWait = true;
    }
}
