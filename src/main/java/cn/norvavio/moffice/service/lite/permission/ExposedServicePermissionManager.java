/*
 * Helpers that check and request Android runtime permissions for code that may not own an
 * activity. checkPermission first requires the permission to be declared in the app's manifest;
 * the declared names are read once into the sPermissions set. It then asks the system on Android M
 * and above, and treats a declared permission as held below M. requestPermission passes the
 * listener to ExposedServicePermissionActivity and launches it only when
 * isAllowStartActivityForService passes; otherwise the listener hears false at once.
 * requestPermissions is the M-only call that the activity uses to show the system dialog.
 */
package cn.norvavio.moffice.service.lite.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.norvavio.moffice.util.DeviceUtil;

import java.util.HashSet;

public class ExposedServicePermissionManager {
    /**
     * 相机权限
     */
    public  static  final  String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    /**
     * 存储权限
     */
    public  static  final  String PERMISSION_STORAGE =  Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * 录音权限
     */
    public  static  final  String PERMISSION_RECORD_AUDIO =  Manifest.permission.RECORD_AUDIO;

    /**
     * 网络
     */
    public static final String PERMISSION_INTERNET = Manifest.permission.INTERNET;
    /**
     * 电话状态
     */
    public static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    /**
     * 获取设备的账户
     */
    public static final String PERMISSION_GET_ACCOUNT = Manifest.permission.GET_ACCOUNTS;
    /**
     * 定位
     */
    public  static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Request code the activity passes to Activity.requestPermissions; the activity's result
     * handler does not inspect it.
     */
    public static final int REQUEST_CODE_FOR_PERMISSION = 1011;

    /**
     * Cache of the permission names requested in the manifest, filled on first lookup. An empty
     * set means the set is not yet loaded, so if the lookup fails or the manifest declares
     * nothing, the package query runs again on every call.
     */
    private static final HashSet<String> sPermissions = new HashSet<String>(0);

    public interface OnPermissionListener {
        void onPermission(boolean granted);
    }

    /**
     * 检查权限
     * @return 是否获得权限， true:获取成功 false:获取失败
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkPermission(Context context, String permission) {

        // A permission missing from the manifest cannot be granted, so the system is never asked.
        // For example, checking CAMERA in an app that does not declare it returns false even below
        // M.
        if(!isPermissionRequestedInManifest(context,permission)) {
           return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(permission);
            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    @SuppressLint("WrongConstant")
    private static boolean isAllowStartActivityForService(Context context) {
        // Starting the permission activity from the background is allowed only when both
        // DeviceUtil checks pass; on any other device no dialog is shown.
        if (DeviceUtil.isMIUI() && DeviceUtil.isMIOPSAllowed(context)) {
            return true;
        }
        return false;
    }

    /**
     * 根据manifest检测该权限是否在App中
     */
    public static synchronized boolean isPermissionRequestedInManifest(Context context,String permission) {
        // The method is static synchronized and therefore already holds the class lock that the
        // inner block takes again; the inner isEmpty check runs under that same lock.
        if (sPermissions.isEmpty()) {
            synchronized (ExposedServicePermissionManager.class) {
                Context appContext = context.getApplicationContext();
                if (sPermissions.isEmpty()) {
                    try {
                        // GET_PERMISSIONS is the flag that fills requestedPermissions. Any failure
                        // is swallowed and leaves the set empty, so every permission then reads as
                        // undeclared.
                        PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
                        String permissionNames[] = packageInfo.requestedPermissions;
                        if (permissionNames != null && permissionNames.length > 0) {
                            for (String perName : permissionNames) {
                                sPermissions.add(perName);
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        }

        if (sPermissions.contains(permission)) {
            return true;
        }

        return false;
    }

    /**
     * 请求权限
     * @return 总是返回 true
     */
    public static boolean requestPermission(Context context, String permission, OnPermissionListener listener) {
        // Returns true in every case; the real outcome reaches the caller only through the
        // listener. A null listener means the request is either started silently or dropped.
        boolean allowStartActivityForService = isAllowStartActivityForService(context);
        if (allowStartActivityForService) {
            // The listener must be stored before the activity starts, because the activity's
            // finish reads it, possibly before this method's caller regains control.
            ExposedServicePermissionActivity.sOnPermissionListener = listener;
            ExposedServicePermissionActivity.startActivityForService(context, permission);
        } else if (listener != null) {
            listener.onPermission(false);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(Activity activity, String[] permission, int requestCode) {
        // Below M this does nothing, so onRequestPermissionsResult is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permission, requestCode);
        }
    }
}
