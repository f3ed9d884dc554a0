/*
 * Feeds a list view with case entries, one row per CircleToc.Entry, and keeps a parallel boolean
 * array of checkbox selections indexed by row position. The owner calls setFlds to pick which two
 * entry fields appear, updateData to swap in a new list with its matching selection array, and
 * setOfflineSwitch to lock the checkboxes. getView builds each row from a cached ViewHolder. It
 * loads the author thumbnail from the servlet URL, a star chosen by status, the two escaped field
 * values and the stored check state. Checkbox clicks write straight into the shared array, which
 * getChkbselection hands back to the caller.
 */
package ch.nortetia.jrf.bogouandroid;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ListCasAdapter extends BaseAdapter {

    ArrayList<CircleToc.Entry> entries;

    Context ctx;
    private String servletURL;
    private static final String vignette_base_action =  "action=user-get-thumbnail&id=";

    /**
     * Selection per row position; getView and the click listener index it by position, so it must
     * hold at least getCount() entries.
     */
    private boolean[] chkbselection ;
    private int count;
    private boolean isOffline;
    LayoutInflater inflater;

    /**
     * Names of the two entry fields to show; each is both the label text in the row and the key
     * passed to Entry.getfld.
     */
    private String fl1;
    private String fl2;

    public ListCasAdapter(Context contextPar, LayoutInflater lf, String url) {
        ctx = contextPar;
        inflater = lf ;
        entries = new ArrayList<CircleToc.Entry>();
        servletURL = url;
        isOffline=false;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public CircleToc.Entry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    /**
     * Parses the entry's userid as an int. A null userid gives -1, so the thumbnail URL then ends
     * in "id=-1". A userid that is not a decimal number makes Integer.valueOf throw
     * NumberFormatException.
     */
    public long getAuteurId(int pos){
         String auteurID = getItem(pos).userid;
        long id ;
        if (auteurID == null) {
            Log.d("getAuteurId", " pos: " + pos + "auteurID: " + auteurID + "total: "+ getCount());
            id = -1;
        } else {
            id=  Integer.valueOf(auteurID);
        }
        return id ;

    }

    public boolean[] getChkbselection() {
        return chkbselection;
    }


    public void putChkbselection(boolean[] chkbsaved) {
        this.chkbselection = chkbsaved;
    }

    public void setOfflineSwitch(boolean off) { this.isOffline = off;  }



    /**
     * Replaces the list and the selection array together so their positions line up, then redraws
     * the list.
     */
    public void updateData(ArrayList<CircleToc.Entry> xlist, boolean[] xchkbselect) {
        entries = xlist;
        count = getCount();
        chkbselection = xchkbselect;
        notifyDataSetChanged();
    }

    public void setFlds(String f1,String f2) {
        this.fl1 = f1;
        this.fl2 = f2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;


        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_entry_listmsg, null);
            viewHolder = new ViewHolder();

            viewHolder.chk = (CheckBox) convertView.findViewById(R.id.chkbox);
            viewHolder.star = (ImageView) convertView.findViewById(R.id.star);
            viewHolder.img = (ImageView) convertView.findViewById(R.id.author_thumbnail);
            viewHolder.fld1 = (TextView) convertView.findViewById(R.id.fld1_text);
            viewHolder.fld2 = (TextView) convertView.findViewById(R.id.fld2_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The checkbox's view id is set to the row position so the listener below can recover
        // which array slot to flip.
        viewHolder.chk.setId(position);
        viewHolder.chk.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                int id = cb.getId();
                // The new state comes from the array, not from the box: a true slot becomes false
                // and the box is unchecked, and the reverse.
                if(chkbselection[id]){
                    cb.setChecked(false);
                    chkbselection[id] = false;


                } else {
                    cb.setChecked(true);
                    chkbselection[id] = true;
                }

            }
        });

        // Example: userid "42" gives the servlet URL followed by
        // "action=user-get-thumbnail&id=42"; the user drawable shows until the image loads or if
        // loading fails.
        String imgURL0 = servletURL + vignette_base_action + getAuteurId(position);

        Picasso.with(ctx)
                .load(imgURL0)
                .placeholder(R.drawable.user)
                .into(viewHolder.img);


        CircleToc.Entry entry = getItem(position);
        // Status picks the star: Open is red, Replied yellow, Resolved green; any other value
        // loads nothing, so the star keeps the image the row view already had.
        if (entry.status.equals("Open"))  Picasso.with(ctx).load(R.drawable.star_red).into(viewHolder.star);
        if (entry.status.equals("Replied"))  Picasso.with(ctx).load(R.drawable.star_yellow).into(viewHolder.star);
        if (entry.status.equals("Resolved"))  Picasso.with(ctx).load(R.drawable.star_green).into(viewHolder.star);
        
        String entryfl1 = entry.getfld(fl1);
        String entryfl2 = entry.getfld(fl2);
        // A missing field shows as an empty value after its label.
        if (entryfl1 == null) entryfl1 = "" ;
        if (entryfl2 == null) entryfl2 = "" ;

        // Values are escaped, so a '<' or '&' in a value shows as text.
        String h1 = "<i>"+ fl1+ ": </i> " + TextUtils.htmlEncode(entryfl1);
        String h2 = "<i>"+ fl2+ ": </i> " + TextUtils.htmlEncode(entryfl2);

        viewHolder.fld1.setText(Html.fromHtml(h1));
        viewHolder.fld2.setText(Html.fromHtml(h2));


        // Re-applied on each bind because a reused row view still carries the previous row's check
        // state.
        boolean checkState = chkbselection[position];
        viewHolder.chk.setChecked(checkState);
        // Offline, the boxes show their state but cannot be toggled.
        viewHolder.chk.setEnabled(!isOffline);

        viewHolder.id = position;


        return convertView;
    }

    /**
     * Holds the row's child views, stored as the row view's tag so findViewById runs only once per
     * inflated row.
     */
    private static class ViewHolder {
        public CheckBox chk;
        public ImageView star, img;

        public TextView fld1;
        public TextView fld2;

        public int id;
    }


}
