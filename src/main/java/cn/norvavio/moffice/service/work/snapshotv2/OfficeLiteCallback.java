/*
 * Carries one call, callback(success, bundle), across processes through Binder. The caller holds a
 * Proxy that flattens the arguments into a Parcel and sends transaction code 1. The receiving
 * process's Stub.onTransact reads the arguments back in the same order and calls its own callback
 * implementation. Stub.asInterface picks the proxy or the local object, so callers use the same
 * interface either way.
 */
package cn.norvavio.moffice.service.work.snapshotv2;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of a v2 snapshot: whether it succeeded, with "inputUri" and on success "outputUri" in the
 * bundle.
 */
public interface OfficeLiteCallback extends IInterface {
    void callback(boolean success, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements OfficeLiteCallback {
        /**
         * Written as the first token of every call and checked by enforceInterface on arrival, so
         * a Parcel meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteCallback";

        static final class Proxy implements OfficeLiteCallback {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void callback(boolean success, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    // A leading 1 or 0 tells the reader whether a Bundle follows, since a null
                    // Bundle cannot be written itself.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous: it waits until the remote callback has
                    // run and the reply is filled.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows here any exception the remote side wrote into the reply.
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
        public static OfficeLiteCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof OfficeLiteCallback)) {
                return new Proxy(binder);
            }
            return (OfficeLiteCallback) localInterface;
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
                data.enforceInterface(DESCRIPTOR);
                boolean success = data.readInt() != 0;
                // Reads in the order the proxy wrote: the success int, then the presence flag,
                // then the Bundle only when that flag is 1.
                Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                callback(success, bundle);
                reply.writeNoException();
                return true;
            } else {
                // Unknown codes go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
