/*
 * Builds an AlertDialog from the dialog_location layout and fills it from one end of a Route,
 * chosen by the title. Button clicks are passed to the host activity, which must implement
 * OnLocationSetListener. The listener gets the fragment itself, so it can read the typed values
 * back.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.app.aas.taxAtHome.R;
import model.Route;

/**
 * Asks for a place, its city and the odometer reading of one end of a trip ("Abfahrt" or
 * "Ankunft"), prefilled from that end of a route. The host activity reads the fields while the
 * dialog is still showing.
 */
public class LocationDialogFragment extends DialogFragment {

    /**
     * Both callbacks receive the fragment so the host can reach the dialog's fields.
     */
    public interface OnLocationSetListener {
        void onLocationConfirmed(DialogFragment dialogFragment);

        void onLocationCancel(DialogFragment dialogFragment);
    }

    private String title = "";
    /**
     * An empty Route, used when the no-argument constructor creates the fragment.
     */
    private Route route = new Route();

    /**
     * Android recreates fragments through a public no-argument constructor.
     */
    public LocationDialogFragment() {
    }

    public LocationDialogFragment(String title, Route route) {
        this.title = title;
        this.route = route;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement the listener, or this cast throws ClassCastException.
        OnLocationSetListener listener = (OnLocationSetListener) requireActivity();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_location, null);
        // Only the exact title "Abfahrt" picks the departure end. Any other title, such as
        // "Ankunft", picks the arrival end.
        boolean departure = title.equals("Abfahrt");
        ((EditText) view.findViewById(R.id.ort)).setText(departure ? route.getDepartureName() : route.getArrivalName());
        ((EditText) view.findViewById(R.id.time)).setText(departure ? route.getDepartureCity() : route.getArrivalCity());
        // A reading of 0 or less leaves the kmstand field empty instead of showing "0".
        long km = departure ? route.getDepartureKm() : route.getArrivalKm();
        ((EditText) view.findViewById(R.id.kmstand)).setText(km > 0 ? String.valueOf(km) : "");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onLocationConfirmed(this))
                .setNegativeButton(R.string.button_cancel, (d, which) -> listener.onLocationCancel(this))
                .create();
    }
}
