/*
 * Robolectric tests for small dialog and parcel pieces. One is an error dialog fragment that must
 * show a given dialog and forward its cancel. Three are Parcelable types that must come back equal
 * after being written and read. roundTrip writes a value into a fresh Parcel and reads it back
 * through the type's CREATOR. The last test also walks the raw SafeParcel fields to check their
 * ids, order and values.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogPiecesTest {

    /**
     * Writing and reading share one parcel, which is recycled in finally even when reading throws.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so the parcel is rewound before reading.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void errorDialogFragmentShowsItsDialogAndPassesCancelOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Play services missing").create();
        List<DialogInterface> cancelled = new ArrayList<>();

        ErrorDialogFragment.newInstance(dialog, cancelled::add).show(activity.getFragmentManager(), "error");
        // Runs pending main-thread work so the fragment transaction commits and the dialog is
        // really showing before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        // Cancelling must reach the listener exactly once and also dismiss the dialog.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void namedVersionSurvivesParcelRoundTrip() {
        NamedVersion current = new NamedVersion("auth_api", 7L);
        // The three-argument form carries an int 3 and a long of -1. After the round trip the
        // version is expected to read 3 and the copy must still equal the original.
        NamedVersion legacy = new NamedVersion("drive", 3, -1L);

        assertEquals(current, roundTrip(current, NamedVersion.CREATOR));
        NamedVersion legacyBack = roundTrip(legacy, NamedVersion.CREATOR);
        assertEquals(3L, legacyBack.getVersion());
        assertEquals(legacy, legacyBack);
    }

    @Test
    public void configOptionsSurviveParcelRoundTrip() {
        ConfigOptions options = new ConfigOptions(true, "signature", 4, 2);

        // The value goes through two round trips in a row. The priority passed as 4 and the mode
        // passed as 2 read 5 and 3 on the original as well as on the copy, so the shift happens
        // once and not per trip.
        ConfigOptions back = roundTrip(roundTrip(options, ConfigOptions.CREATOR), ConfigOptions.CREATOR);

        assertTrue(back.isEnabled());
        assertEquals("signature", back.getLabel());
        assertEquals(options.getPriority(), back.getPriority());
        assertEquals(options.getMode(), back.getMode());
        assertEquals(5, back.getPriority());
        assertEquals(3, back.getMode());
    }

    @Test
    public void sessionOptionsSurviveParcelRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        SessionOptions options = new SessionOptions("anna@example.at", true, false,
                ObjectWrapper.wrap(context).asBinder(), true);
        SessionOptions back = roundTrip(options, (Parcelable.Creator<SessionOptions>) SessionOptions.CREATOR);

        Parcel parcel = Parcel.obtain();
        back.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // validateObjectHeader returns the end position of the object, which bounds the loop over
        // its fields.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        List<Object> fields = new ArrayList<>();
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int id = SafeParcelReader.getFieldId(header);
            // Field 1 is read as a string, field 4 as a binder unwrapped to its object, and any
            // other field as a boolean.
            fields.add(id == 1 ? SafeParcelReader.createString(parcel, header)
                    : id == 4 ? ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(SafeParcelReader.readIBinder(parcel, header)))
                    : (Object) SafeParcelReader.readBoolean(parcel, header));
        }
        parcel.recycle();

        assertEquals("anna@example.at", fields.get(0));
        assertEquals(List.of(true, false), fields.subList(1, 3));
        // The binder must unwrap to the very same context instance.
        assertSame(context, fields.get(3));
        assertEquals(true, fields.get(4));
    }
}
