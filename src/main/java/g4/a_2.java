package g4;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side base for binder proxies. Every request starts with the interface token b and is sent
 * synchronously.
 */
public class a_2 implements IInterface {

    private final IBinder a;

    private final String b;

    /**
     * Returns the reply for the caller to read and recycle. data is always recycled, but the reply
     * is recycled here only when a RuntimeException is rethrown.
     */
    protected final Parcel K(int code, Parcel data) throws RemoteException {

        Parcel reply = Parcel.obtain();
        try {
            this.a.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException rte) {
            reply.recycle();
            throw rte;
        } finally {
            data.recycle();
        }

        return reply;
    }

    protected final Parcel P() {

        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(b);

        return parcel;
    }

    /**
     * For calls with no result; both parcels are recycled before returning.
     */
    protected final void Z(int transactionCode, Parcel data) throws RemoteException {

        Parcel reply = null;

        try {

            reply = Parcel.obtain();
            this.a.transact(transactionCode, data, reply, 0);

            reply.readException();
        } catch (RuntimeException exc) {
            throw exc;
        } finally {

            data.recycle();
            if (reply != null) {
                reply.recycle();
            }
        }

    }

    protected a_2(IBinder binder, String descriptor) {
        this.a = binder;
        this.b = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.a;
    }
}
