/*
 * Implements a four-call Binder interface through which clients acknowledge messages, send
 * messages, bind with a callback and ask whether a name is bound. Proxy is the caller's side: each
 * method writes the descriptor token and its arguments into a Parcel, makes a two-way transact
 * that waits for the reply, and reads any remote exception and then the result. Stub is the
 * receiving side: onTransact checks the token, reads the arguments back in the same order and
 * calls the implementation. asInterface chooses between the two, returning the local object for a
 * binder in this process and a Proxy otherwise.
 */
package com.c.election;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.melvirex.election.connect.message.PushMessage;

public interface ServerNode extends IInterface {
    public static abstract class Stub extends Binder implements ServerNode {
        public Stub() {
            attachInterface(this, "com.qihoo360.pushsdk.IServerNode");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * A null binder yields null. A binder in this process that registered the same descriptor
         * is returned directly, so calls on it skip parceling.
         */
        public static ServerNode asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.qihoo360.pushsdk.IServerNode");
            if (((iin != null)
                    && (iin instanceof ServerNode))) {
                return ((ServerNode) iin);
            }
            return new Proxy(obj);
        }

        public boolean onTransact(
                int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.qihoo360.pushsdk.IServerNode");
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface("com.qihoo360.pushsdk.IServerNode");
                    PushMessage _arg0;
                    // A leading int flags whether a PushMessage follows; 0 means null, and no
                    // message bytes are read.
                    if ((0 != data.readInt())) {
                        _arg0 = PushMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    boolean _arg1;
                    // Booleans travel as ints, and any non-zero value reads as true.
                    _arg1 = (0 != data.readInt());
                    int _arg2;
                    _arg2 = data.readInt();
                    long _arg3;
                    _arg3 = data.readLong();
                    ServerNodeAckCallback _arg4;
                    // A null binder becomes a null callback. Otherwise the caller's callback is
                    // wrapped, or returned directly when it lives in this process.
                    _arg4 = ServerNodeAckCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = sendMessage(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    // The int result follows the no-exception marker, which is where
                    // Proxy.sendMessage reads it.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_bindNode: {
                    data.enforceInterface("com.qihoo360.pushsdk.IServerNode");
                    ServerNodeCallback _arg0;
                    _arg0 = ServerNodeCallback.Stub.asInterface(data.readStrongBinder());
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    _arg3 = data.readString();
                    bindNode(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ackMessage: {
                    data.enforceInterface("com.qihoo360.pushsdk.IServerNode");
                    PushMessage _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = PushMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    ackMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isBound: {
                    data.enforceInterface("com.qihoo360.pushsdk.IServerNode");
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = isBound(_arg0);
                    reply.writeNoException();
                    // Written as 1 or 0 to match the non-zero test in Proxy.isBound.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ServerNode {
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void ackMessage(PushMessage message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.pushsdk.IServerNode");
                    // Writes 1 and then the message, or just 0, matching the flag the Stub reads
                    // first.
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make this a two-way call that blocks until the reply arrives.
                    mRemote.transact(Stub.TRANSACTION_ackMessage, _data, _reply, 0);
                    // Rethrows an exception reported by the remote side before any result is read.
                    _reply.readException();
                } finally {
                    // Parcels come from a shared pool and are returned to it in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int sendMessage(
                    PushMessage message, boolean timeSync, int priority,
                    long timeout,
                    ServerNodeAckCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.qihoo360.pushsdk.IServerNode");
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(((timeSync) ? (1) : (0)));
                    _data.writeInt(priority);
                    _data.writeLong(timeout);
                    // Only the callback's binder is sent, and a null callback goes as a null
                    // binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void bindNode(ServerNodeCallback callback, String application, String name, String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.pushsdk.IServerNode");
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // The three strings must keep the order the Stub reads them in: application,
                    // name, id.
                    _data.writeString(application);
                    _data.writeString(name);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_bindNode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isBound(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.qihoo360.pushsdk.IServerNode");
                    _data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_isBound, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            private IBinder mRemote;
        }

        /**
         * Peers in other processes decode calls by these offsets, so renumbering them makes calls
         * land on the wrong method.
         */
        static final int TRANSACTION_ackMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_bindNode = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isBound = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    public void ackMessage(PushMessage message) throws RemoteException;

    public int sendMessage(
            PushMessage message, boolean timeSync, int priority,
            long timeout,
            ServerNodeAckCallback callback) throws RemoteException;

    public void bindNode(ServerNodeCallback callback, String application, String name, String id) throws RemoteException;

    public boolean isBound(String name) throws RemoteException;
}
