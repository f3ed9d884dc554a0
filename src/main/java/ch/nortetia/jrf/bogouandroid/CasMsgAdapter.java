/*
 * Adapter that turns MsgView items into rows of a case's discussion. getView reuses the row it is
 * given and inflates list_item_message only when there is none, then fills author and text and
 * sets background and horizontal gravity from isSelf. The row's root must be a LinearLayout for
 * the gravity cast.
 */
package ch.nortetia.jrf.bogouandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a case's discussion: author and text, the own messages aligned right on a blue
 * background, the others left on grey.
 */
public class CasMsgAdapter extends ArrayAdapter<MsgView> {
    /**
     * Kept for the LayoutInflater used in getView.
     */
    private Context context;

    public CasMsgAdapter(Context context, List<MsgView> messages) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // superclass's default view.
        super(context, 0, messages);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MsgView m = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_message, parent, false);
        }
        TextView author = (TextView) convertView.findViewById(R.id.msgAuthor);
        TextView text = (TextView) convertView.findViewById(R.id.msgText);
        author.setText(m.author);
        text.setText(m.text);
        text.setBackgroundColor(m.isSelf ? 0xFFBBDEFB : 0xFFEEEEEE);
        ((LinearLayout) convertView).setGravity(m.isSelf ? Gravity.RIGHT : Gravity.LEFT);
        return convertView;
    }
}
