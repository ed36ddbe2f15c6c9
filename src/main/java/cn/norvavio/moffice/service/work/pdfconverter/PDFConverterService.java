/*
 * Defines the Binder contract between a PDF conversion client and the service that implements it,
 * with each of the five operations bound to a fixed transaction code: 1 convertToPdf, 2
 * cancelConvert, 3 stopAll, 4 destory, 5 deleteTempFile. The client's proxy packs the arguments
 * after the interface token and blocks until the service returns. The service's stub checks the
 * token, unpacks the arguments in the same order and dispatches to the subclass. Results of a
 * conversion or a cancel can only come back through the PDFConverterCallback or
 * CancelConverCallback binder passed in; the reply itself only reports a normal return or an
 * exception.
 */
package cn.norvavio.moffice.service.work.pdfconverter;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Export service of the work flavour: converts a document URI to PDF, cancels, stops, and deletes
 * its temporary files.
 */
public interface PDFConverterService extends IInterface {
    void convertToPdf(Uri input, Bundle extra, PDFConverterCallback callback) throws RemoteException;
    void cancelConvert(CancelConverCallback callback) throws RemoteException;
    void stopAll() throws RemoteException;
    void destory() throws RemoteException;
    void deleteTempFile() throws RemoteException;

    abstract class PDFConverterServiceStub extends Binder implements PDFConverterService {
        /**
         * Written as the token of every outgoing call and registered by attachInterface.
         * enforceInterface compares incoming tokens against it, and INTERFACE_TRANSACTION answers
         * with it.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.work.pdfconverter.PDFConverterService";

        static final class PDFConverterServiceProxy implements PDFConverterService {
            private IBinder remote;

            PDFConverterServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void convertToPdf(Uri input, Bundle extra, PDFConverterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The Uri and the Bundle each get a 1/0 presence marker, so a null is sent as
                    // a lone 0 and read back as null.
                    if (input != null) {
                        data.writeInt(1);
                        input.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (extra != null) {
                        data.writeInt(1);
                        extra.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The callback goes last, after both parcelables. The stub reads in the same
                    // order, so reordering either side would shift every following field.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Code 1 selects convertToPdf on the stub. Flags 0 keep the caller blocked
                    // until the service's method returns, not until the conversion result arrives
                    // through the callback.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void cancelConvert(CancelConverCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Code 2 routes to cancelConvert on the stub, and only the callback binder is
                    // sent with it.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void stopAll() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // stopAll, destory and deleteTempFile send nothing but the token and differ
                    // only in their codes: 3, 4 and 5.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void destory() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void deleteTempFile() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public PDFConverterServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a same-process binder is used directly, and anything else goes through
         * the proxy.
         */
        public static PDFConverterService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof PDFConverterService)) {
                return new PDFConverterServiceProxy(binder);
            }
            return (PDFConverterService) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered before any token check, so a caller can learn the
            // descriptor without already knowing it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                // Example: a call with a Uri and a null extra arrives as token, 1, Uri, 0, binder.
                // The two readInt calls pick up the markers 1 and 0, so input is built and extra
                // stays null.
                Uri input = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                Bundle extra = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                // The received binder becomes a PDFConverterCallback through that type's
                // asInterface, which gives a proxy when the client is in another process and a
                // null when no callback was sent.
                PDFConverterCallback callback = PDFConverterCallback.PDFConverterCallbackStub.asInterface(data.readStrongBinder());
                convertToPdf(input, extra, callback);
                reply.writeNoException();
                return true;
            } else if (code == 2) {
                data.enforceInterface(DESCRIPTOR);
                // Same unwrapping as code 1, but as a CancelConverCallback.
                CancelConverCallback callback = CancelConverCallback.CancelConverCallbackStub.asInterface(data.readStrongBinder());
                cancelConvert(callback);
                reply.writeNoException();
                return true;
            } else if (code == 3) {
                data.enforceInterface(DESCRIPTOR);
                stopAll();
                reply.writeNoException();
                return true;
            } else if (code == 4) {
                data.enforceInterface(DESCRIPTOR);
                destory();
                reply.writeNoException();
                return true;
            } else if (code == 5) {
                data.enforceInterface(DESCRIPTOR);
                deleteTempFile();
                reply.writeNoException();
                return true;
            } else {
                // Any other code goes to Binder.onTransact, which returns false for codes it
                // doesn't know.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
