/*
 * Shows a confirmation dialog for deleting every receipt in the list. Both buttons report back
 * through the activity's deleteAllItems: true for delete, false for cancel. setActivity has to be
 * called before the dialog is shown, because both click handlers call methods on that field.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.app.aas.taxAtHome.AlleBelegeListActivity;
import at.app.aas.taxAtHome.R;

/**
 * Confirms deleting every listed receipt; the answer goes to deleteAllItems.
 */
public class DeleteAllDialogFragment extends DialogFragment {

    /**
     * Receives the answer. The field starts out null and is only filled by setActivity.
     */
    private AlleBelegeListActivity activity;

    public void setActivity(AlleBelegeListActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cancel button also reports, with false, so the screen gets an answer from either
        // button.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.lists_delete_all_title)
                .setMessage(R.string.lists_delete_all_message)
                .setPositiveButton(R.string.lists_delete, (d, which) -> activity.deleteAllItems(true))
                .setNegativeButton(R.string.button_cancel, (d, which) -> activity.deleteAllItems(false))
                .create();
    }
}
