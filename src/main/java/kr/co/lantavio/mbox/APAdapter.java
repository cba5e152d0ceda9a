/*
 * Binds a list of AP entries to list rows. getView reuses a recycled row when one is passed in,
 * and otherwise inflates the ap_item layout. It then writes the entry's ssid and secretWay into
 * the row's two text views and colours the name by the activated flag.
 */
package kr.co.lantavio.mbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class APAdapter extends ArrayAdapter<AP> {

    private Context context;
    private ArrayList<AP> items;

    public APAdapter(
            Context context,
            int textViewResourceId,
            ArrayList<AP> items
    ) {
        super(context, textViewResourceId, items);
        this.context = context;
        // Keeps the same list that was passed to super, so items.get(position) matches the
        // positions the adapter reports.
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A null convertView means there is no recycled row, so a new one is inflated.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.ap_item, null);
        }

        AP ap = items.get(position);

        // For a null entry the row is returned unchanged, so a recycled row keeps the text it
        // showed before.
        if(ap != null) {
            TextView apname = (TextView) v.findViewById(R.id.ap_name);
            TextView secret = (TextView) v.findViewById(R.id.secret);
            if(apname != null) {
                apname.setText(ap.ssid);
            }
            if(secret != null) {
                secret.setText(ap.secretWay);
            }

            // Activated entries show their name in blue and all others in white, so a reused row
            // never keeps the wrong colour.
            if(ap.activated)
                apname.setTextColor(0xFF1E82CD);
            else
                apname.setTextColor(0xFFFFFFFF);
        }

        return v;
    }
}
