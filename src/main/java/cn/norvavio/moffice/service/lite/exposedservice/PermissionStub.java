/*
 * Builds the same storage-permission binder stub as NewPermissionStub, but against the
 * RequestPermissionService and RequestPermissionCallback types of the miexposed package. The stub
 * is created lazily and cached. A caller that already holds WRITE_EXTERNAL_STORAGE gets true
 * straight away, and any other caller gets the result of an ExposedServicePermissionManager
 * request later.
 */
package cn.norvavio.moffice.service.lite.exposedservice;

import android.Manifest;
import android.content.Context;
import android.os.RemoteException;

import cn.norvavio.moffice.service.lite.permission.ExposedServicePermissionManager;
import cn.norvavio.moffice.service.miexposed.permission.RequestPermissionCallback;
import cn.norvavio.moffice.service.miexposed.permission.RequestPermissionService;

public class PermissionStub {
    /**
     * Built on first use and then returned on every later call, so all clients bound through this
     * object share it.
     */
    private RequestPermissionService.RequestPermissionServiceStub mRequestPermissionService;
    private Context mContext;

    public PermissionStub(Context context) {
        mContext = context;
    }

    public RequestPermissionService.RequestPermissionServiceStub getRequestPermissionStub() {
        if (mRequestPermissionService == null) {
            mRequestPermissionService = new RequestPermissionService.RequestPermissionServiceStub() {
                @Override
                public void requestPermisson(final RequestPermissionCallback callback) throws RemoteException {
                    // The check runs for each call, so a permission granted earlier skips the
                    // request and answers true.
                    if (!ExposedServicePermissionManager.checkPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ExposedServicePermissionManager.requestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, new ExposedServicePermissionManager.OnPermissionListener() {
                            @Override
                            public void onPermission(boolean isPermission) {
                                try {
                                    callback.callback(isPermission);
                                } catch (RemoteException e) {
                                    // Delivery errors from the listener are only printed; the
                                    // request itself has already completed.
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        callback.callback(true);
                    }
                }
            };
        }

        return mRequestPermissionService;
    }
}
