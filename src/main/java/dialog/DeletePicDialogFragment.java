/*
 * Shows a yes/no dialog about one receipt and reports either answer to the host activity. The host
 * passes the position in through setTarget before the dialog is shown.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.app.aas.taxAtHome.DetailsItemActivity;
import at.app.aas.taxAtHome.R;

/**
 * Asks whether the attached receipt at a position should be deleted and tells the editor the answer.
 */
public class DeletePicDialogFragment extends DialogFragment {

    /**
     * Stays 0 unless setTarget is called before the dialog is built.
     */
    private int position;

    /**
     * Only the position is kept.
     */
    public void setTarget(DetailsItemActivity activity, int position) {
        this.position = position;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a DetailsItemActivity, or this cast throws ClassCastException.
        DetailsItemActivity activity = (DetailsItemActivity) requireActivity();
        // Both buttons call deleteReceipt, with true or false, so the activity gets the same
        // position back either way.
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.editor_delete_pic_question)
                .setPositiveButton(R.string.lists_delete, (d, which) -> activity.deleteReceipt(true, position))
                .setNegativeButton(R.string.button_cancel, (d, which) -> activity.deleteReceipt(false, position))
                .create();
    }
}
