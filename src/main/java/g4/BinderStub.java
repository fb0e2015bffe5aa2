/*
 * Server-side base for binder objects: onTransact checks the interface token on ordinary call
 * codes and then passes the call to dispatchTransaction, which subclasses override to decode
 * arguments and write replies. The constructor attaches the stub under its descriptor, so
 * queryLocalInterface in the same process returns the stub itself instead of a proxy.
 */
package g4;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

        // codes above LAST_CALL_TRANSACTION are system transactions, handled by Binder first
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        // System codes the base Binder did not handle also reach dispatchTransaction.
        return dispatchTransaction(code, data, reply, flags);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int transactionCode, Parcel data, Parcel reply, int flags) {
        throw null;
    }

    protected BinderStub(String interfaceDescriptor) {
        this.attachInterface(this, interfaceDescriptor);
    }
}
