/*
 * Shows a Dialog that the caller supplies inside a DialogFragment, so the fragment manager
 * controls when it appears and goes away. newInstance keeps the dialog and an optional cancel
 * listener in plain fields. onCreateDialog hands that dialog to the framework, and onCancel
 * forwards cancellation to the listener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog fallbackDialog;

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Dialog validDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Drops any listeners already set on the dialog, so cancel events reach the caller only
        // through this fragment's onCancel.
        validDialog.setOnCancelListener(null);
        validDialog.setOnDismissListener(null);
        fragment.dialog = validDialog;
        if (listener != null) {
            fragment.cancelListener = listener;
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = this.dialog;
        // The fields are not saved in arguments, so a fragment that the system recreates has no
        // dialog. It then stops showing as a dialog and returns an empty AlertDialog, built once
        // and cached in fallbackDialog.
        if (dialog == null) {
            setShowsDialog(false);
            if (fallbackDialog == null) {
                fallbackDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getActivity())).create();
            }
            dialog = fallbackDialog;
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener listener = this.cancelListener;
        if (listener != null) {
            listener.onCancel(dialogInterface);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
