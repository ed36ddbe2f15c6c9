package cn.norvavio.moffice.open.sdk.interf;

import android.os.RemoteException;

/**
 * Answer of an ISnapShotService snapshot.
 */
public interface IOfficeLiteCallback {

    void callback(boolean result) throws RemoteException;
}
