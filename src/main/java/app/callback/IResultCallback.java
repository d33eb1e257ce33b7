/*
 * A hand-written Binder interface with one one-way call, onResult(int, Bundle). A receiver
 * subclasses IResultCallbackStub and implements onResult; a sender wraps the IBinder with
 * asInterface. That gives the stub itself within the same process and a Proxy otherwise.
 * Proxy.onResult and onTransact must agree on the parcel layout: the interface token, the result
 * code, a 0/1 presence flag, then the Bundle if one is present.
 */
package app.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that carries one result (a code and a Bundle) back to a CallbackReceiver,
 * in this process or another one.
 */
public interface IResultCallback extends IInterface {
    void onResult(int resultCode, Bundle resultData) throws RemoteException;

    /** Local side: receives the transaction and calls onResult. */
    abstract class IResultCallbackStub extends Binder implements IResultCallback {
        /**
         * Both sides must use the same string: writeInterfaceToken writes it and enforceInterface
         * checks it.
         */
        static final String DESCRIPTOR = "app.callback.IResultCallback";
        static final int TRANSACTION_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION;

        public IResultCallbackStub() {
            // Registers this stub under DESCRIPTOR so queryLocalInterface finds it within the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        /** Returns the stub itself for a binder of this process, or a proxy to a remote one. */
        public static IResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IResultCallback) {
                return (IResultCallback) local;
            }
            // The binder belongs to another process, so calls must go through transact.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any other code, such as the framework's own interface query, goes to Binder's
            // default handling.
            if (code != TRANSACTION_ON_RESULT) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int resultCode = data.readInt();
            // The flag read first tells whether a Bundle follows; 0 means the sender passed null.
            Bundle resultData = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            onResult(resultCode, resultData);
            return true;
        }

        /** Remote side: sends onResult as a one-way transaction. */
        static final class Proxy implements IResultCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(int resultCode, Bundle resultData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    data.writeInt(resultData != null ? 1 : 0);
                    if (resultData != null) {
                        resultData.writeToParcel(data, 0);
                    }
                    // FLAG_ONEWAY returns without waiting for onResult to run, which is why no
                    // reply parcel is passed.
                    remote.transact(TRANSACTION_ON_RESULT, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Placed in finally so the parcel goes back to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
