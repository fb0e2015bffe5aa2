/*
 * Wraps a remote IBinder with helpers for sending calls to it: obtainData starts a parcel with the
 * interface token, and one of the two transact methods sends it and checks the reply for a remote
 * exception. Both transact methods recycle the request parcel. transactAndReadReply hands the
 * reply to the caller, who must recycle it after reading.
 */
package g4;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side base for binder proxies. Every request starts with the interface token descriptor and
 * is sent synchronously.
 */
public class BinderProxy implements IInterface {

    private final IBinder binder;

    private final String descriptor;

    /**
     * Flags 0 makes the call synchronous, so the reply is filled when transact returns.
     * readException rethrows an exception written by the remote side, and the reply is recycled
     * before that exception propagates.
     */
    protected final Parcel transactAndReadReply(int code, Parcel data) throws RemoteException {

        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException rte) {
            reply.recycle();
            throw rte;
        } finally {
            data.recycle();
        }

        return reply;
    }

    protected final Parcel obtainData() {

        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);

        return parcel;
    }

    protected final void transactWithNoResult(int transactionCode, Parcel data) throws RemoteException {

        Parcel reply = null;

        try {

            reply = Parcel.obtain();
            this.binder.transact(transactionCode, data, reply, 0);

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

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
