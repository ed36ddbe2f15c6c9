/*
 * Defines a three-call Binder interface and its two sides: snapshot as code 1, setSnapshotClient
 * as code 2 and killProcess as code 3. A caller passes an OfficeLiteCallback object with a
 * document Uri, a size type string and an optional Bundle. The callback travels as a binder, so
 * the receiving side gets a proxy it can call back into the caller's process with the result.
 * setSnapshotClient hands over an OfficeLiteClient the same way. Each proxy method writes its
 * arguments in a fixed order that the matching onTransact branch reads back.
 */
package cn.norvavio.moffice.service.work.snapshotv2;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Snapshot service v2: a document URI in, the picture answered through OfficeLiteCallback; a
 * registered OfficeLiteClient hears of plugin downloads and process stops.
 */
public interface OfficeLiteService extends IInterface {
    void snapshot(OfficeLiteCallback callback, Uri docUri, String sizeType, Bundle bundle) throws RemoteException;
    void setSnapshotClient(OfficeLiteClient client) throws RemoteException;
    void killProcess(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements OfficeLiteService {
        /**
         * Token written at the head of every call and enforced by each branch of onTransact.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteService";

        static final class Proxy implements OfficeLiteService {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void snapshot(OfficeLiteCallback callback, Uri docUri, String sizeType, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder goes into the Parcel; a null callback is written
                    // as a null binder and arrives as null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Uri and Bundle each get a 1 or 0 marker so the receiver can tell an absent
                    // value from a present one.
                    if (docUri != null) {
                        data.writeInt(1);
                        docUri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(sizeType);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Blocks until the remote snapshot method returns; the result is delivered
                    // through the callback, while this reply carries only the exception status.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setSnapshotClient(OfficeLiteClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Passes the client's binder so the receiving side can call the client's
                    // methods in this process.
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void killProcess(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 3 maps to the killProcess branch; the three codes must stay aligned
                    // between Proxy and onTransact.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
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
        public static OfficeLiteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof OfficeLiteService)) {
                return new Proxy(binder);
            }
            return (OfficeLiteService) localInterface;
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
                // Turns the received binder back into a callback: the caller's own object when in
                // the same process, otherwise a proxy; a null binder gives null.
                OfficeLiteCallback callback = OfficeLiteCallback.Stub.asInterface(data.readStrongBinder());
                // Reads follow the write order exactly: callback, Uri marker and Uri, size type,
                // Bundle marker and Bundle; any change on one side must be mirrored on the other.
                Uri docUri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                String sizeType = data.readString();
                Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                snapshot(callback, docUri, sizeType, bundle);
                reply.writeNoException();
                return true;
            } else if (code == 2) {
                data.enforceInterface(DESCRIPTOR);
                // Same conversion for the client binder; null stays null.
                OfficeLiteClient client = OfficeLiteClient.Stub.asInterface(data.readStrongBinder());
                setSnapshotClient(client);
                reply.writeNoException();
                return true;
            } else if (code == 3) {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                killProcess(bundle);
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
