/*
 * Delivers a single int status back to the object that asked for a cancel. A caller-side proxy
 * writes the int under transaction 1, after the interface token. In the owning process, the stub
 * checks the token, reads the int and passes it unchanged to the subclass's callback.
 * PDFConverterService.cancelConvert is the call that carries one of these callbacks to the service
 * side.
 */
package cn.norvavio.moffice.service.work.pdfconverter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of a cancel: a PDFConverterTool cancel code.
 */
public interface CancelConverCallback extends IInterface {
    void callback(int state) throws RemoteException;

    abstract class CancelConverCallbackStub extends Binder implements CancelConverCallback {
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.work.pdfconverter.CancelConverCallback";

        static final class CancelConverCallbackProxy implements CancelConverCallback {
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int is written raw, with no null marker, so any value, including a
                    // negative one, reaches the receiver as it is.
                    data.writeInt(state);
                    // Flags 0 make the sender wait until the receiving callback has returned.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows here any exception the receiving onTransact wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public CancelConverCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a same-process binder is used directly, and anything else goes through
         * the proxy.
         */
        public static CancelConverCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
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
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                // Read from the same position the proxy wrote it, right after the token.
                int state = data.readInt();
                callback(state);
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
