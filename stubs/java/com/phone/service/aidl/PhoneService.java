/*
 * Stand-in for the phone system's telephony binder interface (com.phone.service.aidl.PhoneService),
 * which the system image supplies and no registry serves. Written from its one caller
 * (ui/InCallPopup): asInterface on the "phone"/"phone2" service binder, then answerRingingCall or
 * endCall. Shaped like aidl output's client half: the proxy sends each call as a binder transaction
 * with this interface's descriptor; a binder that does not implement it refuses the call and the
 * caller's catch takes over.
 */
package com.phone.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PhoneService extends IInterface {

    void answerRingingCall() throws RemoteException;

    boolean endCall() throws RemoteException;

    abstract class Stub extends Binder implements PhoneService {
        private static final String DESCRIPTOR = "com.phone.service.aidl.PhoneService";
        static final int TRANSACTION_answerRingingCall = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_endCall = IBinder.FIRST_CALL_TRANSACTION + 1;

        public static PhoneService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PhoneService) return (PhoneService) local;
            return new Proxy(obj);
        }

        private static class Proxy implements PhoneService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void answerRingingCall() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_answerRingingCall, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean endCall() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_endCall, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
