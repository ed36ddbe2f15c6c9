/*
 * Returns a conversion result to the client as an int code plus an optional Bundle, sent together
 * as transaction 1. PDFConverterService.convertToPdf carries one of these callbacks to the service
 * side as a binder, and the service calls it through the proxy. In the client process, the stub
 * unpacks the values and runs the subclass's callback. The proxy writes the int code, then a
 * presence marker, then the bundle, and onTransact must read them in that same order.
 */
package cn.norvavio.moffice.service.work.pdfconverter;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of a conversion: a PDFConverterTool result code, with "inputUri" and "outputUri" in the
 * bundle.
 */
public interface PDFConverterCallback extends IInterface {
    void callback(int returnCode, Bundle info) throws RemoteException;

    abstract class PDFConverterCallbackStub extends Binder implements PDFConverterCallback {
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.work.pdfconverter.PDFConverterCallback";

        static final class PDFConverterCallbackProxy implements PDFConverterCallback {
            private IBinder remote;

            PDFConverterCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void callback(int returnCode, Bundle info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(returnCode);
                    // The Bundle is preceded by a marker int: 1 followed by the bundle's contents,
                    // or a lone 0 for null. This lets the receiver tell a null bundle from an
                    // empty one.
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Blocking call (flags 0): the service side waits until the client's callback
                    // returns.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public PDFConverterCallbackStub() {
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
                return new PDFConverterCallbackProxy(binder);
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
                // The token check comes before any read, so a parcel meant for another interface
                // is rejected before its fields are misread.
                data.enforceInterface(DESCRIPTOR);
                int returnCode = data.readInt();
                // A 0 marker yields a null info, so callback implementations must accept a null
                // bundle.
                Bundle info = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                callback(returnCode, info);
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
