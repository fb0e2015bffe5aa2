package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.app.aas.taxAtHome.R;

/**
 * Asked on a long press in a receipt list: delete the entry at argument "position", or keep it and
 * open a copy without receipt.
 */
public class DeleteItemDialogFragment extends DialogFragment {

    /** The list screen that owns the entry. */
    public interface ItemActions {
        void deleteItemAt(int position);

        void editItemWithoutReceipt(int position);
    }

    private ItemActions activity;

    public void setActivity(ItemActions activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int position = requireArguments().getInt("position");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.lists_delete_item_title)
                .setMessage(R.string.lists_delete_item_message)
                .setPositiveButton(R.string.lists_delete, (d, which) -> activity.deleteItemAt(position))
                .setNeutralButton(R.string.lists_copy_without_receipt, (d, which) -> activity.editItemWithoutReceipt(position))
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }
}
