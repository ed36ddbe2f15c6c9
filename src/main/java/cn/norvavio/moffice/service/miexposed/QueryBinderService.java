/*
 * Binder interface for getting a further service binder by task name. The proxy writes the name
 * under transaction code 1 and reads an IBinder back from the reply; the stub's onTransact reads
 * the name, calls queryBinder and writes the result after the no-exception marker. The client then
 * wraps the returned binder with the asInterface of the matching interface.
 */
package cn.norvavio.moffice.service.miexposed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Looks up one of the service's binders by task name (BinderTaskNameConstant).
 */
public interface QueryBinderService extends IInterface {
    IBinder queryBinder(String name) throws RemoteException;

    abstract class Stub extends Binder implements QueryBinderService {
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.miexposed.QueryBinderService";

        static final class Proxy implements QueryBinderService {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final IBinder queryBinder(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // Flags 0 block the caller until queryBinder has returned in the service.
                    this.remote.transact(1, data, reply, 0);
                    // Must come before readStrongBinder, since the service writes the exception
                    // marker ahead of the binder.
                    reply.readException();
                    // Null when the service's queryBinder returned null, so check it before
                    // wrapping.
                    return reply.readStrongBinder();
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
        public static QueryBinderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof QueryBinderService)) {
                return new Proxy(binder);
            }
            return (QueryBinderService) localInterface;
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
                // A null name from the client arrives here as null.
                String name = data.readString();
                IBinder result = queryBinder(name);
                reply.writeNoException();
                // The binder goes after writeNoException, matching the proxy's read order.
                reply.writeStrongBinder(result);
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
