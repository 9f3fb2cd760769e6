package com.c.election;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.melvirex.election.connect.message.PushMessage;

/**
 * Implements the Binder interface the message handler uses to call back each client app: onMessage
 * delivers a pushed message, onDataMessageAck relays an acknowledgement string and
 * onRegistrationChanged reports whether the app is enabled. In MessageHandler these are called
 * from forwardMessage and cleanupPendingMessages, from broadcastMessageAck, and from
 * notifyNodeState respectively. Proxy parcels each call and waits for the reply. Stub unpacks the
 * same fields in the same order and invokes the app's implementation. asInterface turns the binder
 * passed to ServerNode.bindNode into the local object or a Proxy.
 */
public interface ServerNodeCallback extends IInterface {
    public static abstract class Stub extends Binder implements ServerNodeCallback {
        public Stub() {
            // Registers the descriptor so that asInterface, called on this binder in the same
            // process, returns this object and calls skip parceling.
            this.attachInterface(this, "com.qihoo360.pushsdk.IServerNodeCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * A null binder yields null; otherwise the result is the local object when one registered
         * this descriptor, or else a Proxy.
         */
        public static ServerNodeCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.qihoo360.pushsdk.IServerNodeCallback");
            if (((iin != null) && (iin instanceof ServerNodeCallback))) {
                return ((ServerNodeCallback) iin);
            }
            return new Proxy(obj);
        }

        public boolean onTransact(
                int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.qihoo360.pushsdk.IServerNodeCallback");
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface("com.qihoo360.pushsdk.IServerNodeCallback");
                    PushMessage _arg0;
                    // A non-zero flag means a PushMessage body follows. A 0 flag gives a null
                    // message, which is passed on to onMessage as null.
                    if ((0 != data.readInt())) {
                        _arg0 = PushMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDataMessageAck: {
                    data.enforceInterface("com.qihoo360.pushsdk.IServerNodeCallback");
                    String _arg0;
                    _arg0 = data.readString();
                    onDataMessageAck(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRegistrationChanged: {
                    data.enforceInterface("com.qihoo360.pushsdk.IServerNodeCallback");
                    boolean _arg0;
                    // Decoded from the 1 or 0 written by Proxy.onRegistrationChanged.
                    _arg0 = (0 != data.readInt());
                    onRegistrationChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ServerNodeCallback {
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onMessage(PushMessage _arg0) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.pushsdk.IServerNodeCallback");
                    // Flag then body, the layout the Stub's onMessage case expects.
                    if ((_arg0 != null)) {
                        _data.writeInt(1);
                        _arg0.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onMessage, _data, _reply, 0);
                    // Failures surface as RemoteException, which the calling methods in
                    // MessageHandler catch and log.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDataMessageAck(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.pushsdk.IServerNodeCallback");
                    // A null string is written as null and read back as null on the other side.
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onDataMessageAck, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onRegistrationChanged(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.pushsdk.IServerNodeCallback");
                    _data.writeInt(((enable) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_onRegistrationChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private IBinder mRemote;
        }

        /**
         * Both sides must agree on these offsets, which follow declaration order: onMessage,
         * onDataMessageAck, onRegistrationChanged.
         */
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDataMessageAck = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onRegistrationChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    public void onMessage(PushMessage message) throws RemoteException;

    public void onDataMessageAck(String data) throws RemoteException;

    public void onRegistrationChanged(boolean enable) throws RemoteException;
}
