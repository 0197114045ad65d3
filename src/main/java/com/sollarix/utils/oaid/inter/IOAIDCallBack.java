/*
 * Carries a result back across a binder. A caller holding a Proxy writes the interface token and
 * each argument into a Parcel and transacts. The receiving Stub's onTransact checks the token,
 * reads the arguments in the same order and calls its own abstract method. The descriptor, the
 * transaction codes and the argument order therefore have to match on both sides.
 */
package com.sollarix.utils.oaid.inter;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of the OAID service, written as AIDL would generate it: the service calls
 * callback(retCode, extra) with the result (code 0 and the OAID under "oa_id_flag" on success).
 * The descriptor and transaction codes follow this interface's declaration.
 */
public interface IOAIDCallBack extends IInterface {

    void callback(int retCode, Bundle extra) throws RemoteException;

    void init(int i, long l, boolean b, float f, double d, String s) throws RemoteException;

    abstract class Stub extends Binder implements IOAIDCallBack {

        private static final String DESCRIPTOR = "com.sollarix.utils.oaid.inter.IOAIDCallBack";

        /**
         * Codes follow declaration order, callback first and init next; reordering the methods
         * breaks the match with the other side.
         */
        static final int TRANSACTION_callback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, so
            // same-process callers skip the Parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out; an in-process binder gives back its Stub, and any other binder
         * gets a Proxy.
         */
        public static IOAIDCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOAIDCallBack) {
                return (IOAIDCallBack) iin;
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
                case TRANSACTION_callback: {
                    data.enforceInterface(DESCRIPTOR);
                    int retCode = data.readInt();
                    // A leading 0 means a null Bundle and any other int means one follows,
                    // matching what Proxy.callback writes.
                    Bundle extra = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    callback(retCode, extra);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_init:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads int, long, boolean as int, float, double, String, the order Proxy.init
                    // writes them; any non-zero int counts as true.
                    init(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(), data.readDouble(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOAIDCallBack {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void callback(int retCode, Bundle extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(retCode);
                    if (extra != null) {
                        data.writeInt(1);
                        extra.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_callback, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply, so its failure
                    // surfaces to the caller here.
                    reply.readException();
                } finally {
                    // Parcels are pooled objects and go back to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void init(int i, long l, boolean b, float f, double d, String s) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(i);
                    data.writeLong(l);
                    // The boolean goes as 1 or 0 because onTransact reads it back as an int.
                    data.writeInt(b ? 1 : 0);
                    data.writeFloat(f);
                    data.writeDouble(d);
                    data.writeString(s);
                    mRemote.transact(TRANSACTION_init, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
