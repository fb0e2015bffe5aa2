/*
 * Service side of a Binder interface. The constructor registers this object under the descriptor,
 * so local lookups can get it back directly. onTransact vets each incoming call and passes it to
 * onCustomTransact, which subclasses override and which refuses every call by default.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final boolean onTransact(int method, Parcel in, Parcel out, int flags) throws RemoteException {
        // Codes above the user range go to the system handler first
        if (method > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(method, in, out, flags)) {
                return true;
            }
        } else {
            // Rejects a parcel whose token differs from this descriptor, matching the token that
            // RemoteProxy.createRequest writes.
            in.enforceInterface(getInterfaceDescriptor());
        }
        return onCustomTransact(method, in, out, flags);
    }

    protected boolean onCustomTransact(int method, Parcel in, Parcel out, int flags) throws RemoteException {
        return false;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
