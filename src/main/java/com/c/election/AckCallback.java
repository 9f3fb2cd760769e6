/*
 * Implements the receiving side of a Binder callback with two calls: one carries a string and one
 * has no arguments. Stub registers itself under a descriptor string. For each incoming call,
 * onTransact checks that descriptor, reads the arguments in the order the sender wrote them, calls
 * the implementation and writes an empty no-exception reply.
 */
package com.c.election;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AckCallback extends IInterface {
    public static abstract class Stub extends Binder implements AckCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process, so their calls are not parceled.
            attachInterface(this, "com.qihoo360.pushsdk.IAckCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(
                int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.qihoo360.pushsdk.IAckCallback");
                    return true;
                }
                case TRANSACTION_onAckMessage: {
                    data.enforceInterface("com.qihoo360.pushsdk.IAckCallback");
                    String _arg0 = data.readString();
                    onAckMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAck: {
                    data.enforceInterface("com.qihoo360.pushsdk.IAckCallback");
                    onAck();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unrecognised codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. The sending side must number the two
         * calls the same way, because reordering them changes which method a call reaches.
         */
        static final int TRANSACTION_onAckMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onAck = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public void onAckMessage(String data) throws RemoteException;

    public void onAck() throws RemoteException;
}
