/*
 * Carries a single yes-or-no answer over Binder to the process that created the callback object. A
 * caller holds a Proxy, whose callback packs the flag into a Parcel and sends transaction 1. In
 * the owning process, Stub.onTransact checks the interface token, reads the flag back and runs the
 * subclass's callback. Both sides must agree on the descriptor string and on code 1: the token is
 * verified on arrival and the code picks the branch.
 */
package cn.norvavio.moffice.service.miexposed.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of a permission request: granted or not.
 */
public interface RequestPermissionCallback extends IInterface {
    void callback(boolean granted) throws RemoteException;

    abstract class Stub extends Binder implements RequestPermissionCallback {
        /**
         * Interface token written first by every proxy call and checked by enforceInterface on
         * arrival. It is also the key attachInterface registers, which is how asInterface finds a
         * same-process Stub.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.miexposed.permission.RequestPermissionCallback";

        static final class Proxy implements RequestPermissionCallback {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void callback(boolean granted) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A boolean travels as an int, 1 for true and 0 for false; the receiver treats
                    // any nonzero value as true.
                    data.writeInt(granted ? 1 : 0);
                    // Flags 0 make this a blocking call, so the caller waits until the remote
                    // callback has returned.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows on this side any exception that the remote onTransact wrote into
                    // the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a same-process binder is used directly, and anything else goes through
         * the proxy.
         */
        public static RequestPermissionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof RequestPermissionCallback)) {
                return new Proxy(binder);
            }
            return (RequestPermissionCallback) localInterface;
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
                // A token that doesn't match throws here, before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                boolean granted = data.readInt() != 0;
                callback(granted);
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
