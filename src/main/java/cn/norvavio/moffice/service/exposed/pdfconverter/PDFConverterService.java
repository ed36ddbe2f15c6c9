/*
 * Defines the Binder interface of a PDF conversion service, with its stub and proxy. It has four
 * calls: convert a Uri, cancel, stop all and destroy. Each proxy method writes the interface token
 * and its arguments, sends its transaction code and waits for the reply. It calls a process-wide
 * default implementation instead only when transact returns false. The stub's onTransact checks
 * the token, rebuilds the arguments and calls the implementer's method, turning callback binders
 * back into PDFConverterCallback or CancelConverCallback objects through those types' asInterface.
 */
package cn.norvavio.moffice.service.exposed.pdfconverter;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PDFConverterService extends IInterface {
    void cancelConvert(CancelConverCallback callback) throws RemoteException;

    void convertToPdf(Uri uri, PDFConverterCallback callback) throws RemoteException;

    void destory() throws RemoteException;

    void stopAll() throws RemoteException;

    abstract class PDFConverterServiceStub extends Binder implements PDFConverterService {
        /**
         * Every proxy call sends this as the interface token, and enforceInterface checks it
         * before each of the four calls is dispatched.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterService";
        /**
         * The codes are convertToPdf 1, cancelConvert 2, stopAll 3 and destory 4.
         */
        static final int TRANSACTION_cancelConvert = 2;
        static final int TRANSACTION_convertToPdf = 1;
        static final int TRANSACTION_destory = 4;
        static final int TRANSACTION_stopAll = 3;

        static final class PDFConverterServiceProxy implements PDFConverterService {
            /**
             * Static fallback shared by all proxies of this service; setDefaultImpl assigns it
             * once.
             */
            public static PDFConverterService defaultImpl;

            private IBinder remote;

            PDFConverterServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void convertToPdf(Uri uri, PDFConverterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag precedes the Uri, so a null Uri travels as a single 0 and
                    // comes back as null.
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Only the callback's binder crosses the process. A null callback writes a
                    // null binder, which the stub's asInterface turns back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // readException rethrows any exception the remote stub wrote; the reply has no
                    // return value to read.
                    if (this.remote.transact(TRANSACTION_convertToPdf, data, reply, 0) || PDFConverterServiceStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        PDFConverterServiceStub.getDefaultImpl().convertToPdf(uri, callback);
                    }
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
                    // As in convertToPdf, the callback travels as its binder, and the stub wraps
                    // it through CancelConverCallback's asInterface.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (this.remote.transact(TRANSACTION_cancelConvert, data, reply, 0) || PDFConverterServiceStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        PDFConverterServiceStub.getDefaultImpl().cancelConvert(callback);
                    }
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
                    // stopAll and destory send only the interface token, so the stub reads no
                    // arguments for codes 3 and 4.
                    if (this.remote.transact(TRANSACTION_stopAll, data, reply, 0) || PDFConverterServiceStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        PDFConverterServiceStub.getDefaultImpl().stopAll();
                    }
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
                    if (this.remote.transact(TRANSACTION_destory, data, reply, 0) || PDFConverterServiceStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        PDFConverterServiceStub.getDefaultImpl().destory();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public PDFConverterServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PDFConverterService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process queryLocalInterface returns the registered stub, so calls skip
            // parceling entirely.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof PDFConverterService)) {
                return new PDFConverterServiceProxy(binder);
            }
            return (PDFConverterService) localInterface;
        }

        public static boolean setDefaultImpl(PDFConverterService impl) {
            // A second non-null registration throws IllegalStateException; passing null returns
            // false and changes nothing.
            if (PDFConverterServiceProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                PDFConverterServiceProxy.defaultImpl = impl;
                return true;
            }
        }

        public static PDFConverterService getDefaultImpl() {
            return PDFConverterServiceProxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is handled after this block. Codes 2 to 4 each check the token and call their
            // method, then share the empty success reply written below.
            if (code != TRANSACTION_convertToPdf) {
                if (code == TRANSACTION_cancelConvert) {
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface gives a proxy for a callback from another process and the object
                    // itself for an in-process one.
                    cancelConvert(CancelConverCallback.CancelConverCallbackStub.asInterface(data.readStrongBinder()));
                } else if (code == TRANSACTION_stopAll) {
                    data.enforceInterface(DESCRIPTOR);
                    stopAll();
                } else if (code == TRANSACTION_destory) {
                    data.enforceInterface(DESCRIPTOR);
                    destory();
                } else if (code != INTERFACE_TRANSACTION) {
                    // Codes this service does not define go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
                } else {
                    // interface descriptor query
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // The no-exception marker lets the proxy's readException return normally.
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            Uri uri = null;
            // The proxy wrote 0 for a null Uri, so uri stays null here and nothing more is read
            // for it.
            if (data.readInt() != 0) {
                uri = Uri.CREATOR.createFromParcel(data);
            }
            // The callback binder is read after the Uri, matching the proxy's write order.
            convertToPdf(uri, PDFConverterCallback.PDFConverterCallbackStub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }
    }
}
