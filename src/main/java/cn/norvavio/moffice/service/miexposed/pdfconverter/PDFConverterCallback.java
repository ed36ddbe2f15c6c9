/*
 * Binder callback through which the converter service hands a client the int result of a
 * path-to-path conversion. A client implements callback in a stub subclass and sends it with
 * convertToPdf; the service side gets a proxy from asInterface, and each call writes the token and
 * the code into a Parcel under transaction code 1, which the stub's onTransact reads back and
 * passes to callback.
 */
package cn.norvavio.moffice.service.miexposed.pdfconverter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of a path-to-path conversion: a PDFConverterTool result code.
 */
public interface PDFConverterCallback extends IInterface {
    void callback(int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements PDFConverterCallback {
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.miexposed.pdfconverter.PDFConverterCallback";

        static final class Proxy implements PDFConverterCallback {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void callback(int returnCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(returnCode);
                    // Two-way: the caller blocks until the client's callback returns, so slow work
                    // in callback holds the calling thread.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally frees both parcels even if the client process has died
                    // and transact throws.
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
        public static PDFConverterCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof PDFConverterCallback)) {
                return new Proxy(binder);
            }
            return (PDFConverterCallback) localInterface;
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
                // A mismatched token throws SecurityException and callback is not called.
                data.enforceInterface(DESCRIPTOR);
                int returnCode = data.readInt();
                callback(returnCode);
                // Lets readException on the calling side return normally.
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
