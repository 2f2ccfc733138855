/*
 * Carries returnAppstore(String) between processes: Proxy writes the interface token and the
 * string into a parcel and transacts, then Stub.onTransact checks that token, reads the string and
 * calls its own returnAppstore before writing no exception into the reply.
 */
package com.returntoappstore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the app store's service interface (an outside app's AIDL interface, no registry
 * serves it), written out by hand: returnAppstore(String) and Stub.asInterface as ToSXTB calls
 * them, with the proxy that carries the call to the store's process.
 */
public interface ICpicAppstoreService extends IInterface {

    void returnAppstore(String data) throws RemoteException;

    abstract class Stub extends Binder implements ICpicAppstoreService {

        private static final String DESCRIPTOR = "com.returntoappstore.ICpicAppstoreService";
        private static final int TRANSACTION_RETURN_APPSTORE = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICpicAppstoreService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICpicAppstoreService) {
                return (ICpicAppstoreService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_RETURN_APPSTORE) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            returnAppstore(data.readString());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ICpicAppstoreService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void returnAppstore(String data) throws RemoteException {
                Parcel in = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    in.writeInterfaceToken(DESCRIPTOR);
                    in.writeString(data);
                    remote.transact(TRANSACTION_RETURN_APPSTORE, in, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    in.recycle();
                }
            }
        }
    }
}
