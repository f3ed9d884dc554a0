/*
 * Dialog fragment that asks for a reply message under a title passed in the arguments bundle. The
 * positive button hands the EditText itself, not its text, to the hosting DetailCas, so the dialog
 * can only be shown from that activity; the negative button just closes it.
 */
package ch.nortetia.jrf.bogouandroid;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * The reply form of a case: one message field, sent to DetailCas.
 */
public class RepDialogFragment extends DialogFragment {

    public static RepDialogFragment newInstance(String title) {
        RepDialogFragment frag = new RepDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so that the click listener can read the field when the button is pressed.
        final EditText msg = new EditText(getActivity());
        msg.setHint("Message");
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(msg)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((DetailCas) getActivity()).doPositiveClick(msg);
                    }
                })
                .setNegativeButton(R.string.No, null)
                .create();
    }
}
