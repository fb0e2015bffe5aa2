/*
 * Remote marker calls over Binder, each able to throw RemoteException;
 * MarkerDelegateStub.asInterface gives a local object or a MarkerDelegateProxy.
 */
package g4;

import android.os.IInterface;
import android.os.RemoteException;

public interface IMarkerDelegate extends IInterface {

    String getTitle() throws RemoteException;

    boolean equalsRemote(IMarkerDelegate otherMarker) throws RemoteException;

    int hashCodeRemote() throws RemoteException;

}
