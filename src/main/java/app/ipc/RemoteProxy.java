/*
 * Client side of a Binder interface. Subclasses start a call with createRequest, which writes the
 * interface descriptor as a token, fill the parcel, and hand it to transact, which sends it to the
 * remote binder and returns the reply.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected final Parcel transact(int method, Parcel in) throws RemoteException {
        Parcel out = Parcel.obtain();
        try {
            this.binder.transact(method, in, out, 0);
            // readException rethrows an error the remote side wrote into the reply. The request is
            // recycled in all cases, but on success the caller owns the returned reply and must
            // recycle it.
            out.readException();
            return out;
        } catch (RuntimeException e) {
            out.recycle();
            throw e;
        } finally {
            in.recycle();
        }
    }

    protected final Parcel createRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
