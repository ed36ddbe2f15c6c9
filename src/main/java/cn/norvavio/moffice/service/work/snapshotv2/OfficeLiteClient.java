/*
 * Lets a remote process deliver two notices to a client object through Binder: downloadFileFinish
 * as transaction code 1 and killProcess as code 2. Proxy writes each call as the interface token,
 * an int for the boolean, the message string, then a 0 or 1 flag followed by the Bundle when
 * present. Stub.onTransact reads the same fields in that order and dispatches on the code to the
 * implementation. Both calls are synchronous, and a remote exception comes back through the reply.
 */
package cn.norvavio.moffice.service.work.snapshotv2;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client registered with the v2 snapshot service: told when the plugin download finished and
 * whether the process may stop.
 */
public interface OfficeLiteClient extends IInterface {
    void downloadFileFinish(boolean success, String message, Bundle extras) throws RemoteException;
    void killProcess(boolean allowed, String message, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements OfficeLiteClient {
        /**
         * Shared by proxy and stub; a call whose token differs fails at enforceInterface.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteClient";

        static final class Proxy implements OfficeLiteClient {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void downloadFileFinish(boolean success, String message, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    // The message may be null; Parcel's writeString and readString carry null as
                    // such, so no presence flag is needed.
                    data.writeString(message);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 1 here must match the code 1 branch of onTransact; swapping codes would
                    // deliver one notice as the other.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Reply is recycled before data, both in finally, so the pooled parcels go
                    // back even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void killProcess(boolean allowed, String message, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(allowed ? 1 : 0);
                    data.writeString(message);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 2 selects the killProcess branch on the receiving side.
                    this.remote.transact(2, data, reply, 0);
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
        public static OfficeLiteClient asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local object of another type under the same descriptor is still wrapped in a proxy
            // rather than cast.
            if (localInterface == null || !(localInterface instanceof OfficeLiteClient)) {
                return new Proxy(binder);
            }
            return (OfficeLiteClient) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION answers with the descriptor so the caller can check which
            // interface the binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                boolean success = data.readInt() != 0;
                String message = data.readString();
                Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                downloadFileFinish(success, message, extras);
                // Only reached when the implementation returns normally; the no-exception marker
                // lets the proxy's readException pass.
                reply.writeNoException();
                return true;
            } else if (code == 2) {
                data.enforceInterface(DESCRIPTOR);
                boolean allowed = data.readInt() != 0;
                String message = data.readString();
                Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                killProcess(allowed, message, extras);
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
