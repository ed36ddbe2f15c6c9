/*
 * Defines a Binder callback that delivers an int return code and an optional Bundle, with its stub
 * and proxy. The proxy writes the interface token, the code, a presence flag and the Bundle, then
 * sends transaction 1 and waits for the reply. The stub's onTransact reads these in the same order
 * and calls the implementer's callback. asInterface returns the local object for a binder in the
 * same process and a new proxy otherwise.
 */
package cn.norvavio.moffice.service.exposed.imageconverterpdf;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ImageConverterPdfCallback extends IInterface {
    void callback(int returnCode, Bundle info) throws RemoteException;

    abstract class ImageConverterPdfCallbackStub extends Binder implements ImageConverterPdfCallback {

        static final class ImageConverterPdfCallbackProxy implements ImageConverterPdfCallback {
            /**
             * All proxies of this type share this field; the proxy calls it only when transact
             * returns false and the field is non-null.
             */
            public static ImageConverterPdfCallback defaultImpl;

            private IBinder remote;

            ImageConverterPdfCallbackProxy(IBinder binder) {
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
                    data.writeInterfaceToken("cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfCallback");
                    data.writeInt(returnCode);
                    // The flag lets the receiver rebuild null: with info null only 0 is written,
                    // and the stub then passes null instead of reading a Bundle.
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 1 must match the code the stub's onTransact accepts for callback.
                    if (this.remote.transact(1, data, reply, 0) || ImageConverterPdfCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        ImageConverterPdfCallbackStub.getDefaultImpl().callback(returnCode, info);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public ImageConverterPdfCallbackStub() {
            // Registering this object under the descriptor makes queryLocalInterface return it, so
            // in-process callers skip parceling.
            attachInterface(this, "cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfCallback");
        }

        public static ImageConverterPdfCallback getDefaultImpl() {
            return ImageConverterPdfCallbackProxy.defaultImpl;
        }

        public static ImageConverterPdfCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfCallback");
            if (localInterface == null || !(localInterface instanceof ImageConverterPdfCallback)) {
                return new ImageConverterPdfCallbackProxy(binder);
            }
            return (ImageConverterPdfCallback) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                // Unknown codes go to Binder.onTransact; INTERFACE_TRANSACTION is answered with
                // the descriptor below.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfCallback");
                return true;
            }
            data.enforceInterface("cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfCallback");
            // Java evaluates arguments left to right, so the return code is read before the
            // presence flag, matching the proxy's write order.
            callback(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }
    }
}
