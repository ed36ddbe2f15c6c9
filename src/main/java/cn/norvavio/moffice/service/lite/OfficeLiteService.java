/*
 * Binder contract for asking a remote service to run snapshot with a callback and three strings,
 * which MOfficeLiteService implements through Stub. Proxy writes the token, the callback binder
 * and the strings, then sends transaction 1. Stub.onTransact reads them back in the same order and
 * calls snapshot, converting the binder with OfficeLiteCallback.Stub.asInterface. A default set
 * once through setDefaultImpl handles calls whose transaction the remote end does not handle, and
 * Default is a no-op.
 */
package cn.norvavio.moffice.service.lite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OfficeLiteService extends IInterface {

    public static abstract  class Stub extends Binder implements OfficeLiteService{
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.lite.OfficeLiteService";
        static final int TRANSACTION_snapshot = 1;

        static class Proxy implements OfficeLiteService {

            /**
             * Used only when transact returns false. It can be assigned only once, through
             * setDefaultImpl.
             */
            public static OfficeLiteService sDefaultImpl;

            private IBinder mRemote;
            Proxy(IBinder binder){
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder(){
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void snapshot(OfficeLiteCallback callback, String source, String dest, String extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback travels as a null binder and comes out as null after
                    // asInterface on the receiving side.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The three strings must be written in the same order in which onTransact
                    // reads them.
                    data.writeString(source);
                    data.writeString(dest);
                    data.writeString(extras);
                    // Flags 0 blocks the caller until the remote snapshot returns.
                    // MOfficeLiteService returns right after queuing its work, so the outcome
                    // arrives later through the callback.
                    if (!this.mRemote.transact(TRANSACTION_snapshot, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().snapshot(callback, source, dest, extras);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OfficeLiteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof OfficeLiteService) {
                return (OfficeLiteService) localInterface;
            }
            return new Proxy(binder);
        }

        public static OfficeLiteService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(OfficeLiteService impl) {
            // Once a default is stored, any further call throws, even with null. Before that, null
            // returns false and stores nothing.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_snapshot){
                if (code == INTERFACE_TRANSACTION){
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Java evaluates arguments left to right, so the three readString calls take source,
            // dest and extras in the order Proxy wrote them. The callback binder becomes a local
            // object, a Proxy, or null.
            snapshot(OfficeLiteCallback.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString(), data.readString());
            reply.writeNoException();
            return true;
        }
    }

    void snapshot(OfficeLiteCallback callback, String source, String dest, String extras) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null, so it cannot be sent across processes.
     */
    class Default implements OfficeLiteService {

        @Override
        public IBinder asBinder(){
            return null;
        }

        @Override
        public void snapshot(OfficeLiteCallback callback, String source, String dest, String extras) throws RemoteException{
        }
    }
}
