/*
 * Runs a binder call through an in-process stub and proxy. The proxy writes two ints under code 1,
 * the stub adds them and replies, and the proxy reads the sum. A second test builds the proxy with
 * a different descriptor and expects the call to be refused with SecurityException.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteCallTest {
    private static final String DESCRIPTOR = "app.ipc.IAdder";

    /** Adds the two ints of a call with code 1. */
    static class AdderStub extends RemoteStub {
        AdderStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean onCustomTransact(int method, Parcel in, Parcel out, int flags) {
            // Any other code returns false, leaving it unhandled.
            if (method != 1) {
                return false;
            }
            int sum = in.readInt() + in.readInt();
            // The reply starts with a no-exception marker ahead of the sum.
            out.writeNoException();
            out.writeInt(sum);
            return true;
        }
    }

    static class AdderProxy extends RemoteProxy {
        AdderProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        int add(int a, int b) throws RemoteException {
            Parcel request = createRequest();
            request.writeInt(a);
            request.writeInt(b);
            Parcel reply = transact(1, request);
            try {
                return reply.readInt();
            } finally {
                // The reply parcel is recycled even if reading it fails.
                reply.recycle();
            }
        }
    }

    @Test
    public void carriesCallThroughLocalBinder() throws RemoteException {
        AdderStub stub = new AdderStub();
        AdderProxy proxy = new AdderProxy(stub, DESCRIPTOR);
        assertEquals(7, proxy.add(3, 4));
        // With a local binder, the proxy's binder is the stub itself, and querying the stub's own
        // descriptor yields the stub.
        assertSame(stub, proxy.asBinder());
        assertSame(stub, stub.queryLocalInterface(DESCRIPTOR));
    }

    @Test
    public void rejectsWrongInterfaceToken() {
        AdderProxy proxy = new AdderProxy(new AdderStub(), "app.ipc.IOther");
        assertThrows(SecurityException.class, () -> proxy.add(1, 2));
    }
}
