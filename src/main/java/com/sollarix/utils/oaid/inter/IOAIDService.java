package com.sollarix.utils.oaid.inter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the OAID service, written as AIDL would generate it: getOAID hands the
 * service a callback that later receives the result. The descriptor and the transaction code
 * follow this interface's declaration, so the remote side must use the same ones.
 */
public interface IOAIDService extends IInterface {

    void getOAID(IOAIDCallBack callBack) throws RemoteException;

    abstract class Stub extends Binder implements IOAIDService {

        /**
         * The descriptor must match the remote side's, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.sollarix.utils.oaid.inter.IOAIDService";

        /**
         * The remote side must handle getOAID under this same code.
         */
        static final int TRANSACTION_getOAID = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, otherwise a proxy that calls
         * through the binder.
         */
        public static IOAIDService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOAIDService) {
                return (IOAIDService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getOAID:
                    data.enforceInterface(DESCRIPTOR);
                    // The incoming binder is wrapped as a callback; a null binder gives a null
                    // callback.
                    getOAID(IOAIDCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOAIDService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void getOAID(IOAIDCallBack callBack) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    // The reply carries only a possible exception; the OAID comes later through
                    // the callback.
                    mRemote.transact(TRANSACTION_getOAID, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
