package cn.norvavio.moffice.service.lite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OfficeLiteCallback extends IInterface{
    public static abstract class Stub extends Binder implements OfficeLiteCallback{
        private static final String        DESCRIPTOR            = "cn.norvavio.moffice.service.lite.OfficeLiteCallback";
        static final int            TRANSACTION_callback  = 1;

        static class Proxy implements OfficeLiteCallback{

            public static OfficeLiteCallback sDefaultImpl;

            private IBinder mRemote;
            Proxy (IBinder iBinder){
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder(){
                return mRemote;
            }

            @Override
            public void callback(boolean success) throws RemoteException{
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try{
                    obtain.writeInterfaceToken("cn.norvavio.moffice.service.lite.OfficeLiteCallback");
                    obtain.writeInt(success ? 1 : 0);
                    if (!mRemote.transact(1, obtain, obtain2, 0) && Stub.getDefaultImpl() != null){
                        Stub.getDefaultImpl().callback(success);
                    }else{
                        obtain2.readException();
                    }
                }finally{
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public String getInterfaceDescriptor(){
                return "cn.norvavio.moffice.service.lite.OfficeLiteCallback";
            }
        }

        public Stub(){
            attachInterface(this, "cn.norvavio.moffice.service.lite.OfficeLiteCallback");

        }
        public static OfficeLiteCallback asInterface(IBinder iBinder){
            if (iBinder == null){
                return null;
            }

            IInterface iInterface = iBinder.queryLocalInterface("cn.norvavio.moffice.service.lite.OfficeLiteCallback");
            if (iInterface != null && iInterface instanceof OfficeLiteCallback){
                return (OfficeLiteCallback) iInterface;
            }
            return new Proxy(iBinder);
        }

        public static OfficeLiteCallback     getDefaultImpl(){
            return Proxy.sDefaultImpl;
        }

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
        public boolean                onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException{
            if (i != 1){
                if (i == 1598968902){
                    parcel2.writeString("cn.norvavio.moffice.service.lite.OfficeLiteCallback");
                    return true;
                }
                return super.onTransact(i, parcel, parcel2, i2);
            }else{
                parcel.enforceInterface("cn.norvavio.moffice.service.lite.OfficeLiteCallback");
                callback(parcel.readInt() != 0);
                parcel2.writeNoException();
                return true;
            }

        }

    }


    void callback(boolean z) throws RemoteException;

    class Default implements OfficeLiteCallback{

        @Override
        public void callback(boolean success) throws RemoteException{
        }

        @Override
        public IBinder asBinder(){
            return null;
        }
    }
}
