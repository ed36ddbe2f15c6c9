/*
 * Defines a Binder callback that carries a single int state, with its stub and proxy. The proxy
 * writes the interface token and the state, sends transaction 1 and waits. The stub checks the
 * token, reads the int, calls the implementer's callback and then writes an empty success reply.
 * asInterface gives in-process callers the local object and remote callers a proxy.
 */
package cn.norvavio.moffice.service.exposed.pdfconverter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CancelConverCallback extends IInterface {
    void callback(int state) throws RemoteException;

    abstract class CancelConverCallbackStub extends Binder implements CancelConverCallback {

        static final class CancelConverCallbackProxy implements CancelConverCallback {
            /**
             * Static fallback shared by all proxies of this type, called only when transact
             * returns false.
             */
            public static CancelConverCallback defaultImpl;

            private IBinder remote;

            CancelConverCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void callback(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.norvavio.moffice.service.exposed.pdfconverter.CancelConverCallback");
                    data.writeInt(state);
                    // If transact returns true, or no fallback is set, readException rethrows any
                    // exception written by the remote stub; the reply carries nothing else.
                    if (this.remote.transact(1, data, reply, 0) || CancelConverCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CancelConverCallbackStub.getDefaultImpl().callback(state);
                    }
                } finally {
                    // Both parcels are recycled even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public CancelConverCallbackStub() {
            attachInterface(this, "cn.norvavio.moffice.service.exposed.pdfconverter.CancelConverCallback");
        }

        public static CancelConverCallback getDefaultImpl() {
            return CancelConverCallbackProxy.defaultImpl;
        }

        public static CancelConverCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A null local interface, or one of another type, means the binder is wrapped in a
            // proxy that reaches it through transact.
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.exposed.pdfconverter.CancelConverCallback");
            if (localInterface == null || !(localInterface instanceof CancelConverCallback)) {
                return new CancelConverCallbackProxy(binder);
            }
            return (CancelConverCallback) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("cn.norvavio.moffice.service.exposed.pdfconverter.CancelConverCallback");
                return true;
            }
            // enforceInterface rejects a parcel whose token does not match this descriptor before
            // any argument is read.
            data.enforceInterface("cn.norvavio.moffice.service.exposed.pdfconverter.CancelConverCallback");
            callback(data.readInt());
            reply.writeNoException();
            return true;
        }
    }
}
