package g4;

import android.os.IInterface;
import android.os.RemoteException;

public interface g_2 extends IInterface {

    /**
     * Sends a float over binder and returns the remote side's y3.b_2 result.
     */
    y3.b_2 f1(float value) throws RemoteException;
}
