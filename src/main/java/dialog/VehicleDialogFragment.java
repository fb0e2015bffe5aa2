/*
 * Lets the user choose a stored vehicle from a spinner or type a new one, and reports the choice
 * to the host activity through OnVehicleSelectedListener. The spinner labels are built in the same
 * order as the list, so a spinner position is also a list index. A new vehicle gets an id one past
 * the largest stored id.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.app.aas.taxAtHome.R;
import model.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the stored vehicles, or makes a new one when a name is typed in.
 */
public class VehicleDialogFragment extends DialogFragment {

    /**
     * The host activity must implement this, or the cast in onCreateDialog throws
     * ClassCastException.
     */
    public interface OnVehicleSelectedListener {
        void onVehicleSelected(DialogFragment dialogFragment, Vehicle vehicle);

        void onVehicleCancel(DialogFragment dialogFragment);
    }

    /**
     * May be null, in which case the spinner stays on its first item.
     */
    private Vehicle selected;
    private List<Vehicle> vehicles = new ArrayList<>();

    public VehicleDialogFragment() {
    }

    /**
     * Keeps the caller's list itself, without copying it.
     */
    public VehicleDialogFragment(Vehicle selected, List<Vehicle> vehicles) {
        this.selected = selected;
        this.vehicles = vehicles;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        OnVehicleSelectedListener listener = (OnVehicleSelectedListener) requireActivity();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_vehicle, null);
        Spinner list = view.findViewById(R.id.vehicle_list);
        EditText name = view.findViewById(R.id.vehicle_name);
        EditText type = view.findViewById(R.id.vehicle_type);
        // Each label is "name, type", at the same index as its vehicle.
        List<String> labels = new ArrayList<>();
        // Ends one past the largest id and is never below 1. For example, ids 2 and 5 give 6, and
        // an empty list gives 1.
        int nextId = 1;
        for (Vehicle v : vehicles) {
            labels.add(v.getName() + ", " + v.getType());
            nextId = Math.max(nextId, v.getId() + 1);
        }
        list.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_dropdown_item, labels));
        // Both contains and indexOf match by Vehicle's equals.
        if (selected != null && vehicles.contains(selected)) {
            list.setSelection(vehicles.indexOf(selected));
        }
        // This final copy lets the button lambda use the computed id.
        final int newId = nextId;
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.editor_vehicle_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // Commas become spaces and the ends are trimmed, so "VW,Golf " becomes "VW
                    // Golf".
                    String newName = name.getText().toString().replace(",", " ").trim();
                    // A typed name takes precedence over the spinner. The new vehicle gets newId
                    // and 0 as its last value.
                    if (!newName.isEmpty()) {
                        listener.onVehicleSelected(this, new Vehicle(newName,
                                type.getText().toString().replace(",", " ").trim(), newId, 0L));
                    } else if (!vehicles.isEmpty()) {
                        // This runs only when no name was typed and the list is not empty. If both
                        // are empty, the listener is not called.
                        listener.onVehicleSelected(this, vehicles.get(list.getSelectedItemPosition()));
                    }
                })
                .setNegativeButton(R.string.button_cancel, (d, which) -> listener.onVehicleCancel(this))
                .create();
    }
}
