/*
 * Lets a client hand its own RequestPermissionCallback to the process that implements
 * requestPermisson, so that process can answer through it. The proxy writes the callback as a
 * strong binder under transaction 1. The stub reads that binder and turns it back into a
 * RequestPermissionCallback through Stub.asInterface: a direct object when both ends share a
 * process, a proxy otherwise. It then passes the callback to the subclass's requestPermisson. This
 * call's reply only signals a normal return or an exception, so the permission answer can only
 * come back through the callback's own transaction.
 */
package cn.norvavio.moffice.service.miexposed.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Asks this app for the storage permission on behalf of a client.
 */
public interface RequestPermissionService extends IInterface {
    void requestPermisson(RequestPermissionCallback callback) throws RemoteException;

    abstract class RequestPermissionServiceStub extends Binder implements RequestPermissionService {
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.miexposed.permission.RequestPermissionService";

        static final class RequestPermissionServiceProxy implements RequestPermissionService {
            private IBinder remote;

            RequestPermissionServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void requestPermisson(RequestPermissionCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, and the stub side's asInterface
                    // turns that back into a null callback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Blocks until the stub's requestPermisson returns, since flags are 0.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public RequestPermissionServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a same-process binder is used directly, and anything else goes through
         * the proxy.
         */
        public static RequestPermissionService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof RequestPermissionService)) {
                return new RequestPermissionServiceProxy(binder);
            }
            return (RequestPermissionService) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                // Rejects a parcel whose leading token is not this descriptor before the binder is
                // read.
                data.enforceInterface(DESCRIPTOR);
                // Wrapping the binder with the callback's asInterface lets the implementation
                // answer without knowing whether the client lives in this process or another.
                RequestPermissionCallback callback = RequestPermissionCallback.Stub.asInterface(data.readStrongBinder());
                requestPermisson(callback);
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
