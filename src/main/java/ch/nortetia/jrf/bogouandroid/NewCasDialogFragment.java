/*
 * Builds an alert dialog that shows patient, sex, birth date, subject and text fields, prefilled
 * from arguments that newInstance stored in the bundle so they survive fragment re-creation.
 * onCreateDialog inflates the layout, fills each field through setField and wires Yes and No to
 * the hosting ListCas activity, which receives the edit fields themselves.
 */
package ch.nortetia.jrf.bogouandroid;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;


public class NewCasDialogFragment extends DialogFragment
{
    /**
     * Only the first character of sex is kept, so "Male" becomes "M"; null and "" are stored
     * unchanged.
     */
    public static NewCasDialogFragment newInstance(String title,
                                                   String alert,
                                                   String pat,
                                                   String sex,
                                                   String dat,
                                                   String subj,
                                                   String txt)
    {
        NewCasDialogFragment frag = new NewCasDialogFragment();
        Bundle args = new Bundle();
        args.putString("title",   title);
        args.putString("alert",   alert);
        args.putString("patient", pat);
        if(sex != null && !sex.equals(""))
            sex = sex.substring(0, 1);
        args.putString("sexe", sex);
        args.putString("date",     dat);
        args.putString("sujet",    subj);
        args.putString("txt",      txt);


        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // No parent is given because the dialog supplies its own container through setView.
        final View v = inflater.inflate(R.layout.cas_new_popup,null);

        final EditText patient = (EditText) v.findViewById(R.id.patient);
        final EditText sexe    = (EditText) v.findViewById(R.id.gender);
        final EditText nais    = (EditText) v.findViewById(R.id.birthDate);
        final EditText sujet   = (EditText) v.findViewById(R.id.subject);
        final EditText msg     = (EditText) v.findViewById(R.id.txtLegend);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        setField(patient, "patient");
        setField(sexe,    "sexe");
        setField(nais,    "date");
        setField(sujet,   "sujet");
        setField(msg,     "txt");

        // Both button handlers cast the activity to ListCas, so any other host throws
        // ClassCastException on a click.
        builder.setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("alert"))
                .setView(v)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                {
                    // Passes the EditText views rather than strings, so ListCas reads whatever the
                    // user typed at click time.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        ((ListCas)getActivity()).doPositiveClick(patient,sexe,nais,sujet,msg);
                        Log.d("newCaspopup","patient:" + patient.getText().toString());
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        ((ListCas) getActivity()).doNegativeClick();
                    }
                });

        return builder.create();
    }

    /**
     * A null argument leaves the field as the layout defined it. The value "*" clears the text and
     * turns the hint red instead of showing "*".
     */
    public void setField(EditText ed, String arg)
    {
        String tmp = getArguments().getString(arg);
        if(tmp != null) {
            if(tmp.equals("*")){
                ed.setHintTextColor(Color.RED);
                ed.setText(null);
            }
            else
                ed.setText(tmp);
        }
    }
}
