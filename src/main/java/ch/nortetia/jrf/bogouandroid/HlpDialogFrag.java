/*
 * Dialog fragment that shows a help text read as UTF-8 from the raw resource whose id newInstance
 * stores in the arguments bundle. Keeping the id there lets a recreated fragment rebuild the same
 * text. The close button hands the fragment tag to the hosting activity, which must implement
 * IFragmentCallback, or the click throws ClassCastException.
 */
package ch.nortetia.jrf.bogouandroid;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Shows one screen's help text, read from a raw resource.
 */
public class HlpDialogFrag extends DialogFragment {

    public interface IFragmentCallback {
        void doNegativeClick(String tag);
    }

    /**
     * Create through this factory, since onCreateDialog reads rawId from the arguments.
     */
    public static HlpDialogFrag newInstance(int rawId) {
        HlpDialogFrag frag = new HlpDialogFrag();
        Bundle args = new Bundle();
        args.putInt("rawId", rawId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text;
        try {
            InputStream in = getResources().openRawResource(getArguments().getInt("rawId"));
            text = IOUtils.toString(in, "UTF-8");
            in.close();
        } catch (IOException e) {
            // An unreadable resource gives a dialog with an empty message rather than an error.
            text = "";
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(text)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((IFragmentCallback) getActivity()).doNegativeClick(getTag());
                    }
                })
                .create();
    }
}
