/*
 * Binder interface that reports one success flag back to a client. Stub is the receiving end and
 * dispatches transaction 1 to callback. Proxy is the sending end, which asInterface creates for
 * binders from another process, and Default does nothing. A process-wide default, set once through
 * setDefaultImpl, stands in when the remote end does not handle the transaction.
 */
package cn.norvavio.moffice.service.lite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OfficeLiteCallback extends IInterface{
    public static abstract class Stub extends Binder implements OfficeLiteCallback{
        /**
         * Written as the interface token and checked by enforceInterface, so both ends must use
         * the same string.
         */
        private static final String        DESCRIPTOR            = "cn.norvavio.moffice.service.lite.OfficeLiteCallback";
        static final int            TRANSACTION_callback  = 1;

        static class Proxy implements OfficeLiteCallback{

            public static OfficeLiteCallback sDefaultImpl;

            private IBinder mRemote;
            Proxy (IBinder binder){
                mRemote = binder;
            }

            @Override
            public IBinder asBinder(){
                return mRemote;
            }

            @Override
            public void callback(boolean success) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    // Blocking call. It delegates to the default only when transact returns false
                    // and a default has been set; otherwise readException rethrows an exception
                    // recorded by the remote side.
                    if (!mRemote.transact(TRANSACTION_callback, data, reply, 0) && Stub.getDefaultImpl() != null){
                        Stub.getDefaultImpl().callback(success);
                    }else{
                        reply.readException();
                    }
                }finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor(){
                return DESCRIPTOR;
            }
        }

        public Stub(){
            attachInterface(this, DESCRIPTOR);

        }
        public static OfficeLiteCallback asInterface(IBinder binder){
            if (binder == null){
                return null;
            }

            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A same-process binder yields the local object, so calls go straight to it with no
            // parceling.
            if (localInterface != null && localInterface instanceof OfficeLiteCallback){
                return (OfficeLiteCallback) localInterface;
            }
            return new Proxy(binder);
        }

        public static OfficeLiteCallback     getDefaultImpl(){
            return Proxy.sDefaultImpl;
        }

        /**
         * Once a default is stored, any further call throws, even with null. Before that, null
         * returns false and stores nothing.
         */
        public static boolean     setDefaultImpl(OfficeLiteCallback impl){
            if (Proxy.sDefaultImpl != null){
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null){
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder(){
            return this;
        }

        @Override
        public boolean                onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
            if (code != TRANSACTION_callback){
                // INTERFACE_TRANSACTION answers a descriptor query, and other unknown codes go to
                // Binder's default handling.
                if (code == INTERFACE_TRANSACTION){
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }else{
                data.enforceInterface(DESCRIPTOR);
                // Nonzero means success, matching the 1/0 that Proxy writes.
                callback(data.readInt() != 0);
                reply.writeNoException();
                return true;
            }

        }

    }


    void callback(boolean success) throws RemoteException;

    class Default implements OfficeLiteCallback{

        @Override
        public void callback(boolean success) throws RemoteException{
        }

        @Override
        public IBinder asBinder(){
            // Returns no binder, so a Default cannot be sent across processes.
            return null;
        }
    }
}
