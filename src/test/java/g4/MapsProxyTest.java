/*
 * Tests the maps proxies against local binders that answer parcels like the remote delegates.
 * asInterface wraps a binder in a proxy, and each proxy call writes its arguments into a parcel
 * and transacts with a fixed code. The binder here reads those arguments and writes the reply the
 * proxy then parses. The marker binder handles codes 6, 16 and 17, and the anonymous factory
 * binder handles only code 5.
 */
package g4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import app.ipc.RemoteStub;

import com.google.android.gms.dynamic.ObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The maps proxies talk to local binders that answer like the remote maps delegates. */
@RunWith(RobolectricTestRunner.class)
public class MapsProxyTest {

    /** Answers getTitle (6), equalsRemote (16) and hashCodeRemote (17) for one marker. */
    static class MarkerBinder extends RemoteStub {
        final String title;

        MarkerBinder(String title) {
            // The descriptor is the interface name the marker proxy is expected to use with this
            // binder.
            super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
            this.title = title;
        }

        @Override
        protected boolean onCustomTransact(int code, Parcel in, Parcel out, int flags) {
            // The reply starts with the no-exception header, which the proxy reads before the
            // result.
            out.writeNoException();
            if (code == 6) {
                out.writeString(title);
            } else if (code == 16) {
                // equalsRemote sends the other marker's binder. Only the same binder instance
                // compares equal, so marker equals itself but not other.
                out.writeInt(in.readStrongBinder() == this ? 1 : 0);
            } else if (code == 17) {
                // Answers the title's hash, so the test can predict the value.
                out.writeInt(title.hashCode());
            } else {
                // Any other code is left unhandled.
                return false;
            }
            return true;
        }
    }

    @Test
    public void markerProxyReadsTitleEqualityAndHash() throws Exception {
        IMarkerDelegate marker = MarkerDelegateStub.asInterface(new MarkerBinder("Finanzamt"));
        IMarkerDelegate other = MarkerDelegateStub.asInterface(new MarkerBinder("Bank"));

        // On a local binder, asInterface must still return the proxy, so the parcel path is
        // exercised.
        assertTrue(marker instanceof MarkerDelegateProxy);
        assertEquals("Finanzamt", marker.getTitle());
        assertTrue(marker.equalsRemote(marker));
        assertFalse(marker.equalsRemote(other));
        assertEquals("Finanzamt".hashCode(), marker.hashCodeRemote());
    }

    @Test
    public void bitmapDescriptorProxyReturnsTheWrappedDescriptor() throws Exception {
        IBinder factory = new RemoteStub("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate") {
            @Override
            protected boolean onCustomTransact(int code, Parcel in, Parcel out, int flags) {
                // Only defaultMarkerWithHue (code 5) is answered.
                if (code != 5) {
                    return false;
                }
                float hue = in.readFloat();
                out.writeNoException();
                // Replies with a wrapped string built from the received hue, so the test can see
                // that the float survived the parcel.
                out.writeStrongBinder(ObjectWrapper.wrap("marker hue " + hue).asBinder());
                return true;
            }
        };

        IBitmapDescriptorFactoryDelegate proxy = BitmapDescriptorFactoryDelegateStub.asInterface(factory);

        // 210f is read as the float 210.0, so the unwrapped value is "marker hue 210.0".
        assertEquals("marker hue 210.0", ObjectWrapper.unwrap(proxy.defaultMarkerWithHue(210f)));
    }
}
