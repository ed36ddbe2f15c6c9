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

            public static OfficeLiteService sDefaultImpl;

            private IBinder mRemote;
            Proxy(IBinder iBinder){
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder(){
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "cn.norvavio.moffice.service.lite.OfficeLiteService";
            }

            @Override
            public void snapshot(OfficeLiteCallback callback, String source, String dest, String extras) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("cn.norvavio.moffice.service.lite.OfficeLiteService");
                    obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    obtain.writeString(source);
                    obtain.writeString(dest);
                    obtain.writeString(extras);
                    if (!this.mRemote.transact(1, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().snapshot(callback, source, dest, extras);
                    } else {
                        obtain2.readException();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "cn.norvavio.moffice.service.lite.OfficeLiteService");
        }

        public static OfficeLiteService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("cn.norvavio.moffice.service.lite.OfficeLiteService");
            if (iInterface != null && iInterface instanceof OfficeLiteService) {
                return (OfficeLiteService) iInterface;
            }
            return new Proxy(iBinder);
        }

        public static OfficeLiteService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(OfficeLiteService impl) {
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
            if (code != 1){
                if (code == 1598968902){
                    reply.writeString("cn.norvavio.moffice.service.lite.OfficeLiteService");
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("cn.norvavio.moffice.service.lite.OfficeLiteService");
            snapshot(OfficeLiteCallback.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString(), data.readString());
            reply.writeNoException();
            return true;
        }
    }

    void snapshot(OfficeLiteCallback officeLiteCallback, String str, String str2, String str3) throws RemoteException;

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
