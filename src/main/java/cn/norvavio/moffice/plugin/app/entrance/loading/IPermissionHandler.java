package cn.norvavio.moffice.plugin.app.entrance.loading;

import android.content.Intent;

/**
 * Asks for a permission and reports the answer through the callbacks set on it. The activity
 * passes its permission and activity results on.
 */
public interface IPermissionHandler {
    boolean isNeedStoragePermission();

    boolean isPermissionGranted();

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Returns false if nothing needed doing, true if a request was started.
     */
    boolean requestPermission();

    void setOnDismissRequestCallback(Runnable dismissCallback);

    void setOnPermissionDeniedCallback(Runnable permissionDeniedCallback);

    void setOnPermissionGrantedCallback(Runnable permissionGrantedCallback);
}
