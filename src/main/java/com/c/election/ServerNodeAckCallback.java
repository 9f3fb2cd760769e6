/*
 * Implements a Binder interface for two acknowledgement callbacks, one carrying a string and one
 * without arguments, for both ends of the connection. Proxy writes the descriptor token and any
 * argument and waits for the reply. Stub checks the token, reads the argument and calls the
 * implementation. asInterface chooses between a local object and a Proxy.
 */
package com.c.election;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServerNodeAckCallback extends IInterface {
    public static abstract class Stub extends Binder implements ServerNodeAckCallback {

        public IBinder asBinder() {
            return this;
        }

        /**
         * ServerNode's Stub uses this to turn the binder received with sendMessage into a
         * callback; a null binder yields null.
         */
        public static ServerNodeAckCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.qihoo360.pushsdk.IServerNodeAckCallback");
            if (((iin != null) && (iin instanceof ServerNodeAckCallback))) {
                return ((ServerNodeAckCallback) iin);
            }
            return new Proxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.qihoo360.pushsdk.IServerNodeAckCallback");
                    return true;
                }
                // The token is checked before the string is read, so a caller using another
                // descriptor gets an exception instead of a misread argument.
                case TRANSACTION_onAckMessage: {
                    data.enforceInterface("com.qihoo360.pushsdk.IServerNodeAckCallback");
                    String _arg0;
                    _arg0 = data.readString();
                    onAckMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAck: {
                    data.enforceInterface("com.qihoo360.pushsdk.IServerNodeAckCallback");
                    onAck();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ServerNodeAckCallback {
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onAckMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.pushsdk.IServerNodeAckCallback");
                    // A null string is written as null, and the Stub reads it back as null.
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onAckMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onAck() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.pushsdk.IServerNodeAckCallback");
                    // No arguments follow the token, and the Stub reads only the token for this
                    // code.
                    mRemote.transact(Stub.TRANSACTION_onAck, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private IBinder mRemote;
        }

        /**
         * These are the same codes AckCallback uses but under a different descriptor, so
         * enforceInterface rejects a call carrying the other interface's token.
         */
        static final int TRANSACTION_onAckMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onAck = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public void onAckMessage(String message) throws RemoteException;

    public void onAck() throws RemoteException;
}
