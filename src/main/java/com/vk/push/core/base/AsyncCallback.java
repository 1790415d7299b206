/*
 * Defines an Android Binder callback that carries an AidlResult between processes. Proxy writes
 * the result into a Parcel and sends transaction 2 to the remote binder. Stub.onTransact reads the
 * same layout on the receiving side and calls onResult. asInterface returns a same-process
 * implementation when one exists and otherwise wraps the binder in a Proxy. A static default,
 * settable once, handles calls that the remote binder does not take.
 */
package com.vk.push.core.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AsyncCallback extends IInterface {
    void onResult(AidlResult result) throws RemoteException;

    public static abstract class Stub extends Binder implements AsyncCallback {
        public static final String DESCRIPTOR = "com.vk.push.core.base.AsyncCallback";
        public static final int TRANSACTION_onResult = 2;

        public static class Proxy implements AsyncCallback {
            /**
             * Shared by every proxy and set only through Stub.setDefaultImpl.
             */
            public static AsyncCallback sDefaultImpl;
            public IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public void onResult(AidlResult result) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.vk.push.core.base.AsyncCallback");
                    // A leading int flag of 1 or 0 tells the receiver whether an AidlResult
                    // follows, and onTransact reads it in the same order.
                    if (result != null) {
                        parcel.writeInt(1);
                        result.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // Flag 1 makes the call one-way, so no reply Parcel is passed. The default
                    // implementation runs only when transact returns false.
                    if (this.mRemote.transact(2, parcel, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onResult(result);
                } finally {
                    // Returns the Parcel to Android's pool whether the call succeeds or throws.
                    parcel.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return "com.vk.push.core.base.AsyncCallback";
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AsyncCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof AsyncCallback)) {
                return new Proxy(binder);
            }
            return (AsyncCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != 2) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Rejects data whose interface token differs from DESCRIPTOR, which is the token
                // the Proxy writes first.
                data.enforceInterface(DESCRIPTOR);
                onResult(data.readInt() != 0 ? AidlResult.CREATOR.createFromParcel(data) : null);
                return true;
            }
        }

        public static AsyncCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(AsyncCallback impl) {
            // A second call throws even when the argument is null. A null first argument leaves
            // the default unset and returns false.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }
    }

    /**
     * No-op implementation with no binder that ignores every result.
     */
    class Default implements AsyncCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onResult(AidlResult result) {
        }
    }
}
