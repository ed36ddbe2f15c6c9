/*
 * Defines a Binder interface that returns an IBinder for a string name, together with its stub and
 * proxy. A caller wraps a received IBinder with asInterface. In the same process it gets the
 * registered local object; otherwise it gets a proxy that writes the interface token and the name
 * into a Parcel and sends transaction code 1. The stub's onTransact reads these back, calls the
 * implementer's queryBinder and writes the resulting binder into the reply. A static default
 * implementation, set at most once, is called by the proxy when transact returns false.
 */
package cn.norvavio.moffice.service.exposed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface QueryBinderService extends IInterface {
    IBinder queryBinder(String name) throws RemoteException;

    abstract class QueryBinderStub extends Binder implements QueryBinderService {
        /**
         * Written as the interface token by the proxy and checked by enforceInterface in the stub,
         * so both sides must use this exact string.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.exposed.QueryBinderService";
        static final int TRANSACTION_queryBinder = 1;

        static final class QueryBinderProxy implements QueryBinderService {
            /**
             * Static, so every proxy in the process shares it; in this file only setDefaultImpl
             * assigns it.
             */
            public static QueryBinderService defaultImpl;

            private IBinder remote;

            QueryBinderProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder queryBinder(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // When transact returns false and a default implementation exists, the call is
                    // handed to it. Otherwise readException rethrows any exception the remote side
                    // wrote, and only then is the binder read.
                    if (this.remote.transact(TRANSACTION_queryBinder, data, reply, 0) || QueryBinderStub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readStrongBinder();
                    }
                    return QueryBinderStub.getDefaultImpl().queryBinder(name);
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }
        }

        public QueryBinderStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static QueryBinderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof QueryBinderService)) {
                return new QueryBinderProxy(binder);
            }
            return (QueryBinderService) localInterface;
        }

        public static boolean setDefaultImpl(QueryBinderService defaultImpl) {
            // A second non-null registration throws; a null argument returns false and leaves the
            // field unset.
            if (QueryBinderProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (defaultImpl == null) {
                return false;
            } else {
                QueryBinderProxy.defaultImpl = defaultImpl;
                return true;
            }
        }

        public static QueryBinderService getDefaultImpl() {
            return QueryBinderProxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_queryBinder) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            IBinder queryBinder = queryBinder(data.readString());
            // The no-exception marker goes first so the proxy's readException and readStrongBinder
            // consume the reply in the same order.
            reply.writeNoException();
            reply.writeStrongBinder(queryBinder);
            return true;
        }
    }
}
