/*
 * Defines a Binder callback that delivers an int return code and an optional Bundle;
 * PDFConverterService's convertToPdf accepts this callback type. The proxy sends the code, a
 * presence flag and the Bundle as transaction 1 and waits for the reply. The stub's onTransact
 * reads them in that same order and calls the implementer's callback. asInterface returns the
 * local object for an in-process binder and a proxy otherwise.
 */
package cn.norvavio.moffice.service.exposed.pdfconverter;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PDFConverterCallback extends IInterface {
    void callback(int returnCode, Bundle info) throws RemoteException;

    abstract class PDFConverterCallbackStub extends Binder implements PDFConverterCallback {
        public PDFConverterCallbackStub() {
            // Registration under the descriptor lets queryLocalInterface return this object for
            // same-process callers.
            attachInterface(this, "cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterCallback");
        }

        public static PDFConverterCallback getDefaultImpl() {
            return PDFConverterCallbackProxy.defaultImpl;
        }

        public static PDFConverterCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterCallback");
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
            if (code != 1) {
                // Codes other than 1 and INTERFACE_TRANSACTION fall through to Binder.onTransact.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterCallback");
                return true;
            }
            data.enforceInterface("cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterCallback");
            // A flag of 0 yields a null Bundle without reading further. Arguments are read left to
            // right, so the return code comes first.
            callback(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }

        static final class PDFConverterCallbackProxy implements PDFConverterCallback {
            /**
             * Static, so one fallback serves every proxy of this type; the proxy uses it only when
             * transact returns false.
             */
            public static PDFConverterCallback defaultImpl;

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
                    data.writeInterfaceToken("cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterCallback");
                    data.writeInt(returnCode);
                    // For example, info null writes just 0, and the stub then passes null to
                    // callback.
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // readException rethrows an exception the stub wrote instead of the
                    // no-exception marker.
                    if (this.remote.transact(1, data, reply, 0) || PDFConverterCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        PDFConverterCallbackStub.getDefaultImpl().callback(returnCode, info);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
