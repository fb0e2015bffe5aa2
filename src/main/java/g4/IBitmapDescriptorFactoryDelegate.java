package g4;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface IBitmapDescriptorFactoryDelegate extends IInterface {

    /**
     * Sends a float over binder and returns the remote side's IObjectWrapper result.
     */
    IObjectWrapper defaultMarkerWithHue(float value) throws RemoteException;
}
