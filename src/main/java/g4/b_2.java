package g4;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote marker calls. Each can throw RemoteException when the binder call fails.
 */
public interface b_2 extends IInterface {

    String h() throws RemoteException;

    boolean l2(b_2 otherMarker) throws RemoteException;

    int e() throws RemoteException;

}
