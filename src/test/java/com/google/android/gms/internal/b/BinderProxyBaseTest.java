/*
 * Robolectric tests that pass a local Binder and an interface token to the one-letter type and
 * check, from the Binder's side, which transaction code arrived and what the reply holds.
 */
package com.google.android.gms.internal.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderProxyBaseTest {

    private static final String TOKEN = "com.example.IQuizService";

    /**
     * Set by the remote on every transaction, so each test can check the code it received.
     */
    private int lastCode;

    /** The remote side answers 7 to a request that starts with its token, and writes back the error otherwise. */
    private final Binder remote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            lastCode = code;
            try {
                // enforceInterface throws SecurityException when the request's token differs; the
                // remote then writes that exception into the reply instead of the 7.
                data.enforceInterface(TOKEN);
            } catch (SecurityException e) {
                reply.writeException(e);
                return true;
            }
            reply.writeNoException();
            reply.writeInt(7);
            return true;
        }
    };

    @Test
    public void writesTheInterfaceTokenAndSendsCodeTwo() throws RemoteException {
        a proxy = new a(remote, TOKEN);
        Parcel reply = proxy.a(proxy.a());
        assertEquals(2, lastCode);
        assertEquals(7, reply.readInt());
        reply.recycle();
    }

    @Test
    public void rethrowsTheRemoteException() throws RemoteException {
        // With a different token the remote rejects the request; the test expects the
        // SecurityException at the caller and code 2 still to have arrived.
        a proxy = new a(remote, "com.example.IOtherService");
        try {
            proxy.a(proxy.a());
            fail();
        } catch (SecurityException expected) {
            assertEquals(2, lastCode);
        }
    }
}
