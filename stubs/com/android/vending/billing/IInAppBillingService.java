// Stand-in for the Play Store's legacy in-app billing AIDL interface (no library serves it; Maven
// has no AIDL step). Only the two calls PurchaseHistoryLoader makes, with the service's
// transaction codes, are written.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPurchaseHistory = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder is in this process, otherwise a proxy. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle result;
            // Codes of the service's other calls are not dispatched here. They reach
            // Binder.onTransact, which returns false for them, whereas the real interface
            // implements those calls.
            switch (code) {
                case TRANSACTION_getSkuDetails:
                    data.enforceInterface(DESCRIPTOR);
                    result = getSkuDetails(data.readInt(), data.readString(), data.readString(), readBundle(data));
                    break;
                case TRANSACTION_getPurchaseHistory:
                    data.enforceInterface(DESCRIPTOR);
                    result = getPurchaseHistory(data.readInt(), data.readString(), data.readString(), data.readString(), readBundle(data));
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            }
        }

        private static final class Proxy implements IInAppBillingService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = start(apiVersion, packageName, type);
                writeBundle(data, skusBundle);
                return call(TRANSACTION_getSkuDetails, data);
            }

            @Override
            public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) throws RemoteException {
                Parcel data = start(apiVersion, packageName, type);
                data.writeString(continuationToken);
                writeBundle(data, extraParams);
                return call(TRANSACTION_getPurchaseHistory, data);
            }

            private static Parcel start(int apiVersion, String packageName, String type) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(type);
                return data;
            }

            private Bundle call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
