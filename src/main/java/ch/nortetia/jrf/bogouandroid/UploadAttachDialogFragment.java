/*
 * Dialog fragment that shows a photo bitmap, passed as a Parcelable in the arguments, above a
 * legend field. Both buttons call into the hosting DetailCas, so it only works from that activity.
 * Yes passes the legend field, or null when it is empty, together with the ImageView. No calls
 * doNegativeClick, and the tests show that the photo file is then deleted.
 */
package ch.nortetia.jrf.bogouandroid;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows the photo just taken with a legend field; an empty legend is passed on as null so that
 * DetailCas gives the photo its default name.
 */
public class UploadAttachDialogFragment extends DialogFragment {

    public static UploadAttachDialogFragment newInstance(String title, Bitmap bitmap) {
        UploadAttachDialogFragment frag = new UploadAttachDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putParcelable("bitmap", bitmap);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout v = new LinearLayout(getActivity());
        v.setOrientation(LinearLayout.VERTICAL);
        final ImageView photo = new ImageView(getActivity());
        photo.setImageBitmap((Bitmap) getArguments().getParcelable("bitmap"));
        photo.setAdjustViewBounds(true);
        // Adjusting bounds under a height cap keeps a tall photo from pushing the legend field and
        // the buttons out of the dialog.
        photo.setMaxHeight(600);
        final EditText legend = new EditText(getActivity());
        legend.setHint("Légende");
        v.addView(photo);
        v.addView(legend);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(v)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((DetailCas) getActivity()).doPositiveClick(
                                legend.getText().length() == 0 ? null : legend, photo);
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((DetailCas) getActivity()).doNegativeClick();
                    }
                })
                .create();
    }
}
