/*
 * Binder plumbing for a one-method callback that carries a single granted flag between processes.
 * Stub is the receiving side: asInterface returns the local object when the binder lives in the
 * same process and otherwise wraps it in Proxy. Proxy.callback packs the flag and sends
 * transaction code 1, and Stub.onTransact unpacks it and calls the subclass's callback. Both sides
 * must agree on the descriptor string and on the transaction code.
 */
package cn.norvavio.moffice.service.exposed.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RequestPermissionCallback extends IInterface{
    public static abstract class Stub extends Binder implements RequestPermissionCallback{


        static final class Proxy implements RequestPermissionCallback{

            /**
             * Fallback target for callback when transact reports that the code was not handled; it
             * is read through Stub.getDefaultImpl.
             */
            public static RequestPermissionCallback sDefaultImpl;

            private IBinder mRemote;
            Proxy(IBinder binder){
                this.mRemote = binder;
            }

            @Override
            public final IBinder asBinder(){
                return this.mRemote;
            }

            @Override
            public final void callback(boolean granted) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken("cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");
                    data.writeInt(granted ? 1 : 0);
                    // Flags 0 makes this a blocking two-way call. The fallback runs only when
                    // transact returns false and a default exists; otherwise readException
                    // rethrows any exception the remote side wrote into the reply.
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null){
                        Stub.getDefaultImpl().callback(granted);
                    }else{
                        reply.readException();
                    }
                }finally{
                    // Parcels come from a shared pool, so both are recycled even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }
        }

        public Stub(){
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // asInterface skips the Proxy for callers in the same process.
            attachInterface(this, "cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");

        }

        public static RequestPermissionCallback     getDefaultImpl(){
            return Proxy.sDefaultImpl;
        }

        public static RequestPermissionCallback     asInterface(IBinder binder){
            if (binder == null){
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");
            if (localInterface != null && localInterface instanceof RequestPermissionCallback){
                return (RequestPermissionCallback) localInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder(){
            return this;
        }

        @Override
        public boolean                onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
            if (code != 1){
                if (code != INTERFACE_TRANSACTION){
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");
                return true;
            }
            data.enforceInterface("cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");
            // Any nonzero int reads as granted, matching the 1/0 encoding that Proxy writes.
            callback(data.readInt() != 0);
            reply.writeNoException();
            return true;
        }

    }

    void callback(boolean granted) throws RemoteException;
}
