/*
 * Binder interface through which a client asks another process to turn the document at one path
 * into a PDF at another, to cancel that work, to stop all of it or to tear the service down. Each
 * method has its own transaction code, 1 to 4 in declaration order; the proxy writes the token and
 * arguments under that code and the stub's onTransact reads them back in the same order and calls
 * the service's own method. Results do not come in the reply: convertToPdf answers through a
 * PDFConverterCallback and cancelConvert through a CancelConverCallback, each passed as a binder.
 */
package cn.norvavio.moffice.service.miexposed.pdfconverter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Converts a document at a path to a PDF at another path, and cancels or stops that work.
 */
public interface PDFConverterService extends IInterface {
    void convertToPdf(String inputFilePath, String outputFilePath, PDFConverterCallback callback) throws RemoteException;
    void cancelConvert(CancelConverCallback callback) throws RemoteException;
    void stopAll() throws RemoteException;
    void destory() throws RemoteException;

    abstract class Stub extends Binder implements PDFConverterService {
        /**
         * Token written by every proxy method and checked for every code in onTransact; a client
         * and service with different strings fail with SecurityException.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.miexposed.pdfconverter.PDFConverterService";

        static final class Proxy implements PDFConverterService {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void convertToPdf(String inputFilePath, String outputFilePath, PDFConverterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Input path first, then output path; onTransact reads them in this order, so
                    // swapping either side swaps the files.
                    data.writeString(inputFilePath);
                    data.writeString(outputFilePath);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Two-way call: the client waits only until convertToPdf returns in the
                    // service, and any outcome must come through the callback, since the reply
                    // carries none.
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
                    // Code 2; a null callback is sent as a null binder and reaches cancelConvert
                    // as null.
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
                    // Code 3 carries only the token.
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
                    // Code 4, token only; the wire uses the code, not the method name.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // attachInterface lets asInterface return this stub itself inside the same process, so
            // calls skip parceling.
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
                return new Proxy(binder);
            }
            return (PDFConverterService) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the descriptor query before any token check, as it carries none.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                String inputFilePath = data.readString();
                String outputFilePath = data.readString();
                // A null binder from the proxy becomes a null callback here, since asInterface
                // returns null for null.
                PDFConverterCallback callback = PDFConverterCallback.Stub.asInterface(data.readStrongBinder());
                convertToPdf(inputFilePath, outputFilePath, callback);
                reply.writeNoException();
                return true;
            } else if (code == 2) {
                data.enforceInterface(DESCRIPTOR);
                CancelConverCallback callback = CancelConverCallback.Stub.asInterface(data.readStrongBinder());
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
            } else {
                // Codes other than 1 to 4 fall back to Binder's handling.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
