/*
 * Binder interface for turning a list of image URIs into a PDF in another process. A client gets
 * the binder, wraps it with asInterface and calls through the proxy, which packs the arguments
 * into a Parcel under transaction code 1 or 2. The service subclasses the stub, whose onTransact
 * unpacks them in the same order and calls its own imageConverterPdf or stopAll. The result comes
 * back through the callback binder, not in the reply.
 */
package cn.norvavio.moffice.service.exposed.imageconverterpdf;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Turns pictures, one page each, into one PDF answered through ImageConverterPdfCallback.
 */
public interface ImageConverterPdfService extends IInterface {
    void imageConverterPdf(List<Uri> imgFiles, int source, ImageConverterPdfCallback callback) throws RemoteException;
    void stopAll() throws RemoteException;

    abstract class ImageConverterPdfServiceStub extends Binder implements ImageConverterPdfService {
        /**
         * Sent as the interface token by the proxy and checked by enforceInterface in onTransact,
         * so both ends must carry the same string.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfService";

        static final class ImageConverterPdfServiceProxy implements ImageConverterPdfService {
            private IBinder remote;

            ImageConverterPdfServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void imageConverterPdf(List<Uri> imgFiles, int source, ImageConverterPdfCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null list is written as a length of -1, which createTypedArrayList turns
                    // back into null on the service side.
                    data.writeTypedList(imgFiles);
                    data.writeInt(source);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make a two-way call: the client thread waits until the service's
                    // onTransact has returned, and readException then rethrows any exception the
                    // service wrote into the reply.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so both parcels go back to the pool even when transact
                    // or readException throws.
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
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public ImageConverterPdfServiceStub() {
            // attachInterface lets queryLocalInterface return this object, which is how
            // asInterface skips the proxy within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a same-process binder is used directly, and anything else goes through
         * the proxy.
         */
        public static ImageConverterPdfService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof ImageConverterPdfService)) {
                return new ImageConverterPdfServiceProxy(binder);
            }
            return (ImageConverterPdfService) localInterface;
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
                // Fields are read in the order the proxy wrote them: list, int, binder; changing
                // one side alone shifts every later read.
                List<Uri> imgFiles = data.createTypedArrayList(Uri.CREATOR);
                int source = data.readInt();
                ImageConverterPdfCallback callback = ImageConverterPdfCallback.ImageConverterPdfCallbackStub.asInterface(data.readStrongBinder());
                imageConverterPdf(imgFiles, source, callback);
                reply.writeNoException();
                return true;
            } else if (code == 2) {
                data.enforceInterface(DESCRIPTOR);
                stopAll();
                reply.writeNoException();
                return true;
            } else {
                // Codes other than 1 and 2 go to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
