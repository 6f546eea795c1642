/*
 * Client-side Binder proxy for a custom tabs service, declaring warmup and newSession.
 * CustomTabsServiceProxy wraps a remote IBinder. Each call writes the interface descriptor and its
 * argument into a pooled Parcel, sends a transaction (code 2 for warmup, 3 for newSession),
 * rethrows any remote exception, and reads back an int as the boolean result. Both parcels are
 * recycled in finally blocks whether or not the call succeeds.
 */
package customtabs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;

public interface CustomTabsService extends IInterface{
    boolean warmup(long mayInitWithUrlHint) throws RemoteException;
    boolean newSession(ICustomTabsCallback connection) throws RemoteException;

    public static abstract class CustomTabsServiceStub extends Binder implements CustomTabsService {
        /**
         * Zero leaves FLAG_ONEWAY unset, so every transact is a blocking two-way call that waits
         * for the reply.
         */
        public final static int DEFAULT_FLAGS = 0;

        public static class CustomTabsServiceProxy implements CustomTabsService {
            public IBinder remote;

            public CustomTabsServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean warmup(long mayInitWithUrlHint) throws RemoteException{
                boolean value = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The descriptor must be written first, because the receiving stub checks it
                    // before reading any arguments.
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(mayInitWithUrlHint);
                    this.remote.transact(2, data, reply, DEFAULT_FLAGS);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // result is read.
                    reply.readException();
                    // The result travels as an int; any nonzero value means true.
                    value = reply.readInt() != 0;
                } finally {
                    // Runs even when transact or readException throws, returning both parcels to
                    // the pool; the exception then propagates and value is never returned.
                    reply.recycle();
                    data.recycle();
                }

                return value;
            }

            @Override
            public boolean newSession(ICustomTabsCallback connection) throws RemoteException {
                boolean resultFromRemote = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The cast requires connection to be an ICustomTabsCallback.Stub. Otherwise it
                    // fails with ClassCastException before anything is sent.
                    data.writeStrongBinder((ICustomTabsCallback.Stub) connection);
                    this.remote.transact(3, data, reply, DEFAULT_FLAGS);
                    reply.readException();
                    resultFromRemote = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return resultFromRemote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
