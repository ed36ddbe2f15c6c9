package cn.norvavio.moffice.service.exposed.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RequestPermissionCallback extends IInterface{
    public static abstract class Stub extends Binder implements RequestPermissionCallback{


        static final class Proxy implements RequestPermissionCallback{

            public static RequestPermissionCallback sDefaultImpl;

            private IBinder mRemote;
            Proxy(IBinder iBinder){
                this.mRemote = iBinder;
            }

            @Override
            public final IBinder asBinder(){
                return this.mRemote;
            }

            @Override
            public final void callback(boolean granted) throws RemoteException{
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try{
                    obtain.writeInterfaceToken("cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");
                    obtain.writeInt(granted ? 1 : 0);
                    if (!this.mRemote.transact(1, obtain, obtain2, 0) && Stub.getDefaultImpl() != null){
                        Stub.getDefaultImpl().callback(granted);
                    }else{
                        obtain2.readException();
                    }
                }finally{
                    obtain2.recycle();
                    obtain.recycle();
                }

            }
        }

        public Stub(){
            attachInterface(this, "cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");

        }

        public static RequestPermissionCallback     getDefaultImpl(){
            return Proxy.sDefaultImpl;
        }

        public static RequestPermissionCallback     asInterface(IBinder iBinder){
            if (iBinder == null){
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");
            if (iInterface != null && iInterface instanceof RequestPermissionCallback){
                return (RequestPermissionCallback) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder(){
            return this;
        }

        @Override
        public boolean                onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException{
            if (i != 1){
                if (i != 1598968902){
                    return super.onTransact(i, parcel, parcel2, i2);
                }
                parcel2.writeString("cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");
                return true;
            }
            parcel.enforceInterface("cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback");
            callback(parcel.readInt() != 0);
            parcel2.writeNoException();
            return true;
        }

    }

    void callback(boolean z) throws RemoteException;
}
