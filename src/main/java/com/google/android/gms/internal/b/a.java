/*
 * Base for binder proxies: a() obtains a request parcel stamped with the interface token, the
 * caller writes its arguments into it, and a(Parcel) sends it to the remote binder and returns the
 * reply, which the caller must then recycle.
 */
package com.google.android.gms.internal.b;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// base for binder interface proxies
public class a implements IInterface {

    protected final IBinder remote;
    // this is the interface token
    private final String descriptor;

    protected a(IBinder binder, String descriptor) {
        this.remote     = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final Parcel a() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);

        return parcel;
    }

    protected final Parcel a(Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            // sent as transaction code 2
            remote.transact(2, parcel, reply, 0);

            // Rethrows any exception the remote side wrote into the reply; on a RuntimeException
            // the reply is recycled before the exception propagates.
            reply.readException();
        } catch(RuntimeException e) {
            reply.recycle();
            throw e;
        }
        finally {
            parcel.recycle();
        }

        return reply;
    }
}
