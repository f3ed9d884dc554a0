/*
 * Adapts the circle list for ListCercles, one row per Circle showing only its title. The list
 * passed in goes to ArrayAdapter and is also kept as circleItems, which getCount and getItem read
 * directly.
 */
package ch.nortetia.jrf.bogouandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListCerclesAdapter extends ArrayAdapter<Circle> {
    private Context context;
    private ArrayList<Circle> circleItems;
    private boolean[] circleEnabled;
    private boolean isOffline;

    public ListCerclesAdapter(Context context, ArrayList<Circle> circleItems) {
        super(context, 0, circleItems);
        this.context = context;
        this.circleItems = circleItems;
        this.circleEnabled =  circleEnabled ;
        this.isOffline= isOffline ;
    }

    @Override
    public int getCount() {
        return circleItems.size();
    }

    @Override
    public Circle getItem(int position) {
        return circleItems.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the positions, so they are not stable when the data changes.
        return i;
    }

    /**
     * A recycled row is reused when given; new rows are inflated against the parent for layout
     * parameters but not attached, as ListView requires.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Circle circle = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_entry_getcercles, parent, false);
        }

        TextView txtMsg = (TextView) convertView.findViewById(R.id.cercleName);
        txtMsg.setText(circle.getTitle());

        return convertView;
    }
}
